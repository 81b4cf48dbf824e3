/*
 * Wraps a stretch of instrumented bytecode in a catch-all Throwable handler, then emits a call to
 * NDSys.injectOutBoundFailureHavoc. Callers invoke addTryBlockOnMethodEntry, emit the code to
 * protect, then invoke addCatchBlockOnMethodEntry. Constructors, detected by a name containing
 * <init>, get only the final call.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class TryCatchLocalAdapter extends LocalVariablesSorter implements Opcodes{
	
	/**
	 * Stays empty for the two constructors without a name argument, so the <init> test never
	 * matches and the handler is always emitted.
	 */
	public String method_name = "";
	
	public TryCatchLocalAdapter(int access, String desc, MethodVisitor mv) {
		super(Opcodes.ASM7, access, desc, mv);
	}

	public TryCatchLocalAdapter(int api, int access, String desc, MethodVisitor mv) {
		super(Opcodes.ASM7, access, desc, mv);
	}
	
	public TryCatchLocalAdapter(int api, int access, String methodName, String desc, MethodVisitor mv) {
		super(Opcodes.ASM7, access, desc, mv);
		method_name = methodName;
	}
	
	// Label and throwable variable declaration for method entry
	private final Label methodEntryTryBlockStart = new Label();
	/**
	 * A Label can be placed only once, so each adapter supports one entry try/catch pair.
	 */
	private final Label methodEntryTryBlockEnd = new Label();
	private final Label methodEntryhandler = new Label();
	private final Label methodEntryCatchBlockEnd = new Label();
	/**
	 * Allocated during construction, before any code is visited; the handler stores the caught
	 * throwable here.
	 */
	private int methodEntrythrowableObj = newLocal(Type.LONG_TYPE);
	
	// Label and throwable variable declaration for method exit
	private final Label methodExitTryBlockStart = new Label();
	private final Label methodExitTryBlockEnd = new Label();
	private final Label methodExithandler = new Label();
	private final Label methodExitCatchBlockEnd = new Label();
	private int methodExitthrowableObj = newLocal(Type.LONG_TYPE);
	
	public void addTryBlockOnMethodEntry(MethodVisitor mv) {
		
		if(!method_name.contains("<init>")) {
			
			super.visitTryCatchBlock(methodEntryTryBlockStart, methodEntryTryBlockEnd, methodEntryhandler, "java/lang/Throwable");
			mv.visitLabel(methodEntryTryBlockStart);//try start
			// Keeps the protected range from being empty if nothing is emitted between the two
			// calls.
			mv.visitInsn(Opcodes.NOP); // do nothing
		}
	}
	
	public void addCatchBlockOnMethodEntry(MethodVisitor mv) {
		
		if(!method_name.contains("<init>")) {
			mv.visitLabel(methodEntryTryBlockEnd);// try end..
			//Skip the catch block when no exception was thrown
			mv.visitJumpInsn(Opcodes.GOTO, methodEntryCatchBlockEnd);
			mv.visitLabel(methodEntryhandler);
			Label skipHandleLabel = new Label();
			mv.visitVarInsn(ASTORE, methodEntrythrowableObj);
			//Skip handling when try-catch mode is disabled
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
			// IFEQ jumps when isEnableTrycatchMode returns false, so the throwable is dropped
			// unreported.
			mv.visitJumpInsn(Opcodes.IFEQ, skipHandleLabel);
			Label handleStartLabel = new Label();
			mv.visitLabel(handleStartLabel);
			//Pass the caught throwable to the callout exception handler
			mv.visitVarInsn(ALOAD, methodEntrythrowableObj);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleExceptionInCallouts", "(Ljava/lang/Throwable;)V");
			mv.visitLabel(skipHandleLabel);
			// The GOTO path and the handler path both meet here, so execution continues either
			// way.
			mv.visitLabel(methodEntryCatchBlockEnd); //catch end
		}
		// Outside the <init> test, so constructors also get this call.
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "injectOutBoundFailureHavoc", "()V");
	}
}
