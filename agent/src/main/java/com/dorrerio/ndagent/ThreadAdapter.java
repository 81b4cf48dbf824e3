/*
 * Rewrites the bytecode of selected methods through the ASM visitor chain, so that points where
 * work passes between threads call out to ThreadCallOutHandler and NDSysEx. ThreadAdapter records
 * each class name and builds a dotted class.method+descriptor key for every method. When
 * NDClassTypeConfig accepts that key, it wraps the downstream method visitor in
 * ThreadMethodProcessor. The processor adds calls at method entry, chosen by substring matches on
 * the key, and adds reset calls before each return or throw. In visitMaxs it appends a catch-all
 * handler and a fallback return that matches the method's return type. The key is kept in the
 * outer field fq_method_name, which the processor reads during later callbacks, so each method's
 * code must be visited before the next visitMethod call replaces it.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class ThreadAdapter extends ClassVisitor
{

    /**
     * Internal class name with slashes turned into dots, e.g. java/lang/Thread becomes
     * java.lang.Thread; set in visit and used as the prefix of every method key.
     */
    private String class_name;
    /**
     * Key of the method most recently passed to visitMethod, e.g. java.lang.Thread.start()V; every
     * ThreadMethodProcessor matches on this field, not on its own fqmname argument.
     */
    private String fq_method_name = "";

    /**
     * Return-kind codes chosen by setReturnTypeMethod and read by addReturnStatementInFinally;
     * void uses the unnamed code 5, which falls into that switch's default.
     */
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;

    public ThreadAdapter(int api, ClassVisitor cv)
    {
        super(api, cv);
    }

    @Override
    public void visit(int version, int access, String name,
            String signature, String superName, String[] interfaces)
    {
        cv.visit(version, access, name, signature, superName, interfaces);
        // Dotted form is needed because every substring check in ThreadMethodProcessor uses names
        // such as java.util.concurrent.ForkJoinPool.
        class_name = name.replace('/', '.');
    }

    @Override
    public MethodVisitor visitMethod(int access, String name,
            String desc, String signature, String[] exceptions)
    {
        // The downstream visitor is obtained first, so unselected methods pass through it
        // unchanged and selected ones are wrapped around it.
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // Name plus descriptor, e.g. run()V, so overloads get distinct keys.
        String mname = name + desc;
        fq_method_name = class_name + "." + mname;

        // Only methods whose full key the config accepts are instrumented; all others get the
        // plain downstream visitor.
        if(NDClassTypeConfig.isMethodThreadType(fq_method_name))
            mv = new ThreadMethodProcessor(fq_method_name, name, access, desc, mv);

        return mv;
    }

    @Override
    public void visitEnd()
    {
        // Only forwards; nothing is added at class level.
        cv.visitEnd();
    }

    /**
     * Wraps one selected method: entry call-outs in visitCode, exit call-outs in visitInsn, and a
     * catch-all handler plus fallback return appended from visitMaxs.
     */
    private class ThreadMethodProcessor extends TryCatchLocalAdapter
    {
        /**
         * pTryBlockStart opens the covered range, phandler both ends the range and starts the
         * handler, and pCatchBlockEnd is where the jump over the handler lands.
         */
        private final Label pTryBlockStart = new Label();
        private final Label pTryBlockEnd = new Label();
        private final Label pCatchBlockEnd = new Label();
        private final Label phandler = new Label();

        /**
         * Local slot that holds the caught Throwable inside the appended handler.
         */
        private int throwableObj;
        private int methRetType = RTYPE_OBJECT;

        public ThreadMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
        {
            super(Opcodes.ASM7, access, desc, mv);
            // Allocated before any code is visited, so the slot is already fixed when visitMaxs
            // emits the store into it.
            throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
            // The return kind is decided up front so the fallback return appended at the end
            // matches the descriptor.
            setReturnTypeMethod(desc);
        }

        @Override
        public void visitCode()
        {
            super.visitCode();

            // The covered range starts before the injected entry calls, so an exception thrown by
            // one of them also reaches the appended handler.
            mv.visitLabel(pTryBlockStart);
            super.addTryBlockOnMethodEntry(mv);

            // These are independent ifs on substrings, so a key that matches several patterns gets
            // several call-outs in this order; run()V matches a no-argument void run on any
            // selected class.
            if(fq_method_name.contains("java.lang.Thread.start()V"))
            {
                //Load "this"
                mv.visitVarInsn(Opcodes.ALOAD, 0);

                //Invoke Thread.getId() and get the Thread id on stack
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Thread", "getId","()J");

                // The long pushed by getId is the single argument this (J)V call consumes, leaving
                // the stack as it was.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "saveParentThreadLocalsForNormalThread", "(J)V");
            }
            if(fq_method_name.contains("run()V"))
            {
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocals", "()V");
            }
            if(fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.execute(Ljava/lang/Runnable;)V"))
            {
                // Slot 1 is the first parameter of an instance method, here the Runnable handed to
                // execute.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "saveParentThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
            }
            if(fq_method_name.contains("java.util.concurrent.ScheduledThreadPoolExecutor.delayedExecute(Ljava/util/concurrent/RunnableScheduledFuture;)V"))
            {
                // The RunnableScheduledFuture in slot 1 can be passed where a Runnable is
                // expected, because it extends RunnableFuture and so Runnable.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "saveParentThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
            }
            if(fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.beforeExecute(Ljava/lang/Thread;Ljava/lang/Runnable;)V"))
            {
                // Slot 2 is the Runnable; the Thread in slot 1 is not passed.
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "setChildThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
            }
            if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()V"))
            {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "setChildThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
            }
            // Each of the three ForkJoinPool submission points passes the submitted task from slot
            // 1 to the same parent-side call.
            if(fq_method_name.contains("java.util.concurrent.ForkJoinPool.externalPush(Ljava/util/concurrent/ForkJoinTask;)V"))
            {
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
            }
            if(fq_method_name.contains("java.util.concurrent.ForkJoinPool.addSubmission(Ljava/util/concurrent/ForkJoinTask;)V"))
            {
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
            }
            if(fq_method_name.contains("java.util.concurrent.ForkJoinPool.forkOrSubmit(Ljava/util/concurrent/ForkJoinTask;)V"))
            {
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
            }
            if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.fork()Ljava/util/concurrent/ForkJoinTask;"))
            {
                // In fork the task being submitted is the receiver, so slot 0 is passed, not a
                // parameter.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "saveParentThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
            }
            if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doInvoke()I"))
            {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "setChildThreadLocalsForThreadPool", "(Ljava/util/concurrent/ForkJoinTask;)V");
            }
            if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V"))
            {
                // Pushes the Job's hashCode (int) and then its getId (long) to match (IJ)V; the
                // Job is loaded twice because each virtual call consumes its receiver.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "hashCode", "()I");
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "getId", "()J");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "saveParentThreadLocalsForTibcoJob", "(IJ)V");
            }
            if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z"))
            {
                // Same int-then-long sequence on the Job argument, routed to the child-side call.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "hashCode", "()I");
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "getId", "()J");
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", 
                        "setChildThreadLocalsForTibcoJob", "(IJ)V");
            }

            // Paired with addTryBlockOnMethodEntry above, so every entry call-out sits between the
            // two.
            super.addCatchBlockOnMethodEntry(mv);
        }

        /**
         * Every xRETURN and ATHROW in the original body gets the matching reset call-out just
         * before it; the return value or exception stays on the stack beneath the injected pushes.
         */
        @Override
        public void visitInsn(int opcode)
        {
            //opcode between 172 & 177 indicates return statement 
            if ((opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) || opcode == Opcodes.ATHROW)
            {
                // These three branches exclude one another and follow the same order as the
                // handler's; the afterExecute check below runs independently of them.
                if(fq_method_name.contains("run()V"))
                {
                    Label skipLabel = new Label();
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", 
                            "checkResetTrxidForRun", "()Z");
                    // IFEQ pops the boolean result, and its target is the label placed right after
                    // it, so both outcomes fall through to the original instruction.
                    mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);
                    mv.visitLabel(skipLabel);
                }
                else if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doInvoke()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()V"))
                {
                    Label skipLabel = new Label();
                    // This time the ForkJoinTask receiver is the argument, matching the call's
                    // descriptor.
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", 
                            "checkResetTrxid", "(Ljava/util/concurrent/ForkJoinTask;)Z");
                    mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);
                    mv.visitLabel(skipLabel);
                }
                else if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z"))
                {
                    Label skipLabel = new Label();
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    // The Job's hashCode is the int argument, the same value the entry call-outs
                    // passed.
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "hashCode", "()I");
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", 
                            "checkResetTrxidForTibco", "(I)Z");
                    mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);
                    mv.visitLabel(skipLabel);
                }
                if(fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.afterExecute(Ljava/lang/Runnable;Ljava/lang/Throwable;)V"))
                {
                    // The Runnable from slot 1 is passed; this call returns void, so nothing is
                    // left to pop.
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", 
                            "checkResetTrxidForThreadPoolExecutor", "(Ljava/lang/Runnable;)V");
                }
            }
            // The original opcode is emitted in every case, after any injected code.
            mv.visitInsn(opcode);
        }

        /**
         * Lays out, after the last original instruction: the end of the covered range, a jump over
         * the handler, the handler that saves, optionally resets and rethrows the Throwable, and
         * the fallback return at the jump target.
         */
        private void addTryFinallyCode(MethodVisitor mv)
        {
            //Try & Catch Block End
            mv.visitLabel(pTryBlockEnd);

            //Transfer Control to End of the Catch Block
            mv.visitJumpInsn(Opcodes.GOTO, pCatchBlockEnd);
            //End of transfer control

            mv.visitLabel(phandler);
            // Target used when try-catch mode is off, so the handler goes straight to the rethrow
            // with no reset.
            Label skipLabel = new Label();

            // At handler entry only the Throwable is on the stack; storing it keeps it for the
            // call-outs and the rethrow.
            mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", 
                    "isEnableTrycatchMode", "()Z");
            // A false result (0) jumps to the rethrow; a true result runs
            // resetServiceMethodDepthForPlay and then the key-specific reset.
            mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", 
                    "resetServiceMethodDepthForPlay", "()V");

            // Same exclusive choice as in visitInsn, but using the overloads that also take the
            // Throwable.
            if(fq_method_name.contains("run()V"))
            {
                mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", 
                        "checkResetTrxidForRun", "(Ljava/lang/Throwable;)V");
            }
            else if(fq_method_name.contains("java.util.concurrent.ForkJoinTask.doInvoke()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()I") || fq_method_name.contains("java.util.concurrent.ForkJoinTask.doExec()V"))
            {
                mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", 
                        "checkResetTrxid", "(Ljava/lang/Throwable;Ljava/util/concurrent/ForkJoinTask;)V");
            }
            else if(fq_method_name.contains("com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z"))
            {
                // Pushes the int hashCode and then the Throwable, so that the load order follows
                // (ILjava/lang/Throwable;)V.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/tibco/pe/core/Job", "hashCode", "()I");
                mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", 
                        "checkResetTrxidForTibco", "(ILjava/lang/Throwable;)V");
            }
            if(fq_method_name.contains("java.util.concurrent.ThreadPoolExecutor.afterExecute(Ljava/lang/Runnable;Ljava/lang/Throwable;)V"))
            {
                // Throwable first, then the Runnable from slot 1, matching the descriptor.
                mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", 
                        "checkResetTrxidForThreadPoolExecutor", "(Ljava/lang/Throwable;Ljava/lang/Runnable;)V");
            }

            mv.visitLabel(skipLabel);
            // Rethrows the caught object itself, so when the call-outs return normally the method
            // fails with its original exception.
            mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
            mv.visitInsn(Opcodes.ATHROW);
            // Target of the GOTO after the covered range; the fallback return placed here gives
            // that jump an ending instruction of the method's return kind.
            mv.visitLabel(pCatchBlockEnd);
            addReturnStatementInFinally(mv);
        }
        
        /**
         * Emits a return of the type's zero value, e.g. a long method gets LCONST_0 then LRETURN,
         * while void (code 5) reaches default and gets a plain RETURN.
         */
        private void addReturnStatementInFinally(MethodVisitor mv) {
            switch (methRetType) {
                case RTYPE_OBJECT:
                    //load null object, ACONST_NULL
                    mv.visitInsn(Opcodes.ACONST_NULL);
                    //return, ARETURN
                    mv.visitInsn(Opcodes.ARETURN);
                    break;
                case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
                    //ICONST 0 
                    mv.visitInsn(Opcodes.ICONST_0);
                    //return IRETURN
                    mv.visitInsn(Opcodes.IRETURN);
                    break;       
                case RTYPE_LONG:
                    //LCONST 0
                    mv.visitInsn(Opcodes.LCONST_0);
                    //return LRETURN
                    mv.visitInsn(Opcodes.LRETURN);
                    break;
                case RTYPE_FLOAT:
                    //FCONST 0 
                    mv.visitInsn(Opcodes.FCONST_0);
                    //return FRETURN
                    mv.visitInsn(Opcodes.FRETURN);
                    break;
                case RTYPE_DOUBLE:
                    //DCONST 0 DRETURN
                    mv.visitInsn(Opcodes.DCONST_0);
                    //return DRETURN
                    mv.visitInsn(Opcodes.DRETURN);
                    break;                            
                // Code 5, set for V and for any unrecognized descriptor character.
                default:
                    mv.visitInsn(Opcodes.RETURN);
            }
            
        }
        
        private void setReturnTypeMethod(String desc) {
            methRetType = RTYPE_OBJECT; // by default return type (RTYPE_OBJECT 0)
            try {
                // go to first ')'
                int rTypeStartIdx = desc.indexOf(')') + 1;
                // If the descriptor ends at ')', charAt throws and the empty catch leaves the
                // RTYPE_OBJECT set above.
                char firstChar = desc.charAt(rTypeStartIdx);
                switch (firstChar) {
                    case '[':
                    case 'L':
                        // Arrays (object[], object[][] etc.) and object types are both returned as objects
                        methRetType = RTYPE_OBJECT;
                        break;
                    // V shares the default branch, giving code 5, which the fallback switch turns
                    // into RETURN.
                    case 'V':
                    default:
                        methRetType = 5;
                        break;                        
                    case 'Z':
                    case 'B':
                    case 'C':
                    case 'S':
                    case 'I':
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

                }
            } catch (Exception e) {
            
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals)
        {
            // Type null makes the handler catch every Throwable; the range runs from the body
            // start to phandler, so it also covers the jump emitted just before the handler.
            super.visitTryCatchBlock(pTryBlockStart, phandler, phandler, null);
            // The handler and fallback return must be emitted here, before super.visitMaxs,
            // because ASM expects all instructions before visitMaxs.
            addTryFinallyCode(mv);
            // Stack headroom covers the injected pushes, e.g. the Job entry sequence adds an int
            // and a long, three slots, on top of the method's own; the extra local is for the
            // single Throwable slot.
            super.visitMaxs(maxStack + 4, maxLocals + 1);
        }
        
    }
}
