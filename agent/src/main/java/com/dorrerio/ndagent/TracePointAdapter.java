/*
 * Rewrites class bytecode with ASM so that configured source lines and value-returning
 * instructions report runtime data to TracePointProcessor. visit and visitField record the class
 * name, superclass and each declared field. visitMethod builds a key from the dotted class name,
 * method name and descriptor, and buffers only methods with a non-empty entry in
 * TracePointProcessor.tracePointConfMap into an anonymous MethodNode. In that node, visitEnd
 * inserts code after each configured line marker that gets a logger object, fills a HashMap of
 * VarDetail keys to boxed arguments, locals and fields, and calls processContent; it also hooks
 * each non-void return to call processRetValue before passing the method on. The node reads the
 * shared fqname and field list when its visitEnd runs, so fields must be visited before methods
 * and each method must be finished before the next visitMethod call.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.tracePointLogging.TracePoint;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import com.dorrerio.ndutils.tracePointLogging.VarDetail;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.tree.AbstractInsnNode;
import com.dorrerio.org.objectweb.asm.tree.FieldInsnNode;
import com.dorrerio.org.objectweb.asm.tree.InsnList;
import com.dorrerio.org.objectweb.asm.tree.InsnNode;
import com.dorrerio.org.objectweb.asm.tree.JumpInsnNode;
import com.dorrerio.org.objectweb.asm.tree.LabelNode;
import com.dorrerio.org.objectweb.asm.tree.LdcInsnNode;
import com.dorrerio.org.objectweb.asm.tree.LineNumberNode;
import com.dorrerio.org.objectweb.asm.tree.LocalVariableNode;
import com.dorrerio.org.objectweb.asm.tree.MethodInsnNode;
import com.dorrerio.org.objectweb.asm.tree.MethodNode;
import com.dorrerio.org.objectweb.asm.tree.TryCatchBlockNode;
import com.dorrerio.org.objectweb.asm.tree.TypeInsnNode;
import com.dorrerio.org.objectweb.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import static com.dorrerio.org.objectweb.asm.Opcodes.*;

public class TracePointAdapter extends ClassVisitor {

  /**
   * class_name is the internal name with slashes turned to dots (a/b/C becomes a.b.C); it names
   * the logger and prefixes fqname. fqname and methodName are overwritten on every visitMethod
   * call, so the method node reads the key of whichever method was visited last.
   */
  private String class_name, fqname = "", methodName = "";
  /**
   * Null when the class header names no superclass; used to recognise the super constructor call
   * inside constructors.
   */
  Type superType = null;
  /**
   * Slash-separated internal name, used as the owner in the GETSTATIC and GETFIELD instructions
   * that read fields.
   */
  private String className;
  /**
   * Collects one entry per visited field, static or not, and is never cleared; every trace point
   * reads all of them.
   */
  List<ClsFld> clsFlds = new ArrayList();
  /**
   * Must match the order in which createTracePoint pushes its values: logger object, method key,
   * line number, value map, sequence number, void flag.
   */
  static final String processContentDescriptor = Type.getMethodDescriptor(Type.VOID_TYPE, new Type[]{
                                                                            Type.getType(Object.class), Type.getType(String.class), Type.INT_TYPE, Type.getType(HashMap.class),
                                                                            Type.LONG_TYPE, Type.BOOLEAN_TYPE
                                                                          });

  public TracePointAdapter(int api, ClassVisitor classVisitor) {
    super(api, classVisitor);
  }

  /**
   * One field's name and descriptor give the operands of the field read; isStatic decides whether
   * the field can be read without a receiver.
   */
  class ClsFld {

    public String name, desc;
    public boolean isStatic;
    public boolean isPrimitive = false;
  }

  /**
   * The header is forwarded unchanged before the names are captured, so the downstream visitor
   * sees the class exactly as read.
   */
  public void visit(int version, int access, String name, String signature, String superName, String in[]) {
    cv.visit(version, access, name, signature, superName, in);

    class_name = name.replace('/', '.');
    this.className = name;
    superType = superName == null ? null : Type.getObjectType(superName);
  }

  /**
   * Records the field and still forwards it; the downstream FieldVisitor is returned, so field
   * contents pass through untouched.
   */
  public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
    ClsFld cf = new ClsFld();
    cf.name = name;
    cf.desc = descriptor;

    // Only the static bit is checked; any other access flag leaves isStatic false.
    if ((access & Opcodes.ACC_STATIC) != 0) {
      cf.isStatic = true;
    }

    clsFlds.add(cf);

    return super.visitField(access, name, descriptor, signature, value);
  }

  public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String exceptions[]) {

    // Obtained first so that both the untouched path and the rewritten path end in the same
    // downstream visitor.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);

    // For internal name a/b/C and a method run taking an int and returning void, fqname is
    // a.b.C.run(I)V; this is the key looked up in tracePointConfMap.
    fqname = class_name + "." + name + desc;
    methodName = name;
    // Methods with no configured lines, or with an empty line map, pass straight through with no
    // buffering.
    if (null == TracePointProcessor.tracePointConfMap.get(fqname) || TracePointProcessor.tracePointConfMap.get(fqname).isEmpty()) {
      return methodVisitor;
    }

    // Buffers the whole method as a tree so visitEnd can insert code before replaying it into
    // methodVisitor.
    return new MethodNode(Opcodes.ASM7, access, name, desc, signature, exceptions) {

      // Slot of the local named ndMethodSeqNum, filled in by getScopeForLocalVars; -1 means no
      // such local has been seen yet, and -1L is pushed in its place.
      int methodSeqIndx = -1;
      private String methRetType;
      boolean voidRT = false; // true -> void return type

      boolean isConstructor() {
        return name.equals("<init>");
      }

      // Per-slot state that is rebuilt for each trace point; a slot is captured only when inScope
      // and isStore are both true.
      class LocalVar {

        public boolean inScope; // denotes a variable is present or not
        public boolean isStore; // we need to capture only those vars which are updated
        public boolean isArgument; // if argument, then it is predefined when method invoked, so load directly
        public String name, desc;
      }

      @Override
      public void visitEnd() {
        // The return descriptor follows the closing parenthesis: (IJ)Ljava/lang/String; gives
        // Ljava/lang/String;, and ()V gives V.
        int rTypeStartIdx = this.desc.indexOf(')') + 1;
        methRetType = this.desc.substring(rTypeStartIdx);
        if ((null != methRetType) && methRetType.equals("V")) {
          voidRT = true;
        }
        // Configured line numbers for this method; the map key is the source line, not an
        // instruction index.
        Set<Integer> traceLines = TracePointProcessor.tracePointConfMap.get(fqname).keySet();
        boolean isInstrumented = false;
        ArrayList<Integer> instrLines = new ArrayList<Integer>();

        ListIterator<AbstractInsnNode> insn = instructions.iterator();

        while (insn.hasNext()) {
          AbstractInsnNode node = insn.next();
          
          if (node.getType() == AbstractInsnNode.LINE) {
            LineNumberNode lNode = (LineNumberNode) node;
            
            // A source line can appear in more than one line marker; instrLines ensures that only
            // the first marker for a line gets a trace point.
            if (instrLines.contains(lNode.line)) {
              continue;
            }
            
            if (traceLines.contains(lNode.line)) {
              // When a stack map frame directly follows the marker, the insertion point moves past
              // it, so the new code sits after the frame and not between marker and frame. node
              // then refers to the frame, so the return check below skips it.
              if (instructions.get(insn.nextIndex()).getType() == AbstractInsnNode.FRAME) { // handle frames here
                node = insn.next();
              }
              InsnList buildInsns = createTracePoint(lNode);
              // Inserted right after the marker, so the call runs before the first original
              // instruction of that line.
              instructions.insert(node, buildInsns);
              isInstrumented = true;
              instrLines.add(lNode.line);
            }
          }
          
          //Handle return type
          if (node.getType() == AbstractInsnNode.INSN) {
            
            InsnNode insnNode = (InsnNode) node;
            
            // IRETURN through ARETURN are consecutive opcodes below RETURN, so this matches int,
            // long, float, double and reference returns and skips the plain void RETURN.
            if ((insnNode.getOpcode() >= IRETURN) && (insnNode.getOpcode() < RETURN)) {
              InsnList insnList = new InsnList();
              // The return value is copied so the hook consumes the copy and the original stays
              // for the return; long and double take two stack words and need DUP2.
              insnList.add(new InsnNode(insnNode.getOpcode() == LRETURN || insnNode.getOpcode() == DRETURN ? DUP2 : DUP));
              // Primitive values are boxed with valueOf; for a reference return type
              // convertPrimitives adds nothing, so the reference itself becomes the Object
              // argument.
              insnList.add(convertPrimitives(methRetType));
              insnList.add(new LdcInsnNode(fqname));
              // methodSeqIndx is set only while a trace point scans locals, so a return met in
              // this loop before any instrumented line pushes -1L.
              if (-1 != methodSeqIndx) {
                insnList.add(new VarInsnNode(LLOAD, methodSeqIndx));
              } else {
                insnList.add(new LdcInsnNode(-1L));//loading long value
              }
              insnList.add(new MethodInsnNode(INVOKESTATIC, "com/dorrerio/ndutils/tracePointLogging/TracePointProcessor", "processRetValue", "(Ljava/lang/Object;Ljava/lang/String;J)V", false));

              // Inserted after the instruction before the return, so the hook runs just before the
              // value is returned.
              instructions.insert(node.getPrevious(), insnList);
              isInstrumented = true;
            }
          }
        }
        if (isInstrumented) {
          // Raises the declared operand stack limit to cover the extra values the inserted
          // sequences push on top of the original stack.
          maxStack += 6;
        }
        // Replays the rewritten instructions, try/catch blocks and limits into the downstream
        // visitor; without this call the method would never reach the output.
        accept(methodVisitor);
      }
      
      //Creating data trace point. It will capture local variable, class variables and method argument data
      private InsnList createTracePoint(LineNumberNode traceNode) {
        InsnList insnList = new InsnList();

        // The stack is built bottom to top in processContent parameter order: logger object,
        // method key, line number and map, then the sequence number and void flag once the map is
        // filled.
        insnList.add(getLoggerObj(traceNode.line));

        // load line no from node
        insnList.add(new LdcInsnNode(fqname));
        insnList.add(new LdcInsnNode(traceNode.line));
        // A fresh HashMap is created on each run of the line; it stays on the stack, and each
        // entry below DUPs it so that put consumes the copy.
        insnList.add(new TypeInsnNode(Opcodes.NEW, Type.getInternalName(HashMap.class)));
        insnList.add(new InsnNode(Opcodes.DUP));
        
        insnList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, Type.getInternalName(HashMap.class), "<init>", "()V", false));

        // One LocalVar per slot, sized by the method's maxLocals, so any slot index from the local
        // variable table or from a store instruction fits.
        LocalVar[] variables = new LocalVar[maxLocals];
        int i = 0;
        for (i = 0; i < variables.length; i++) {
          variables[i] = new LocalVar();
        }
        // get parameters i.e., arguments in a method
        captArgsDetails(variables);
        // get all locals variables present into the scope
        getScopeForLocalVars(traceNode, variables);

        for (i = 0; i < variables.length; i++) {
          // A slot is captured only if the local variable table names it in scope at the hook and
          // it is an argument or was stored before the hook. Names come from that table, so a
          // method compiled without one captures no locals; this is skipped by name.
          if (variables[i].inScope && variables[i].isStore && !variables[i].name.equals("this")) {
            // Load and box value to capture
            insnList.add(new InsnNode(Opcodes.DUP));
            // VarDetail type 1 marks an argument and 3 marks a local; the class fields below use
            // 5.
            int type;
            if (variables[i].isArgument == true) {
              type = 1; 
            } else {
              type = 3;
            }
            
            insnList.add(loadVarInfo(variables[i].name, type)); // call loadVarInfo() & pass name & type
            
            insnList.add(loadLocalVars(variables[i].desc, i)); // loadLocalVars() loat boxed value to capture
            
            insnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, Type.getInternalName(HashMap.class), "put", Type.getMethodDescriptor(Type.getType(Object.class), new Type[]{Type.getType(Object.class), Type.getType(Object.class)}), false));
            // put returns the previous value for the key; POP drops it so only the map stays on
            // the stack.
            insnList.add(new InsnNode(Opcodes.POP));
          }
        }

        // class vars
        if (null != clsFlds && clsFlds.size() > 0) {
          // Static fields are read in any method; instance fields are read only when the method is
          // not static, because they need the receiver from slot 0.
          for (ClsFld cf : clsFlds) { // If this is static variable
            if (cf.isStatic) {
              insnList.add(new InsnNode(Opcodes.DUP));
              insnList.add(loadVarInfo(cf.name, 5));
              insnList.add(new FieldInsnNode(Opcodes.GETSTATIC, className, cf.name, cf.desc));
              insnList.add(getClassField(cf)); // getClassField() will put object into Map

            } else if (!isStatic(access)) { // If this is non-static variable
              insnList.add(new InsnNode(Opcodes.DUP));
              insnList.add(loadVarInfo(cf.name, 5));
              insnList.add(new VarInsnNode(Opcodes.ALOAD, 0));
              insnList.add(new FieldInsnNode(Opcodes.GETFIELD, className, cf.name, cf.desc));
              insnList.add(getClassField(cf)); // getClassField() will put object into Map
            }
          }
        }

        // The sequence number argument is the ndMethodSeqNum local if one was seen, otherwise the
        // constant -1L.
        if (-1 != methodSeqIndx) {
          insnList.add(new VarInsnNode(LLOAD, methodSeqIndx));
        } else {
          insnList.add(new LdcInsnNode(-1L));//loading long value
        }

        if (voidRT) {
          insnList.add(new InsnNode(Opcodes.ICONST_1));//push true
        } else {
          insnList.add(new InsnNode(Opcodes.ICONST_0));//push false
        }
        // Consumes logger, key, line, map, long and boolean, leaving the operand stack as it was
        // before the trace point.
        insnList.add(new MethodInsnNode(INVOKESTATIC, "com/dorrerio/ndutils/tracePointLogging/TracePointProcessor", "processContent", TracePointAdapter.processContentDescriptor, false));

        return insnList;
      }

      // Leaves a new VarDetail with its name and type set on the stack; each setter call consumes
      // a DUP, so the original reference remains to serve as the map key.
      private InsnList loadVarInfo(String name, int type) {
        InsnList insnList = new InsnList();

        insnList.add(new TypeInsnNode(Opcodes.NEW, Type.getInternalName(VarDetail.class)));
        insnList.add(new InsnNode(Opcodes.DUP));
        insnList.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, Type.getInternalName(VarDetail.class), "<init>", "()V", false));
        insnList.add(new InsnNode(Opcodes.DUP));
        insnList.add(new LdcInsnNode(name));
        insnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/dorrerio/ndutils/tracePointLogging/VarDetail", "setName", "(Ljava/lang/String;)V", false));
        insnList.add(new InsnNode(Opcodes.DUP));
        insnList.add(new LdcInsnNode(type));
        insnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/dorrerio/ndutils/tracePointLogging/VarDetail", "setType", "(I)V", false));

        return insnList;
      }

      // checking method is static or not
      public boolean isStatic(int access) {

        // The result comes from the flags of the method node itself, this.access.
        if ((this.access & Opcodes.ACC_STATIC) != 0) {
          return true;//method is static
        } else {
          return false;//method is non-static
        }
      }

      // Marks the slots the JVM fills on entry: slot 0 for the receiver of an instance method,
      // then each argument in order, with long and double using two slots. For a static method
      // with descriptor (JI)V, the long takes slots 0 and 1 and the int takes slot 2.
      private void captArgsDetails(LocalVar[] variables) {

        int argumentIndex = 0;
        // If the method is non-static then obj is present at index 0
        if ((this.access & Opcodes.ACC_STATIC) == 0) {
          // In a constructor the receiver is not yet initialised, so slot 0 starts unmarked;
          // getScopeForLocalVars may mark it once it finds the super constructor call.
          variables[argumentIndex].isStore = !isConstructor(); // isStore is set to false for constructor
          argumentIndex++;
        }

        Type[] argumentsTypes = Type.getArgumentTypes(this.desc);
        for (Type argumentsType : argumentsTypes) {
          variables[argumentIndex].isStore = true; // all arguments to be captured
          variables[argumentIndex].isArgument = true;
          String descriptor = argumentsType.getDescriptor(); // get vars description

          if (descriptor.equals("D") || descriptor.equals("J")) { // if descriptor is double or long, then increment 2;
            argumentIndex += 2;
          } else {// if desc is int, char, float.. then increment only 1
            argumentIndex++;
          }
        }
      }

      // Replays the instructions from the start up to the hook marker to build the slot state at
      // that point: labels open and close local variable table ranges, and store instructions mark
      // slots as written.
      private void getScopeForLocalVars(LineNumberNode hookNode, LocalVar[] variables) {

        ListIterator<AbstractInsnNode> it = instructions.iterator();

        while (it.hasNext()) {
          AbstractInsnNode insn = it.next();

          if (insn == hookNode) { // break at line where trace point / instrumented line is present
            break;
          }

          if (insn.getType() == AbstractInsnNode.LABEL) {
            for (LocalVariableNode localVariableNode : localVariables) {
              if (localVariableNode.start == insn) {
                // The local variable table supplies the name and descriptor; a slot reused by a
                // later variable takes the new name when its start label is reached.
                variables[localVariableNode.index].inScope = true;
                variables[localVariableNode.index].name = localVariableNode.name;
                variables[localVariableNode.index].desc = localVariableNode.desc;
                
                // A local with this exact name is treated as the per-call sequence number, and its
                // slot is remembered for the processContent and processRetValue calls.
                if (localVariableNode.name.equals("ndMethodSeqNum")) {
                  methodSeqIndx = localVariableNode.index;
                }
              } else // If the variable goes out of scope
                if (localVariableNode.end == insn) { // if the end label is present inside local variables LIstnode.
                  // Leaving the range clears the slot, so a variable from a block that has ended
                  // is not reported.
                  variables[localVariableNode.index].inScope = false;
                  variables[localVariableNode.index].isStore = false;
                  variables[localVariableNode.index].name = null;
                  variables[localVariableNode.index].desc = null;
                  }
            }
          } else if (insn.getType() == AbstractInsnNode.VAR_INSN) {
            VarInsnNode varInsnNode = (VarInsnNode) insn;
            if ((varInsnNode.getOpcode() == ISTORE) || (varInsnNode.getOpcode() == ASTORE)
              || (varInsnNode.getOpcode() == FSTORE)) {
              variables[varInsnNode.var].isStore = true;
            } else if ((varInsnNode.getOpcode() == LSTORE) || (varInsnNode.getOpcode() == DSTORE)) { // long and double are of size two words
              // Long and double occupy slots n and n+1; the upper slot is marked unstored so it is
              // never loaded as a value of its own.
              variables[varInsnNode.var].isStore = true;
              variables[varInsnNode.var + 1].isStore = false;
            }
          } else // Check for Super properties
            if (insn.getOpcode() == INVOKESPECIAL && isConstructor() && !variables[0].isStore) {
              MethodInsnNode methodInsnNode = (MethodInsnNode) insn;
              if (methodInsnNode.name.equals("<init>") && methodInsnNode.owner.equals(superType.getInternalName())) {
                AbstractInsnNode maybeFirstArgument = methodInsnNode.getPrevious();
                // Steps back from the call once, plus once per argument beyond the first. A
                // no-argument super() lands on the instruction just before the call; with two
                // single-instruction arguments it lands on the load of the first argument.
                for (int i = 1; i < Type.getArgumentTypes(methodInsnNode.desc).length; i++) {
                  if (null != maybeFirstArgument) {
                    maybeFirstArgument = maybeFirstArgument.getPrevious();
                  }
                }

                // Slot 0 is marked stored only when the instruction reached is ALOAD 0.
                if ((null != maybeFirstArgument) && (maybeFirstArgument.getOpcode() == Opcodes.ALOAD)) {
                  VarInsnNode varInsnNode = (VarInsnNode) maybeFirstArgument;
                  if (varInsnNode.var == 0) {
                    variables[0].isStore = true;
                  }
                }
              }
            }
        }
      }

      // Primitive variable comes as int, char.
      private InsnList loadLocalVars(String desc, int index) {
        
        // Emits the load that matches the slot's descriptor and boxes primitives; boolean, char,
        // byte and short are all read with ILOAD, and their valueOf call decides the wrapper.
        switch (desc) {
          case "I":     
            return primitiveToObject(index, Type.INT_TYPE, Integer.class, ILOAD);        
          case "J":
            return primitiveToObject(index, Type.LONG_TYPE, Long.class, LLOAD);
          case "D":
            return primitiveToObject(index, Type.DOUBLE_TYPE, Double.class, DLOAD);
          case "Z":
            return primitiveToObject(index, Type.BOOLEAN_TYPE, Boolean.class, ILOAD);
          case "F":
            return primitiveToObject(index, Type.FLOAT_TYPE, Float.class, FLOAD);
          case "C":
            return primitiveToObject(index, Type.CHAR_TYPE, Character.class, ILOAD);
          case "B":
            return primitiveToObject(index, Type.BYTE_TYPE, Byte.class, ILOAD);
          case "S":
            return primitiveToObject(index, Type.SHORT_TYPE, Short.class, ILOAD);
          default:
            InsnList valueGetter = new InsnList();
            
            // Object and array descriptors are loaded as references unchanged; any other
            // descriptor is logged as an error and a constant string is stored in the map instead
            // of the value.
            if (desc.startsWith("L") || desc.startsWith("[")) {
              valueGetter.add(new VarInsnNode(Opcodes.ALOAD, index));
            } else {
              NDListener.logBCIError(Server.TestRunIDValue, "DynamicLoggingAdapter", "GetValue", "Unknown variable desc: " + desc);
              valueGetter.add(new LdcInsnNode("NDAgent: Unsupported Primitive Type: " + desc));
            }
            
            return valueGetter;
        }
      }
      private InsnList primitiveToObject(int index, Type primitiveType, Class classType, int loadOpcode) {
        InsnList insnList = new InsnList();
        insnList.add(new VarInsnNode(loadOpcode, index));
        insnList.add(new MethodInsnNode(INVOKESTATIC, Type.getInternalName(classType), "valueOf", Type.getMethodDescriptor(Type.getType(classType), new Type[]{primitiveType}), false));
        return insnList;
      }
      
      // Expects the map, the VarDetail key and the raw field value on the stack; it boxes the
      // value, calls put and drops put's result, leaving only the map.
      private InsnList getClassField(ClsFld cf) {

        InsnList insnList = new InsnList();

        insnList.add(convertPrimitives(cf.desc));

        insnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, Type.getInternalName(HashMap.class), "put", Type.getMethodDescriptor(Type.getType(Object.class), new Type[]{Type.getType(Object.class), Type.getType(Object.class)}), false));
        insnList.add(new InsnNode(Opcodes.POP));

        return insnList;
      }

      // Unlike loadLocalVars it loads nothing and works on the value already on top of the stack;
      // for object or array descriptors it returns an empty list, so the reference is used as is.
      public InsnList convertPrimitives(String desc) {
        InsnList insnList = new InsnList();
        
        // Box the primitive value on the stack into its wrapper Object
        switch (desc) {
          case "I":
            insnList.add(primitiveFldToObject(Type.INT_TYPE, Integer.class, ILOAD));
            break;
          case "J":
            insnList.add(primitiveFldToObject(Type.LONG_TYPE, Long.class, LLOAD));
            break;
          case "D":
            insnList.add(primitiveFldToObject(Type.DOUBLE_TYPE, Double.class, DLOAD));
            break;
          case "Z":
            insnList.add(primitiveFldToObject(Type.BOOLEAN_TYPE, Boolean.class, ILOAD));
            break;
          case "F":
            insnList.add(primitiveFldToObject(Type.FLOAT_TYPE, Float.class, FLOAD));
            break;
          case "C":
            insnList.add(primitiveFldToObject(Type.CHAR_TYPE, Character.class, ILOAD));
            break;
          case "B":
            insnList.add(primitiveFldToObject(Type.BYTE_TYPE, Byte.class, ILOAD));
            break;
          case "S":
            insnList.add(primitiveFldToObject(Type.SHORT_TYPE, Short.class, ILOAD));
            break;
        }
        return insnList;
      }
      
      // Emits only the wrapper's static valueOf call for the given primitive type.
      private InsnList primitiveFldToObject(Type primitiveType, Class classType, int getOpcode) {
        InsnList insnList = new InsnList();
        insnList.add(new MethodInsnNode(INVOKESTATIC, Type.getInternalName(classType), "valueOf", Type.getMethodDescriptor(Type.getType(classType), new Type[]{primitiveType}), false));
        return insnList;
      }

      /**
       *
       * line is line number not index
       */
      private InsnList getLoggerObj(int line) {

        // Leaves exactly one Object on the stack whichever path runs: either the logger from the
        // configured library or a dummy from getDummyObj.
        LabelNode startNode = new LabelNode();
        LabelNode tryEndNode = new LabelNode();
        LabelNode handlerNode = new LabelNode();
        LabelNode handlerEndNode = new LabelNode();

        InsnList insnList = new InsnList();
        TracePoint tracePoint = null;

        if (null != TracePointProcessor.tracePointConfMap.get(fqname).get(line)) {
          tracePoint = TracePointProcessor.tracePointConfMap.get(fqname).get(line);
        }

        // try/catch blocks that are generated on the fly for all method
        TryCatchBlockNode blockNode = new TryCatchBlockNode(startNode, tryEndNode, handlerNode, null);
        // A null catch type makes the handler catch any Throwable, so a failing getLogger call, or
        // a NoClassDefFoundError when the chosen library is absent at runtime, falls back to the
        // dummy object.
        tryCatchBlocks.add(blockNode);
        // Try start block
        insnList.add(startNode);
        insnList.add(new LdcInsnNode(class_name));
        // The logger type is read while instrumenting, so the chosen factory call is fixed in the
        // bytecode. A type other than the ones listed here and OTHER adds no call, which leaves
        // the class name string as the logger argument.
        if (null != NDSysEx.getLoggerType() && !NDSysEx.getLoggerType().equalsIgnoreCase("OTHER")) {
          if (NDSysEx.getLoggerType().equalsIgnoreCase("SLF4J") || NDSysEx.getLoggerType().equalsIgnoreCase("LOGBACK")) {
            insnList.add(new MethodInsnNode(INVOKESTATIC, "org/slf4j/LoggerFactory", "getLogger", "(Ljava/lang/String;)Lorg/slf4j/Logger;", false));
          }  
          else if (NDSysEx.getLoggerType().equalsIgnoreCase("LOG4J")) { 
            insnList.add(new MethodInsnNode(INVOKESTATIC, "org/apache/log4j/Logger", "getLogger", "(Ljava/lang/String;)Lorg/apache/log4j/Logger;", false));
          } else if (NDSysEx.getLoggerType().equalsIgnoreCase("LOG4J2")) {
            insnList.add(new MethodInsnNode(INVOKESTATIC, "org/apache/logging/log4j/LogManager", "getLogger", "(Ljava/lang/String;)Lorg/apache/logging/log4j/Logger;", false));
          }
        } else {
          //loggerType is not found or type is OTHER.
          insnList.add(new MethodInsnNode(INVOKESTATIC, "com/dorrerio/ndutils/tracePointLogging/TracePointProcessor", "getDummyObj", "(Ljava/lang/String;)Ljava/lang/Object;", false));
        }
        
        // Try end block
        insnList.add(tryEndNode);
        // Jumping to end label
        insnList.add(new JumpInsnNode(Opcodes.GOTO, handlerEndNode));

        // handler block: drop the exception and put dummy value into stack
        insnList.add(handlerNode);
        // On entry to the handler the stack holds only the thrown exception; it is dropped before
        // the dummy is pushed.
        insnList.add(new InsnNode(Opcodes.POP));
        insnList.add(new LdcInsnNode(class_name));
        insnList.add(new MethodInsnNode(INVOKESTATIC, "com/dorrerio/ndutils/tracePointLogging/TracePointProcessor", "getDummyObj", "(Ljava/lang/String;)Ljava/lang/Object;", false));

        // handler end block
        insnList.add(handlerEndNode);

        return insnList;
      }
    };
  }
}
