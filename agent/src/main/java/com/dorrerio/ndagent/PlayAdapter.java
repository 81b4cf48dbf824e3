/*
 * Rewrites selected methods with ASM so that, when they run, they report Play request details to
 * NDSys and reset a transaction id on exit. PlayAdapter reads each method's dotted fully qualified
 * name and checks it against NDClassTypeConfig. Only matches get a MethodProcessor, which adds a
 * call sequence at method entry and a resetTrxId call before each return or throw. When
 * NDClassTypeConfig.playEntryPoint is set, it also adds a catch-all handler that, for Play
 * methods, sets a cookie and dumps response headers, reports the exception with the method id and
 * rethrows it. PlayAdapter's fields are per-method scratch state, valid because ClassReader
 * delivers one method's events fully before the next.
 */
package com.dorrerio.ndagent;

import static com.dorrerio.org.objectweb.asm.Opcodes.*;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;

public class PlayAdapter extends ClassVisitor {
	private String class_name;
	/**
	 * Read once at construction and later emitted as an LDC constant, so it must be a String for
	 * the emitted code to load.
	 */
	private String headerName = NDHelper.headerName;
	private String fqname = "";
	private String methodName = "";
	/**
	 * Local slot indexes, filled anew by each MethodProcessor.visitCode and read again by the same
	 * method's handler code in visitMaxs.
	 */
	int cookieObj, cookieStr,  playReqObj, playResObj;
	

	/**
	 * Return-type codes chosen by setReturnTypeMethod; the value 5, set for 'V' and any other
	 * letter, selects a plain RETURN in addReturnStatementInFinally.
	 */
	private static final int RTYPE_OBJECT                  = 0;
	private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
	private static final int RTYPE_LONG                    = 2;
	private static final int RTYPE_FLOAT                   = 3;
	private static final int RTYPE_DOUBLE                  = 4;

