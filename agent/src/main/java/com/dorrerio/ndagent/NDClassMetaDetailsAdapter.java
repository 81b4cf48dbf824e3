/*
 * Gathers source-level metadata for one class as it passes through the visitor chain and hands it
 * to NDClassMetaDetailsProvider when the class ends. visit resets the class record, and visitField
 * adds each field's name and simplified type. For methods selected by the pending request, other
 * than constructors and static initializers, visitMethod buffers the body in a MethodNode. When
 * that node ends, it records the method's name, descriptor, line range, arguments and locals, then
 * replays the buffered body into the next visitor. The bytecode therefore reaches the downstream
 * visitor unchanged, but only after collection. visitEnd sends the finished record before passing
 * the end event on.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.sourcecode.ClassMetaDetails;
import com.dorrerio.ndutils.sourcecode.MethodMetaDetails;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.ndutils.sourcecode.VariableDetails;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.tree.AbstractInsnNode;
import com.dorrerio.org.objectweb.asm.tree.LineNumberNode;
import com.dorrerio.org.objectweb.asm.tree.LocalVariableNode;
import com.dorrerio.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class NDClassMetaDetailsAdapter extends ClassVisitor {
    private String class_name;
    private String fqname = "";
    /**
     * Created once per adapter; visit replaces its field and method lists, so one adapter instance
     * describes one class.
     */
    private ClassMetaDetails clsMetaDetails;

    /**
     * Labels returned by getType for primitives and String.
     */
    String TYPE_BYTE = "byte";
    String TYPE_SHORT = "short";
    String TYPE_INT = "int";
    String TYPE_LONG = "long";
    String TYPE_FLOAT = "float";
    String TYPE_DOUBLE = "double";
    String TYPE_BOOLEAN = "boolean";
    String TYPE_CHAR = "char";
    String TYPE_STRING = "String";
    String TYPE_OBJECT = "Object";

    public NDClassMetaDetailsAdapter(int api, ClassVisitor classVisitor) {
        super(api, classVisitor);
        clsMetaDetails = new ClassMetaDetails();
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.cv.visit(version, access, name, signature, superName, interfaces);
        class_name = name.replace('/', '.');
        clsMetaDetails.setFqc(class_name);
        clsMetaDetails.classFields = new ArrayList<>();
        clsMetaDetails.methods = new ArrayList<>();

    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {

        // Every field is recorded before delegation, static and synthetic ones included.
        VariableDetails varDet  = new VariableDetails();
        varDet.setName(name);
        varDet.setType(getType(descriptor));
        clsMetaDetails.classFields.add(varDet);

        return super.visitField(access, name, descriptor, signature, value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Fetched now but fed later: the MethodNode below replays into it from its own visitEnd.
        MethodVisitor methodVisitor = this.cv.visitMethod(access, name, desc, signature, exceptions);
        fqname = class_name + "." + name + desc;

        // The prefix tests exclude "<init>" constructors and the "<clinit>" static initializer.
        if (isCapturingReqForMethod(fqname) && !name.startsWith("<clinit>") && !name.startsWith("<init>")) {
            MethodNode mn = new MethodNode(Opcodes.ASM7, access, name, desc, signature, exceptions) {
                // argIndex gets the local-variable slots of the parameters; firstLine flips after
                // the first line entry is read.
                List<Integer> argIndex = new ArrayList<>();
                boolean  firstLine = true;
                MethodMetaDetails mDetails = new MethodMetaDetails();

                @Override
                public void visitEnd() {
                    // Both stay 0 when the body has no line-number entries.
                    int startLine = 0;
                    int endLine = 0;
                    clsMetaDetails.methods.add(mDetails);
                    mDetails.setName(this.name);
                    mDetails.setSignature(this.desc);
                    mDetails.methodArgs = new ArrayList<>();
                    mDetails.localVar = new ArrayList<>();

                    //Find start and end line numbers
                    for (ListIterator<AbstractInsnNode> insn = this.instructions.iterator(); insn.hasNext(); ) {

                        AbstractInsnNode node = insn.next();

                        if (node.getType() == AbstractInsnNode.LINE) {
                            LineNumberNode lineNumberNode = (LineNumberNode) node;
                            if(firstLine) {
                                startLine = lineNumberNode.line;
                                endLine = lineNumberNode.line;
                                firstLine = !firstLine;
                            } else {
                                endLine = lineNumberNode.line;
                            }
                        }
                    }
                    mDetails.setStartLineNo(startLine);
                    mDetails.setEndLineNo(endLine);
                    getArgsAndLocalVarDetails();
                    // Replays the buffered method into the downstream visitor; without this the
                    // method would never reach the downstream visitor.
                    this.accept(methodVisitor);
                }

                private void getArgsAndLocalVarDetails() {
                    getArgIndexes();
                    // With no local variable table, both lists stay empty, arguments included.
                    if(null == localVariables) {
                        return;
                    }
                    for (LocalVariableNode localVariableNode : localVariables) {
                        // Entries named ndMethodSeqNum go into neither list.
                        if (localVariableNode.name.equals("ndMethodSeqNum")) {
                            continue;
                        }
                        // Entries are classified by slot alone. For an instance method, "this"
                        // sits in slot 0, which is not in argIndex, so it lands in localVar.
                        if (argIndex.contains(localVariableNode.index)) {
                            VariableDetails varDet  = new VariableDetails();
                            varDet.setName(localVariableNode.name);
                            varDet.setType(getType(localVariableNode.desc));
                            mDetails.methodArgs.add(varDet);
                        } else {
                            VariableDetails varDet  = new VariableDetails();
                            varDet.setName(localVariableNode.name);
                            varDet.setType(getType(localVariableNode.desc));
                            mDetails.localVar.add(varDet);
                        }
                    }
                }

                // Slots start at 1 when the method is not static, and long or double take two; an
                // instance method "(IJLjava/lang/String;)V" gives slots 1, 2 and 4.
                private void getArgIndexes() {
                    int argumentIndex = 0;
                    if ((this.access & Opcodes.ACC_STATIC) == 0) {
                        argumentIndex++;
                    }
                    Type[] argumentsTypes = Type.getArgumentTypes(this.desc);
                    for (Type argumentsType : argumentsTypes) {
                        argIndex.add(argumentIndex);
                        String descriptor = argumentsType.getDescriptor();
                        if (descriptor.equals("D") || descriptor.equals("J")) {
                            argumentIndex += 2;
                        } else {
                            argumentIndex++;
                        }
                    }
                }
            };
            return mn;
        }
        return methodVisitor;
    }
    @Override
    public void visitEnd() {
        // The provider receives the record before the end event moves downstream.
        NDClassMetaDetailsProvider.sendMetaDataResp(class_name, clsMetaDetails);
        super.visitEnd();
    }

    /**
     * Anything not listed maps to "Object", including arrays, such as "[I", and other classes,
     * such as "Ljava/util/List;".
     */
    public String getType(String desc) {
        switch (desc) {
            case "Z":
                return TYPE_BOOLEAN;
            case "B":
                return TYPE_BYTE;
            case "C":
                return TYPE_CHAR;
            case "S":
                return TYPE_SHORT;
            case "I":
                return TYPE_INT;
            case "J":
                return TYPE_LONG;
            case "F":
                return TYPE_FLOAT;
            case "D":
                return TYPE_DOUBLE;
            case "Ljava/lang/String;":
                return TYPE_STRING;
        }
        return TYPE_OBJECT;
    }

    public boolean isCapturingReqForMethod(String method) {
        // The pending request for this dotted class name picks the methods. An empty value selects
        // every method; otherwise the value must be a prefix of fqname, so "a.B.run" selects
        // "a.B.run()V", every overload of run and also "a.B.runAll()V".
        if(NDClassMetaDetailsProvider.pendingMetaDataReq.get(class_name).isEmpty()) {
            return true;
        }

        if(method.startsWith(NDClassMetaDetailsProvider.pendingMetaDataReq.get(class_name))) {
            return true;
        }
        return false;
    }
}
