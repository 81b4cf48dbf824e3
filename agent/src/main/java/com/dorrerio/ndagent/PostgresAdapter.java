/*
 * Adds timing and callouts to NDSQLProcessor around PostgreSQL driver query methods by rewriting
 * their bytecode. The class visitor passes every class through and wraps only the
 * execute(CachedQuery, ParameterList, int) and executeQuery(String) methods of classes that
 * NDClassTypeConfig accepts, using PostgresMethodProcess. At entry the wrapper records a start
 * time and nanoTime and reports the SQL text with the connection. Before each return it reports
 * the exit, and a Throwable handler added at visitMaxs reports the failure and rethrows. visitCode
 * reads the outer mname field, so a method's code must be visited after its visitMethod and before
 * the next one.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

public class PostgresAdapter extends ClassVisitor implements Opcodes {

    /**
     * Dotted name, used for the config lookup and for fqname; className keeps the slash form that
     * bytecode owner operands need.
     */
    private String class_name;
    private String className;
    private String mname = "";
    /**
     * These hold local slot indexes, not times, and each wrapped method's visitCode overwrites
     * them with fresh newLocal results.
     */
    private int startTime;
    private int startTimeInNano;
    /**
     * Return kinds set by setReturnTypeMethod; the value 5, which has no constant, marks void and
     * makes addReturnStatementInFinally emit a plain RETURN.
     */
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;

    public PostgresAdapter(int api, ClassVisitor cv) {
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

        // The class filter runs first, so a matching method name in any other class is left alone.
        if(NDClassTypeConfig.isPostgresClass(class_name))  {

            if (mname.startsWith("execute(Lorg/postgresql/core/CachedQuery;Lorg/postgresql/core/ParameterList;I)V") || 
                mname.startsWith("executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;")) {

              methodVisitor = new PostgresMethodProcess(fqname, name, access, desc, methodVisitor);
            }
        }
        return methodVisitor;
    }

    @Override
    public void visitEnd() {
        cv.visitEnd();
    }

    private class PostgresMethodProcess extends TryCatchLocalAdapter {

        private final Label dTryBlockStart = new Label();
        private final Label dTryBlockEnd = new Label();
        private final Label dhandler = new Label();
        private final Label dCatchBlockEnd = new Label();
        /**
         * Reserved at construction, before the timing locals; the handler stores the caught
         * Throwable here and reloads it for the callout and the rethrow.
         */
        private int throwableObj = newLocal(Type.LONG_TYPE);
        private int methRetType = RTYPE_OBJECT;

        public PostgresMethodProcess(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
            super(Opcodes.ASM7, access, desc, mv);
            setReturnTypeMethod(desc);
        }

        /**
         * Reads the first character after ')': "(Ljava/lang/String;)Ljava/sql/ResultSet;" gives
         * 'L', so RTYPE_OBJECT, and "(...I)V" gives 'V', which falls to the default 5. If ')' is
         * the last character, charAt throws, the catch keeps RTYPE_OBJECT and prints the trace
         * only when logLevel exceeds 5.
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

            // getStartTime's value and nanoTime are each stored in a new long local and then
            // loaded again, so both stay on the operand stack and line up with the two J
            // parameters of handleQueryAtEntry emitted in either branch below.
            startTime = newLocal(Type.LONG_TYPE);
            mv.visitLabel(dTryBlockStart);
            Label startLabel = new Label();
            mv.visitLabel(startLabel);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "getStartTime", "()J");
            mv.visitVarInsn(LSTORE, startTime);
            mv.visitVarInsn(LLOAD, startTime);

            startTimeInNano = newLocal(Type.LONG_TYPE);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
            mv.visitVarInsn(LSTORE, startTimeInNano);
            mv.visitVarInsn(LLOAD, startTimeInNano);

            super.addTryBlockOnMethodEntry(mv);

		    // postgresql adapter
            if (mname.startsWith("executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;")) {
               // Slot 1 is the SQL string argument and slot 0 the instrumented object.
               // getPGConnection is invoked with className as owner, so the driver class must
               // declare or inherit it, and its result is cast to Connection before being passed
               // as the Object argument.
               mv.visitVarInsn(ALOAD, 1);   
               mv.visitVarInsn(ALOAD, 0);   
               mv.visitMethodInsn(INVOKEVIRTUAL, className, "getPGConnection", "()Lorg/postgresql/core/BaseConnection;");
               mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
               mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleQueryAtEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
           }

         if (mname.startsWith("execute(Lorg/postgresql/core/CachedQuery;Lorg/postgresql/core/ParameterList;I)V")) {
           // Here slot 1 is the CachedQuery, and the toString of its query field supplies the SQL
           // text in place of a string argument.
           mv.visitVarInsn(ALOAD, 1);   
           mv.visitFieldInsn(GETFIELD,  "org/postgresql/core/CachedQuery", "query", "Lorg/postgresql/core/Query;");
           mv.visitMethodInsn(INVOKEINTERFACE, "org/postgresql/core/Query", "toString", "()Ljava/lang/String;");
           mv.visitVarInsn(ALOAD, 0);   
           mv.visitMethodInsn(INVOKEVIRTUAL, className, "getPGConnection", "()Lorg/postgresql/core/BaseConnection;");
           mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
           mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleQueryAtEntry", "(JJLjava/lang/String;Ljava/lang/Object;)V");
         }

            super.addCatchBlockOnMethodEntry(mv);
        }

        /**
         * The range IRETURN through RETURN covers all six return opcodes, so each normal exit of
         * the original body calls dumpPreparedDBCallOutRecordForExit just before it returns.
         */
        @Override
        public void visitInsn(int opcode) {

            if (opcode >= IRETURN && opcode <= RETURN) { // a throw may be caught in the method: the handler ends the call where it leaves
               mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "dumpPreparedDBCallOutRecordForExit", "()V");
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitEnd() {
            mv.visitEnd();
        }

        /**
         * Emitted straight to mv, so the visitInsn hook never sees the appended ATHROW or return.
         * The GOTO skips the handler. The handler always calls exitOnBackendCallExceptionCase, and
         * calls handleDBCallOutExceptionCase only when isEnableTrycatchMode returns true, because
         * IFEQ jumps to skipLabel on false. Both paths then rethrow the same Throwable.
         */
        private void addTryFinallyCodeCallout(MethodVisitor mv) {
            mv.visitLabel(dTryBlockEnd);
            mv.visitJumpInsn(GOTO, dCatchBlockEnd);

            mv.visitLabel(dhandler);
            Label skipLabel = new Label();
            mv.visitVarInsn(ASTORE, throwableObj);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V"); // ends as failed whatever the mode; the mode decides the DB_ERROR
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
            mv.visitJumpInsn(IFEQ, skipLabel);

            // -- Callout exception handling --
            Label exitLabel = new Label();
            mv.visitLabel(exitLabel);
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");

            mv.visitLabel(skipLabel);
            mv.visitVarInsn(ALOAD, throwableObj);
            mv.visitInsn(ATHROW);
            mv.visitLabel(dCatchBlockEnd);
            addReturnStatementInFinally(mv);
        }

        /**
         * Pushes the zero or null for the method's return kind and returns it, so the code after
         * dCatchBlockEnd ends in a return whose opcode matches the descriptor.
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
         * Registering the block here, after the body's own try-catch entries, puts it last in the
         * exception table, so the method's own handlers are searched first. The handler code must
         * be appended before the limits are passed on, and the extra stack and locals cover the
         * injected pushes and slots.
         */
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
            addTryFinallyCodeCallout(mv);
            super.visitMaxs(maxStack + 16, maxLocals + 4);
        }
    }
}
