/*
 * Wraps injected method-entry code in a try/catch for Throwable while ASM rewrites a method.
 * addTryBlockOnMethodEntry registers the handler and opens the guarded range, and
 * addCatchBlockOnMethodEntry closes it and emits the handler, so the two must be called in that
 * order on the same visitor. Constructors are left untouched.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.AdviceAdapter;

public class TryCatchAdviceAdapter extends AdviceAdapter implements Opcodes {

    public String method_name = "";

    public TryCatchAdviceAdapter(int api, MethodVisitor mv,
            int access, String method_name, String desc) {
        super(Opcodes.ASM5, mv, access, method_name, desc);
        // Kept so both add methods can skip any method whose name contains "<init>".
        this.method_name = method_name;
    }

    /**
     * These Label instances are shared by the two add methods, so each method may emit them only
     * once per visited method.
     */
    private final Label methodEntryTryBlockStart = new Label();
    private final Label methodEntryTryBlockEnd = new Label();
    private final Label methodEntryhandler = new Label();
    private final Label methodEntryCatchBlockEnd = new Label();
    private int methodEntrythrowableObj = newLocal(Type.LONG_TYPE);
    private final Label methodExitTryBlockStart = new Label();
    private final Label methodExitTryBlockEnd = new Label();
    private final Label methodExithandler = new Label();
    private final Label methodExitCatchBlockEnd = new Label();
    private int methodExitthrowableObj = newLocal(Type.LONG_TYPE);

    public void addTryBlockOnMethodEntry(MethodVisitor mv) {
        // try/catch blocks that are generated on the fly for all method
        if (!method_name.contains("<init>")) {
            // ASM requires the try/catch entry to be declared before its labels are visited, so it
            // is registered here ahead of the start label.
            super.visitTryCatchBlock(methodEntryTryBlockStart, methodEntryTryBlockEnd, methodEntryhandler,
                    "java/lang/Throwable");

            // Try start block
            mv.visitLabel(methodEntryTryBlockStart);
            // The NOP keeps the guarded range from being empty even if no code follows before the
            // end label.
            mv.visitInsn(Opcodes.NOP);
        }
    }

    public void addCatchBlockOnMethodEntry(MethodVisitor mv) {
        if (!method_name.contains("<init>")) {
            mv.visitLabel(methodEntryTryBlockEnd);// Try end block
            // The normal path jumps over the handler.
            mv.visitJumpInsn(Opcodes.GOTO, methodEntryCatchBlockEnd);// Jumping to end label

            mv.visitLabel(methodEntryhandler);// handler block: store the caught throwable

            Label afterTrycatchLabel = new Label();
            // The handler is entered with the caught throwable on the stack and stores it in a
            // local.
            mv.visitVarInsn(Opcodes.ASTORE, methodEntrythrowableObj);// 'e' variable
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
                    "isEnableTrycatchMode", "()Z");
            // A false (zero) result from isEnableTrycatchMode skips the handling call.
            mv.visitJumpInsn(Opcodes.IFEQ, afterTrycatchLabel);
            Label handleCallLabel = new Label();
            mv.visitLabel(handleCallLabel);
            mv.visitVarInsn(Opcodes.ALOAD, methodEntrythrowableObj);// 'e' variable
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx",
                    "handleExceptionInCallouts", "(Ljava/lang/Throwable;)V");

            mv.visitLabel(afterTrycatchLabel);
            // Both branches meet here, and the throwable is not rethrown, so the rest of the
            // method keeps running.
            mv.visitLabel(methodEntryCatchBlockEnd);// handler end block
        }
    }
}