	public PlayAdapter(int api, ClassVisitor cv) {
		super(api, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces){
		cv.visit(version, access, name, signature, superName, interfaces);
		// Internal names use slashes, so "com/x/Foo" becomes "com.x.Foo", the form
		// NDClassTypeConfig and NDHelper are queried with.
		class_name = name.replace('/','.');
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions){
		MethodVisitor mv =  cv.visitMethod(access, name, desc, signature, exceptions);
		// For example "com.x.Foo.index()Lplay/mvc/Result;"; the descriptor is kept so overloads
		// differ. MethodProcessor reads this outer field rather than its own fqName argument.
		fqname = class_name + "." + name + desc;
		methodName = name;
		if(NDClassTypeConfig.isMethodEntry(fqname).isMethodInsideEntryPoint || NDClassTypeConfig.isPlayMethod(fqname))
			mv = new MethodProcessor(fqname, name, access, desc, mv);
		return mv;
	}

	@Override
	public void visitEnd(){
		cv.visitEnd();
	}

	private class MethodProcessor extends LocalVariablesSorter {

		private final Label lTryBlockStart = new Label();
		private final Label handler = new Label();
		private final Label lCatchBlockEnd = new Label();
		private int throwableObj;
		private int methRetType = RTYPE_OBJECT;

		public MethodProcessor(String fqName, String name, int access, String desc,MethodVisitor mv){
			super(ASM5, access, desc, mv);
			// Allocated before visitCode so the handler has a slot to hold the caught Throwable.
			this.throwableObj = super.newLocal(Type.getObjectType("java/lang/Throwable"));
			setReturnTypeMethod(desc);
		}

		/**
		 * Only the first descriptor character after ')' is read. For "(Ljava/lang/String;)J" the
		 * ')' is at 19, so index 20 holds 'J' and the code is RTYPE_LONG. For an empty descriptor,
		 * charAt(0) throws; the exception is caught and RTYPE_OBJECT from the first line stays.
		 */
		private void setReturnTypeMethod(String desc){
			methRetType = RTYPE_OBJECT;
			try{
				int rTypeStartIdx = desc.indexOf(')') + 1;
				char firstChar    = desc.charAt(rTypeStartIdx);
				switch(firstChar){
				case '[':
				case 'L':
					methRetType = RTYPE_OBJECT;
					break;
				case 'I':
				case 'Z':
				case 'B':
				case 'C':
				case 'S':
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
			}catch(Exception e) {
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}
		}

		@Override
		public void visitCode() {
			super.visitCode();
			
			// newLocal returns indexes already in the sorter's remapped space, so they are used
			// with mv directly, which skips this visitor's own remapping.
			cookieStr = newLocal(Type.getObjectType("java/lang/String"));	
			cookieObj = newLocal(Type.getObjectType("play/mvc/Http$Cookie"));
			playReqObj = newLocal(Type.getObjectType("play/mvc/Http$Request"));
			playResObj = newLocal(Type.getObjectType("play/mvc/Http$Response"));
			int btHeaderName = newLocal(Type.getType("Ljava/lang/String;"));
			
			// Placed before the entry calls, so those calls fall inside the range later covered by
			// the catch-all handler.
			mv.visitLabel(lTryBlockStart);
			Label afterTryStart = new Label();
			mv.visitLabel(afterTryStart);

			
			// The stack is built in call order for the six String arguments of
			// initOnServiceMethodEntryForPlay: the header named headerName, method, processed
			// query map, uri, the header named by getCorrelationIdHeader, and the header named by
			// the getBTHeader result.
			if(NDClassTypeConfig.isPlayMethod(fqname)) {
				mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
				mv.visitVarInsn(ASTORE, playReqObj);
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitLdcInsn(headerName);
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCorrelationIdHeader", "()Ljava/lang/String;");
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap", "(Ljava/util/Map;)Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
				// Consumes the second method, query and uri strings pushed just above and leaves
				// one String, stored so it can be used as a header name.
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getBTHeader", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
				mv.visitVarInsn(ASTORE, btHeaderName);
				mv.visitVarInsn(ALOAD, playReqObj);
				mv.visitVarInsn(ALOAD, btHeaderName);
				mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "getHeader", "(Ljava/lang/String;)Ljava/lang/String;");
				
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForPlay", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
			}
		}
		
		@Override
		public void visitInsn(int opcode) {
			// reset the transaction id before every return or throw
			if((opcode >= IRETURN && opcode <= RETURN) || (opcode == ATHROW)) {
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
			}
			super.visitInsn(opcode);
		}

		@Override
		public void visitEnd() {
			// Forwards straight to the next visitor instead of calling super.visitEnd.
			mv.visitEnd();
		}

		/**
		 * Emitted after the method's own code, so the handler sits past its last instruction. It
		 * uses mv directly, so visitInsn adds no further resetTrxId() before this ATHROW or the
		 * closing return.
		 */
		private void addTryFinallyCode(MethodVisitor mv){
			mv.visitJumpInsn(GOTO, lCatchBlockEnd);
			mv.visitLabel(handler);
			// The handler frame keeps the previous locals and has exactly one Throwable on the
			// stack, which is what the JVM pushes on entry to a handler.
			mv.visitFrame(F_SAME1, 0, null, 1, new Object[] {"java/lang/Throwable"});
			mv.visitVarInsn(ASTORE, throwableObj);
			if(NDClassTypeConfig.isPlayMethod(fqname)){
				setCookieInResponseObjectForPlay();
				captureResponseObjectForPlay();
			}
			Label resetLabel = new Label();
			mv.visitLabel(resetLabel);
			// Passes the method's numeric id with the caught Throwable so the exit can be reported
			// before rethrowing.
			mv.visitLdcInsn(NDHelper.getMethodId(fqname));
			mv.visitVarInsn(ALOAD, throwableObj);
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");
			mv.visitVarInsn(ALOAD, throwableObj); // the application's exception goes on
			mv.visitInsn(ATHROW);
			mv.visitLabel(lCatchBlockEnd);

			// No stack items remain here, so an empty-stack frame is declared before the default
			// return.
			mv.visitFrame(F_SAME, 0, null, 0, null);
			Label returnLabel = new Label();
			mv.visitLabel(returnLabel);
			addReturnStatementInFinally(mv);
		}

		// returns the default value of the method's return type
		private void addReturnStatementInFinally(MethodVisitor mv){
			// Pushing the zero or null of the matching width keeps the return opcode consistent
			// with the descriptor; void gets a plain RETURN.
			switch(methRetType){
			case RTYPE_OBJECT:
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG:
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE:
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default:
				mv.visitInsn(RETURN);
			}
		}

		
		/**
		 * Reads the current Play context's response again and passes its header map to
		 * NDHttpCapture.
		 */
		private void captureResponseObjectForPlay() {
			mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
			mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
			mv.visitVarInsn(ASTORE, playResObj);
			mv.visitVarInsn(ALOAD, playResObj);
			mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Response", "getHeaders", "()Ljava/util/Map;");
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInUnhandledExcCaseForPlay", "(Ljava/util/Map;)V");
		}
		
		/**
		 * The pushed uri is left on the operand stack with nothing consuming it. The cookie value
		 * from NDSys is stored, then set on the response under the name from getFPHeaderName.
		 */
		private void setCookieInResponseObjectForPlay() {
			mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
			mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "request", "()Lplay/mvc/Http$Request;");
			mv.visitVarInsn(ASTORE, playReqObj);
			mv.visitVarInsn(ALOAD, playReqObj);
			mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");
			Label uriLabel = new Label();
			mv.visitLabel(uriLabel);
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueForUnHandledException", "()Ljava/lang/String;");
			mv.visitVarInsn(ASTORE, cookieStr);
			Label cookieLabel = new Label();
			mv.visitLabel(cookieLabel);
			mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current", "()Lplay/mvc/Http$Context;");
			mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "response", "()Lplay/mvc/Http$Response;");
			mv.visitVarInsn(ASTORE, playResObj);
			mv.visitVarInsn(ALOAD, playResObj);
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
			mv.visitVarInsn(ALOAD, cookieStr);
			mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Response", "setCookie", "(Ljava/lang/String;Ljava/lang/String;)V");
			
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals){
			if(NDClassTypeConfig.playEntryPoint){
				// A null type catches every Throwable. The handler label is also the range end, so
				// the protected range is the method's whole original code plus the entry calls.
				super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
				addTryFinallyCode(mv);
			}
			// Reserves extra operand stack and six extra local slots, one for each newLocal made
			// in the constructor and visitCode.
			super.visitMaxs(maxStack + 24, maxLocals + 6);
		}
	}
}
