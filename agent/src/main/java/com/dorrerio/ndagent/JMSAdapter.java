/*
 * Rewrites the methods of a class being transformed so that selected messaging entry points report
 * to NDSys. visitMethod builds a qualified name for each method and, when NDClassTypeConfig marks
 * it as inside an entry point, wraps the downstream visitor in MethodProcessor. MethodProcessor
 * injects a call at method start that depends on which of three listener or consumer methods is
 * being rewritten. It also injects resetTrxId before every return and throw, with an extra JMS
 * exit call for two of those methods. In visitMaxs it appends a catch-all handler that reports the
 * throwable and rethrows it, while the shared fqname field carries the current method's name from
 * visitMethod into every MethodProcessor callback.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;

public class JMSAdapter extends ClassVisitor {
    private String className;
    private String headerName = NDHelper.headerName;
    /**
     * Name of the method currently being visited, as class.method plus descriptor. It is rewritten
     * on each visitMethod and read later by MethodProcessor, so it holds the right value only
     * while each method, body included, is visited before the next visitMethod call, as
     * ClassReader does.
     */
    private String fqname = "";
    
    /**
     * Return-kind codes are set by setReturnTypeMethod and read by addReturnStatementInFinally.
     * The value 5, used for anything else such as void, falls to the default branch that emits a
     * plain RETURN.
     */
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;
    
    public JMSAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);
        // Stored in dotted form so fqname matches the dotted prefixes tested in MethodProcessor;
        // for example com/x/Foo becomes com.x.Foo.
        this.className = name.replace('/', '.');
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The downstream visitor is created first, so methods that are not entry points pass
        // through unchanged.
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        // Example: class com.x.Foo with method run and descriptor (I)V gives com.x.Foo.run(I)V.
        fqname = className + "." + name + desc;
        if (NDClassTypeConfig.isMethodEntry(fqname).isMethodInsideEntryPoint) {
            methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
        }
        return methodVisitor;
    }
    
    @Override
    public void visitEnd() {
        cv.visitEnd();
    }
    
    /**
     * Extends LocalVariablesSorter to get a fresh local slot for the caught throwable.
     */
    private class MethodProcessor extends LocalVariablesSorter {
        private final Label jTryBlockStart = new Label();
        private final Label jTryBlockEnd = new Label();
        private final Label jCatchBlockStart = new Label();
        private final Label jhandler = new Label();
        private final Label jCatchBlockEnd = new Label();
        /**
         * Allocated during construction, after the superclass constructor has run. newLocal
         * returns a slot in the output numbering, so it is used with mv directly; going through
         * this sorter would remap it again.
         */
        private int  throwableObj   = newLocal(Type.getObjectType("java/lang/Throwable"));
        private int methRetType = RTYPE_OBJECT;
        
        public MethodProcessor(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
            super(Opcodes.ASM5, access, desc, mv);
            setReturnTypeMethod(desc);
        }
        
        /**
         * Reads the first character after the closing parenthesis. For example,
         * (Ljava/lang/String;)J gives 'J' and RTYPE_LONG, while ()V gives 'V', which hits the
         * default and stores 5. If the lookup throws, RTYPE_OBJECT stays in place and the trace is
         * printed only above log level 5.
         */
        private void setReturnTypeMethod(String desc) {
            methRetType = RTYPE_OBJECT;
            try {
                int rTypeStartIdx = desc.indexOf(')') + 1;
                char firstChar = desc.charAt(rTypeStartIdx);
                switch (firstChar) {
                    case 'L':
                        methRetType = RTYPE_OBJECT;
                        break;
                    case '[':
                        methRetType = RTYPE_OBJECT;
                        break;
                    case 'I':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                    case 'C':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                    case 'B':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                    case 'S':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                    case 'Z':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                    case 'J':
                        methRetType = RTYPE_LONG;
                        break;
                    case 'F':
                        methRetType = RTYPE_FLOAT;
                        break;
                    case 'D':
                        methRetType = RTYPE_DOUBLE;
                        break;
                    default:
                        methRetType = 5;
                        break;
                }
            } catch(Exception e) {
                if (NDHelper.logLevel > 5)
                   e.printStackTrace();
            }
        }
        
        @Override
        public void visitCode() {
            super.visitCode();
            // Starts the range covered by the catch-all handler registered in visitMaxs, so the
            // injected entry calls below fall inside it too.
            mv.visitLabel(jTryBlockStart);
            if(fqname.startsWith("org.springframework.jms.listener.AbstractMessageListenerContainer.invokeListener")) {
                    Label entryLabel=new Label();
                    mv.visitLabel(entryLabel);

                    // Slots 1 and 2 are the first two arguments of the instance method, passed to
                    // the NDSys entry call as plain Objects.
                    mv.visitVarInsn(Opcodes.ALOAD, 1);                         
                    mv.visitVarInsn(Opcodes.ALOAD, 2);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", 
                                   "initOnEntryPointMethodJMX","(Ljava/lang/Object;Ljava/lang/Object;)V");
            } else if(fqname.startsWith("org.apache.activemq.ActiveMQMessageConsumer.dispatch(Lorg/apache/activemq/command/MessageDispatch;)V")) {
                mv.visitVarInsn(Opcodes.ALOAD,1);//md (this+1)
                // Builds the first argument, the destination's physical name, via
                // getMessage().getDestination().getPhysicalName(), which leaves one String on the
                // stack.
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,"org/apache/activemq/command/MessageDispatch", "getMessage","()Lorg/apache/activemq/command/Message;");
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,"org/apache/activemq/command/Message", "getDestination","()Lorg/apache/activemq/command/ActiveMQDestination;");			
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,"org/apache/activemq/command/ActiveMQDestination", "getPhysicalName","()Ljava/lang/String;");
      
                mv.visitVarInsn(Opcodes.ALOAD,1);// MessageDispatch 'md'
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,"org/apache/activemq/command/MessageDispatch", "getMessage","()Lorg/apache/activemq/command/Message;");
                // With the name string still below, pushing the header name reaches the deepest
                // point of three values on the stack.
                mv.visitLdcInsn(headerName);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL,"org/apache/activemq/command/Message", "getProperty","(Ljava/lang/String;)Ljava/lang/Object;");
      
                // Arguments arrive in signature order: the destination name as the String, then
                // the header property value as the Object.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
                        "initOnServiceEntryMethodForActiveMQ","(Ljava/lang/String;Ljava/lang/Object;)V");
            } else if(fqname.startsWith("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener.onMessage(Ljavax/jms/Message;)V")) {
                mv.visitVarInsn(Opcodes.ALOAD, 1);//Message object (this+1)
                mv.visitLdcInsn(headerName);
                // The order here is the reverse of the ActiveMQ case: the header, read as a
                // String, goes first and the Destination object second, still matching the
                // (String, Object) signature.
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE,"javax/jms/Message", "getStringProperty","(Ljava/lang/String;)Ljava/lang/String;");
			
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEINTERFACE,"javax/jms/Message", "getJMSDestination","()Ljavax/jms/Destination;");
			              
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
                        "initOnServiceEntryMethodForIBMMQ","(Ljava/lang/String;Ljava/lang/Object;)V");
            }
        }
        
        @Override
        public void visitInsn(int opcode) {
            // IRETURN through RETURN is the contiguous block of six return opcodes, so every
            // return kind is matched, and ATHROW covers exits by exception.
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW) {
                if(fqname.startsWith("org.apache.activemq.ActiveMQMessageConsumer.dispatch(Lorg/apache/activemq/command/MessageDispatch;)V")
                        || fqname.startsWith("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener.onMessage(Ljavax/jms/Message;)V")) {
                    // Both injected calls take no arguments and return nothing, so the value about
                    // to be returned or thrown stays on the stack untouched.
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleBackendCallForJMSAtExit", "()V"); 
                }
                // Runs before each return or throw of every wrapped method, not only the JMS ones.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V"); 
            }
            super.visitInsn(opcode);
        }
        
        /**
         * Appended after the original body: a GOTO over the handler, the handler itself, then a
         * default return at jCatchBlockEnd. These instructions go to mv rather than through
         * visitInsn, so the handler's own ATHROW gets no extra resetTrxId call.
         */
        private void addTryFinallyCode(MethodVisitor mv) {
            mv.visitJumpInsn(Opcodes.GOTO, jCatchBlockEnd);//goto jCatchBlockEnd
            mv.visitLabel(jhandler); //jhandler label
            // The handler begins with the method's entry locals and exactly one Throwable on the
            // stack, which is what F_SAME1 describes.
            mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Throwable"} );  
            mv.visitVarInsn(Opcodes.ASTORE, throwableObj);//astore throwable_index
            Label handlerLabel = new Label();
            mv.visitLabel(handlerLabel);

            // Passes the method id from NDHelper.getMethodId and the caught throwable to the
            // two-argument resetTrxId.
            mv.visitLdcInsn(NDHelper.getMethodId(fqname));
            mv.visitVarInsn(Opcodes.ALOAD, throwableObj);//aload throwable_index
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V"); //invokestatic
            mv.visitVarInsn(Opcodes.ALOAD, throwableObj); // the application's exception goes on
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitLabel(jCatchBlockEnd); //jCatchBlockEnd label
            // The code at jCatchBlockEnd is reached only by the GOTO above. It returns a zero
            // value of the method's return kind, so the returned type fits the descriptor.
            mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            Label returnLabel = new Label();
            mv.visitLabel(returnLabel);
            addReturnStatementInFinally(mv);
            
        }

        /**
         * Emits a zero or null constant of the stored return kind, then the matching return
         * opcode. For example, RTYPE_LONG gives LCONST_0 then LRETURN, and code 5 gives a bare
         * RETURN.
         */
        private void addReturnStatementInFinally(MethodVisitor mv) {
            switch(methRetType) {
                case RTYPE_OBJECT:
                    mv.visitInsn(Opcodes.ACONST_NULL);
                    mv.visitInsn(Opcodes.ARETURN);
                    break;
                    
                case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitInsn(Opcodes.IRETURN);
                    break;
                    
                case RTYPE_LONG:
                    mv.visitInsn(Opcodes.LCONST_0);
                    mv.visitInsn(Opcodes.LRETURN);
                    break;
                    
                case RTYPE_FLOAT:
                    mv.visitInsn(Opcodes.FCONST_0);
                    mv.visitInsn(Opcodes.FRETURN);
                    break;
                    
                case RTYPE_DOUBLE:
                    mv.visitInsn(Opcodes.DCONST_0);
                    mv.visitInsn(Opcodes.DRETURN);
                    break;
                    
                default:
                    mv.visitInsn(Opcodes.RETURN);
                    break;
            }
        }
        
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // A null exception type makes this a catch-all, like a finally block. The range runs
            // from the body's start to the handler label, so it also covers the GOTO emitted just
            // before the handler.
            super.visitTryCatchBlock(jTryBlockStart, jhandler, jhandler, null);
            // visitMaxs is the last call for a method, so the handler lands after all original
            // instructions.
            addTryFinallyCode(mv);
            // Adds four slots of stack headroom for the injected pushes; the ActiveMQ entry
            // sequence alone holds three values at once.
            super.visitMaxs(maxStack + 4, maxLocals);
        }
    }
    
}
