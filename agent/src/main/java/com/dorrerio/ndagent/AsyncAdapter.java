/*
 * Reports servlet async lifecycle events to NDSys. Returns from startAsync call processAsyncStart
 * with the request's hashCode, and methods named dispatch… or complete… call processAsyncDispatch
 * or processAsyncComplete on entry. visitMethod keys each method by class, name and descriptor,
 * and wraps it in MethodProcessor when NDClassTypeConfig.isAsyncMethod accepts the key. Wrapped
 * methods with code also get a catch-all handler, which reports the throwable through
 * NDSys.resetTrxId and rethrows it, and a fallback return typed from the descriptor.
 * MethodProcessor reads fqname and methodName from the outer instance, so each method must be
 * fully visited before visitMethod runs again.
 */
package com.dorrerio.ndagent;

import static com.dorrerio.org.objectweb.asm.Opcodes.*;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class AsyncAdapter  extends ClassVisitor  {
	private String class_name;
	private String headerName = NDHelper.headerName;
	private String requestLength = "Content-Length";
	private String fqname = ""; // fully qualified method name: className.methodName(parameter list)
	private String methodName = ""; // short method name: methodName
	/**
	 * Slot indexes assigned by the MethodProcessor constructor; as outer fields they are
	 * overwritten by each wrapped method.
	 */
	private int startTime;
	private int reqTimeStamp;
	int cookieObj;
	int cookieStr;
	/**
	 * Package prefix for the servlet types, joined into internal names such as prefix +
	 * "/servlet/AsyncContext".
	 */
	String javaOrJakarta = NDSys.JavaxOrJakarta;
	
	private static final int RTYPE_OBJECT = 0;
	private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1; // chk that return type is
	// int, char, byte, short, bool
	private static final int RTYPE_LONG = 2;
	private static final int RTYPE_FLOAT = 3;
	private static final int RTYPE_DOUBLE = 4;
	
  public AsyncAdapter(int api, ClassVisitor cv) {
		super(api, cv);
	}

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
  }

  //here we go through all methods
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
  
    // Key in the form dotted class, name, then descriptor; the startAsync checks in visitInsn
    // match descriptor fragments against it.
    fqname = class_name + "." + name + desc; 
    methodName = name;
    // Methods that are not accepted pass through unchanged.
    if(NDClassTypeConfig.isAsyncMethod(fqname)) {
    	mv = new MethodProcessor(fqname, name, access, desc, mv);
    }
    
    return mv;
  }

  @Override
  public void visitEnd() {
    cv.visitEnd();
  }


  /**
   * Wraps one accepted method. visitCode opens the protected range and adds the entry hooks,
   * visitInsn adds the start hook before returns, and visitMaxs appends the handler and the
   * fallback return.
   */
  private class MethodProcessor extends LocalVariablesSorter {
    private final Label lTryBlockStart = new Label();
  	private final Label lTryBlockEnd = new Label();
  	private final Label lCatchBlockStart = new Label();
  	private final Label handler = new Label();
  	private final Label lCatchBlockEnd = new Label();
    /**
     * Remapped slot for the caught throwable, used directly on the delegate in the handler.
     */
    private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
    private int trxID=newLocal(Type.LONG_TYPE);
    private int methRetType = RTYPE_OBJECT;
    private int fpDumpingMode = 0;
    
    

    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      super(Opcodes.ASM7, access, desc, mv);
      // Allocated in the constructor after the field initializers, so these slots follow
      // throwableObj and trxID.
      startTime = newLocal(Type.LONG_TYPE);
      reqTimeStamp = newLocal(Type.LONG_TYPE);
      setReturnTypeMethod(desc);
    }
    
    private void setReturnTypeMethod(String desc) {
    	
		methRetType = RTYPE_OBJECT;
		// On failure the type stays RTYPE_OBJECT; the stack trace is printed only when
		// NDHelper.logLevel is above 5.
		try {
		    // For "(Z)F" the ')' is at index 2, so index 3 holds 'F' and the type becomes
		    // RTYPE_FLOAT; 'V' falls to the default value 5.
		    int rTypeStartIdx = desc.indexOf(')') + 1;

		    char firstChar = desc.charAt(rTypeStartIdx);
		    switch (firstChar) {
		    case 'Z': // boolean
		    case 'C': // char
		    case 'S': // short
		    case 'B': // byte
		    case 'I': // int
		    	methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
		      break;
		    case 'F':
		    	methRetType = RTYPE_FLOAT;
		      break;
		    case 'J': // long
		    	methRetType = RTYPE_LONG;
		      break;
		    case 'D':
		    	methRetType = RTYPE_DOUBLE;
		      break;
		    case '[':
		    case 'L':
		    	methRetType = RTYPE_OBJECT;
		      break;
		    default:
		    	methRetType = 5;
		    }

		} catch (Exception e) {
			if(NDHelper.logLevel > 5) e.printStackTrace();
		}
	}

	@Override
    public void visitCode() {
        super.visitCode();
        // Start of the range covered by the catch-all handler registered in visitMaxs.
        mv.visitLabel(lTryBlockStart);
        
         // Matches on the short name prefix, so every accepted overload named dispatch… takes this
         // path. Slot 0 is this, so the instrumented class itself acts as the AsyncContext, and
         // the method must be an instance method.
         if (AsyncAdapter.this.methodName.startsWith("dispatch")) {

	         // emits NDSys.processAsyncDispatch(ac.getResponse(), fqname, ac.getRequest().hashCode())
	         mv.visitVarInsn(ALOAD, 0); // AsyncContext
	     	// Leaves the response on the stack; the fqname and the request hash are pushed next to
	     	// match processAsyncDispatch's (Object, String, int) order.
	     	mv.visitMethodInsn(INVOKEINTERFACE,javaOrJakarta+"/servlet/AsyncContext", "getResponse", "()L"+javaOrJakarta+"/servlet/ServletResponse;");
	         mv.visitLdcInsn(AsyncAdapter.this.fqname);
	         
	         mv.visitVarInsn(ALOAD, 0); // AsyncContext
	     	mv.visitMethodInsn(INVOKEINTERFACE,javaOrJakarta+"/servlet/AsyncContext", "getRequest", "()L"+javaOrJakarta+"/servlet/ServletRequest;");
	     	// The request's hashCode is the value also passed to processAsyncStart, so start,
	     	// dispatch and complete report the same number for one request.
	     	mv.visitMethodInsn(INVOKEINTERFACE,javaOrJakarta+"/servlet/ServletRequest", "hashCode", "()I");
	     	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processAsyncDispatch", "(Ljava/lang/Object;Ljava/lang/String;I)V");

         }

         else if (AsyncAdapter.this.methodName.startsWith("complete")) {

	         // emits NDSys.processAsyncComplete(ac.getResponse(), fqname, ac.getRequest().hashCode())
	         mv.visitVarInsn(ALOAD, 0); // AsyncContext
	     	// Same sequence as the dispatch branch, ending in processAsyncComplete.
	     	mv.visitMethodInsn(INVOKEINTERFACE,javaOrJakarta+"/servlet/AsyncContext", "getResponse", "()L"+javaOrJakarta+"/servlet/ServletResponse;");
	         mv.visitLdcInsn(AsyncAdapter.this.fqname);
	         
	         mv.visitVarInsn(ALOAD, 0); // AsyncContext
	     	mv.visitMethodInsn(INVOKEINTERFACE,javaOrJakarta+"/servlet/AsyncContext", "getRequest", "()L"+javaOrJakarta+"/servlet/ServletRequest;");
	     	mv.visitMethodInsn(INVOKEINTERFACE,javaOrJakarta+"/servlet/ServletRequest", "hashCode", "()I");
	     	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processAsyncComplete", "(Ljava/lang/Object;Ljava/lang/String;I)V");

         }
    }

          
   @Override
   public void visitInsn(int opcode) {
       // Only ARETURN is acted on below; other returns and ATHROW pass through unchanged.
       if (((opcode >= Opcodes.IRETURN) && (opcode <= Opcodes.RETURN)) || opcode == Opcodes.ATHROW) {
    		 // Stack trace: [ac] DUP [ac, ac] IFNULL [ac] DUP [ac, ac] getRequest [ac, req]
    		 // hashCode [ac, int] LDC [ac, int, fqname] call [ac]. Both the null path and the
    		 // reporting path reach disp with the original reference still on top for ARETURN.
    		 if(opcode == Opcodes.ARETURN && AsyncAdapter.this.fqname.contains("startAsync()L"+javaOrJakarta+"/servlet/AsyncContext;")){
    			         // emits: if (ac != null) NDSys.processAsyncStart(ac.getRequest().hashCode(), fqname)
    				 Label disp = new Label();
    			         mv.visitInsn(DUP);
    			         mv.visitJumpInsn(IFNULL, disp);
    			         mv.visitInsn(DUP);
    			         mv.visitMethodInsn(INVOKEINTERFACE, javaOrJakarta+"/servlet/AsyncContext", "getRequest", "()L"+javaOrJakarta+"/servlet/ServletRequest;");
    			         mv.visitMethodInsn(INVOKEINTERFACE, javaOrJakarta+"/servlet/ServletRequest", "hashCode", "()I");
    			         mv.visitLdcInsn(AsyncAdapter.this.fqname);
    			         mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processAsyncStart", "(ILjava/lang/String;)V");
    			         mv.visitLabel(disp);
    			 }
         // The request comes from slot 1, the first parameter; the returned context stays beneath
         // the pushed values and is untouched.
         if (opcode == Opcodes.ARETURN && AsyncAdapter.this.fqname.contains("startAsync(L"+javaOrJakarta+"/servlet/ServletRequest;")) {

	         // emits NDSys.processAsyncStart(request.hashCode(), fqname) where the container has started it: a refused startAsync throws before
	         mv.visitVarInsn(ALOAD, 1); // request
	     	mv.visitMethodInsn(INVOKEINTERFACE,javaOrJakarta+"/servlet/ServletRequest", "hashCode", "()I");
	     	mv.visitLdcInsn(AsyncAdapter.this.fqname);
	         mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processAsyncStart", "(ILjava/lang/String;)V");

         }
      
        }
             // The original opcode is always forwarded after any inserted code.
             super.visitInsn(opcode);
        }
    
       @Override
       public void visitEnd() {
           // Forwards the end of the method straight to the delegate.
           mv.visitEnd();
       }

    /**
     * The GOTO skips the handler. The handler stores the throwable, reports it with the id from
     * NDHelper.getMethodId, and rethrows the same object. Writing to the delegate keeps this
     * ATHROW out of visitInsn.
     */
    private void addTryFinallyCode(MethodVisitor mv) {
    	
    	mv.visitJumpInsn(GOTO, lCatchBlockEnd);
	    mv.visitLabel(handler);	// Exception handler
	    
	    mv.visitVarInsn(ASTORE, throwableObj); //throwable object is stored
	    Label l10 = new Label();
	    mv.visitLabel(l10);
	    mv.visitLdcInsn(NDHelper.getMethodId(fqname));
	    mv.visitVarInsn(ALOAD, throwableObj);   
	   
	    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
	                    "resetTrxId", "(ILjava/lang/Throwable;)V");
	    mv.visitVarInsn(ALOAD, throwableObj); // the application's exception goes on
	    mv.visitInsn(ATHROW);
	    
	    mv.visitLabel(lCatchBlockEnd);
	    
	    Label l11 = new Label();
	    mv.visitLabel(l11);
	    // Reached only through the GOTO, so a default value of the right type is enough to verify.
	    addReturnStatementInFinally(mv);//Added the return statement inside the finally block
	}
    /**
     * Emits a zero of the matching width, null for references, or a plain RETURN for void and
     * other codes; RTYPE_INT_CHAR_BYTE_SHORT_BOOL gives ICONST_0 then IRETURN.
     */
    private void addReturnStatementInFinally(MethodVisitor mv) {
    	switch (methRetType) {
    	case RTYPE_DOUBLE:
    		mv.visitInsn(Opcodes.DCONST_0);
    	    mv.visitInsn(Opcodes.DRETURN);
      break;

    case RTYPE_FLOAT:
    	mv.visitInsn(Opcodes.FCONST_0);
	    mv.visitInsn(Opcodes.FRETURN);
      break;

    case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:
    	mv.visitInsn(Opcodes.ICONST_0);
	    mv.visitInsn(Opcodes.IRETURN);
      break;

    case RTYPE_LONG:
    	mv.visitInsn(Opcodes.LCONST_0);
	    mv.visitInsn(Opcodes.LRETURN);
      break;

    case RTYPE_OBJECT:
    	mv.visitInsn(Opcodes.ACONST_NULL);
	    mv.visitInsn(Opcodes.ARETURN);
      break;

    default:
    	mv.visitInsn(Opcodes.RETURN);
      break;
    }
	}
    
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {

        // Added after the original try-catch entries, which the JVM searches first; the null type
        // catches every throwable.
        super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
        addTryFinallyCode(mv);
  	  
        
    	 // Adds headroom for the injected calls and the extra local slots.
    	 super.visitMaxs(maxStack + 16, maxLocals + 4);
        
    }
  }
}
