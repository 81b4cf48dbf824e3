/*
 * Adds ThreadCallOutHandler calls to Reactor and RxJava subscribe methods and to every onNext,
 * onError and onComplete method, in any class, with no class filter. Subscribe methods pass their
 * subscriber argument to saveParentThreadLocalsForReactor at entry. Signal methods pass the
 * receiving object to setChildThreadLocalsForReactor at entry and to resetReactor before each
 * return or explicit throw. Signal methods also get a catch-all handler, added at visitMaxs, that
 * calls NDSys.resetTrxId with the method id and rethrows.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class ReactorAdapter extends ClassVisitor implements Opcodes {

    private String class_name;
    private String className;
    private String mname = "";
    private int startTime;
    private int startTimeInNano;
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;
    private String headerName = NDHelper.headerName;
    private NDClassTypeConfig.NDAgentFlags ndAgentFlags;

    public ReactorAdapter(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        cv.visit(version, access, name, signature, superName, interfaces);
        class_name = name.replace('/', '.');
        className = name;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // name is method name
        // desc is method signature
        MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        mname = name + desc;
        String fqname = class_name + "." + mname;

        // Matching runs on the dotted fqname, so ".onNext(" matches any method named onNext
        // whatever its descriptor, e.g. "a.B.onNext(Ljava/lang/Object;)V", while the subscribe
        // patterns also fix the descriptor.
        if (fqname.contains(".subscribe(Lreactor/core/CoreSubscriber;)V") ||
            fqname.contains(".subscribe(Lrx/Observer;)Lrx/Subscription;")  ||
 fqname.contains(".subscribe(Lrx/Subscriber;)Lrx/Subscription;") ||fqname.contains(".onNext(") || fqname.contains(".onError(") || fqname.contains(".onComplete(")) {
          methodVisitor = new ReactorMethodProcessor(fqname, name, access, desc, methodVisitor);
        }

        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        cv.visitEnd();
    }

    private class ReactorMethodProcessor extends LocalVariablesSorter {

        private final Label uTryBlockStart = new Label();
        private final Label uTryBlockEnd = new Label();
        private final Label uhandler = new Label();
        private final Label uCatchBlockEnd = new Label();
        /**
         * Reserved by the sorter at construction; the handler keeps the caught Throwable here.
         */
        private int throwableObj = newLocal(Type.LONG_TYPE);
        String fqname;
        private int methRetType = RTYPE_OBJECT;

        public ReactorMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            super(Opcodes.ASM7, access, desc, mv);
            fqname = fqmname;
            setReturnTypeMethod(desc);
        }

        /**
         * The character after ')' picks the return kind, and 'V' falls to 5. A descriptor ending
         * in ')' makes charAt throw, and the catch leaves RTYPE_OBJECT in place.
         */
        private void setReturnTypeMethod(String desc) {

            methRetType = RTYPE_OBJECT;
            try {
                int rTypeStartIdx = desc.indexOf(')') + 1;
                char firstChar = desc.charAt(rTypeStartIdx);
                switch (firstChar) {
                    case 'B':
                    case 'I':
                    case 'S':
                    case 'Z':
                    case 'C':
                        methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
                        break;
                    case 'L':
                    case '[':
                        methRetType = RTYPE_OBJECT;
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
                        methRetType = 5; // Return is void
                }
            } catch (Exception e) {
                if (NDHelper.logLevel > 5) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void visitCode() {
            super.visitCode();

            // All injected code goes to mv, which bypasses this sorter's remapping. That works
            // because slots 0 and 1 are the receiving object and the first argument, which the
            // sorter does not move, and newLocal already returns indexes in the output numbering.
            startTime = newLocal(Type.LONG_TYPE);
            // reserves a local slot that is not used further
            newLocal(Type.getType("Ljava/lang/String;"));
            // uTryBlockStart sits before all original code, so the protected range of signal
            // methods starts at their first instruction.
            mv.visitLabel(uTryBlockStart);
            Label startLabel = new Label();
            mv.visitLabel(startLabel);

            // Slot 1 is the subscriber or observer argument of the three subscribe forms; nothing
            // is emitted at their exits.
            if (fqname.contains(".subscribe(Lreactor/core/CoreSubscriber;)V")|| fqname.contains("subscribe(Lrx/Observer;)Lrx/Subscription;")|| fqname.contains("subscribe(Lrx/Subscriber;)Lrx/Subscription;")) {
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForReactor", "(Ljava/lang/Object;)V");
            }

            if (fqname.contains(".subscribeOrReturn(")) {
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForReactor", "(Ljava/lang/Object;)V");
            }

            if (fqname.contains(".onNext(") || fqname.contains(".onError(") || fqname.contains(".onComplete(")) {
                // Passes the receiving object from slot 0.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForReactor", "(Ljava/lang/Object;)V");
            }

        }

        /**
         * Unlike the entry hooks, this also fires on ATHROW, so explicit throws in a signal method
         * call resetReactor. Exceptions raised by other instructions or by callees reach only the
         * handler added in visitMaxs.
         */
        @Override
        public void visitInsn(int opcode) {
            if ((opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW) && (fqname.contains(".onNext(") || fqname.contains(".onError(") || fqname.contains(".onComplete("))) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "resetReactor", "(Ljava/lang/Object;)V");
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitEnd() {
            mv.visitEnd();
        }

        /**
         * Runs only for signal methods. The handler stores the Throwable, calls resetTrxId with
         * the method id and that Throwable, and then rethrows. getMethodId runs during
         * instrumentation, so its result goes into the bytecode as an LDC constant. Writing to mv
         * keeps visitInsn from adding a resetReactor call before the handler's ATHROW.
         */
        private void addTryFinallyCode(MethodVisitor mv) {
            mv.visitJumpInsn(GOTO, uCatchBlockEnd);

            mv.visitLabel(uhandler);
            mv.visitVarInsn(ASTORE, throwableObj);

            Label resetLabel = new Label();
            mv.visitLabel(resetLabel);
            mv.visitLdcInsn(NDHelper.getMethodId(fqname));
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");
            mv.visitVarInsn(ALOAD, throwableObj); // the application's exception goes on
            mv.visitInsn(ATHROW);
          
            mv.visitLabel(uCatchBlockEnd);
          
            Label endLabel = new Label();
            mv.visitLabel(endLabel);
            addReturnStatementInFinally(mv);
        }

        /**
         * Returns the default value for the method's return kind after uCatchBlockEnd, so the
         * appended block ends in a return that matches the descriptor.
         */
        private void addReturnStatementInFinally(MethodVisitor mv) {
            switch (methRetType) {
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

        /**
         * The range runs from uTryBlockStart up to uhandler, covering the whole body plus the GOTO
         * of the appended code, and a null type catches every Throwable. Because it is added last,
         * the body's own handlers come first in the exception table. Subscribe methods get no
         * handler but still get the widened limits.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (fqname.contains(".onNext(") || fqname.contains(".onError(") || fqname.contains(".onComplete(")) {
                super.visitTryCatchBlock(uTryBlockStart, uhandler, uhandler, null);
                addTryFinallyCode(mv);
            }
            super.visitMaxs(maxStack + 16, maxLocals + 4);
        }
    }

}
