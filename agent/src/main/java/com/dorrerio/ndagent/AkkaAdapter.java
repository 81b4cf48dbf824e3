/*
 * Instruments selected methods with ASM so that each one runs inside a catch-all handler, which
 * reports the caught throwable through NDSys.resetTrxId and then rethrows it. visit records the
 * class name, and visitMethod builds a key from the class, method name and descriptor. If
 * NDClassTypeConfig flags that key, visitMethod wraps the method visitor in MethodProcessor. For
 * akka's Receive.receive(TypedActorContext, Object) it also calls AkkaProcessor.actorInvocation on
 * entry and NDSys.resetTrxId() before each exit. MethodProcessor reads ndAgentFlags from the outer
 * instance, so each method must be fully visited before the next visitMethod call replaces them.
 */
package com.dorrerio.ndagent;

import static com.dorrerio.org.objectweb.asm.Opcodes.*;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class AkkaAdapter extends ClassVisitor  {
	/**
	 * Set in visit and prepended to every method key in visitMethod, so visit must run first.
	 */
	private String class_name;
	private String headerName = NDHelper.headerName;
	private String fqname = ""; // fully qualified method name: className.methodName(parameter list)
	private String methodName = ""; // short method name: methodName
	private int index = -1;
	int startTime;
	/**
	 * Flags for the method being visited now; each visitMethod call overwrites them, and
	 * MethodProcessor.visitCode reads them later.
	 */
	private NDClassTypeConfig.NDAgentFlags ndAgentFlags;
	
	private static final int RTYPE_OBJECT = 0;
	private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1; // chk that return type is
	// int, char, byte, short, bool
	private static final int RTYPE_LONG = 2;
	private static final int RTYPE_FLOAT = 3;
	private static final int RTYPE_DOUBLE = 4;
	
  public AkkaAdapter(int api, ClassVisitor cv) {
		super(api, cv);
	}

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
    // Internal names use slashes, so "a/b/C" becomes "a.b.C", the form the key lookups and
    // contains checks expect.
    class_name = name.replace('/', '.');
  }

  //here we go through all methods
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
  
    // Example key: "a.b.C.run(I)V", the dotted class, the name and the raw descriptor.
    fqname = class_name + "." + name + desc; 
    methodName = name;
    ndAgentFlags = NDClassTypeConfig.isMethodEntry(fqname);
    
    // Methods that are not flagged go unchanged to the next visitor.
    if(ndAgentFlags.isMethodInsideEntryPoint) {
    	mv = new MethodProcessor(fqname, name, access, desc, mv);
    }
    
    return mv;
  }

  @Override
  public void visitEnd() {
    cv.visitEnd();
  }


  /**
   * Wraps one method. visitCode opens the protected range and may inject the actor hook, visitInsn
   * adds a reset before exits, and visitMaxs closes the range with a handler and a fallback
   * return. As a LocalVariablesSorter it can claim a fresh slot for the caught throwable without
   * clashing with the method's own locals.
   */
  private class MethodProcessor extends LocalVariablesSorter {
    private final Label lTryBlockStart = new Label();
  	private final Label lTryBlockEnd = new Label();
  	private final Label lCatchBlockStart = new Label();
  	private final Label handler = new Label();
  	private final Label lCatchBlockEnd = new Label();
    /**
     * Allocated after the superclass constructor has set up slot remapping; the returned index is
     * already remapped, so it is written straight to the delegate.
     */
    private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
    private String fqname = "";
    /**
     * Derived from the descriptor so the trailing fallback return matches the method's return
     * type.
     */
    private int methRetType = RTYPE_OBJECT;
   
    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      super(Opcodes.ASM7, access, desc, mv);
      fqname = fqmname;
      
      setReturnTypeMethod(desc);
    }
    
    private void setReturnTypeMethod(String desc) {
    	
		methRetType = RTYPE_OBJECT;
		// If the character lookup throws, the exception is swallowed and the type stays
		// RTYPE_OBJECT as set above.
		try {
		    // For "(I)J" the ')' is at index 2, so index 3 holds 'J' and the type becomes
		    // RTYPE_LONG; for "()V" the 'V' hits the default, value 5, which later yields a plain
		    // RETURN.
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
		}
	}

	@Override
    public void visitCode() {
        super.visitCode();
        // The catch-all handler registered in visitMaxs covers everything from this label to the
        // handler, including the injected entry call.
        mv.visitLabel(lTryBlockStart);
        
         // Slots 1 and 2 are read as the context and the message, which assumes an instance method
         // with those as its first two parameters.
         if (ndAgentFlags.isAkkaEntry && fqname.contains("akka.actor.typed.javadsl.Receive.receive(Lakka/actor/typed/TypedActorContext;Ljava/lang/Object;)Lakka/actor/typed/Behavior;")) {

	         // emits AkkaProcessor.actorInvocation(ctx.asJava().getSelf().path().name(), ctx, message)
	         mv.visitVarInsn(Opcodes.ALOAD, 1); // push first arg (ctx)
	     	
	         // These calls go straight to the delegate, so this visitor's visitInsn never sees
	         // them; the chain leaves the actor's name String on the stack.
	         mv.visitMethodInsn(INVOKEINTERFACE, "akka/actor/typed/TypedActorContext", "asJava", "()Lakka/actor/typed/javadsl/ActorContext;");
	         mv.visitMethodInsn(INVOKEINTERFACE, "akka/actor/typed/javadsl/ActorContext", "getSelf", "()Lakka/actor/typed/ActorRef;");
	         mv.visitMethodInsn(INVOKEINTERFACE, "akka/actor/typed/ActorRef", "path", "()Lakka/actor/ActorPath;");
	         mv.visitMethodInsn(INVOKEINTERFACE, "akka/actor/ActorPath", "name", "()Ljava/lang/String;");
	         mv.visitVarInsn(Opcodes.ALOAD, 1); // push first arg (ctx)
	         mv.visitVarInsn(Opcodes.ALOAD, 2); // push second arg (message)
	         // Consumes the name, ctx and message and returns void, so the stack is empty again
	         // when the original body starts.
	         mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/akka/AkkaProcessor", "actorInvocation", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V");

         }
    }

          
   @Override
   public void visitInsn(int opcode) {
       // Reset the transaction id before every return or throw of Receive.receive
    	  if (((opcode >= Opcodes.IRETURN) && (opcode <= Opcodes.RETURN)) || opcode == Opcodes.ATHROW) {
    		  
    		  // IRETURN through RETURN spans all six typed return opcodes; the reset is a
    		  // no-argument call inserted ahead of the exit, so any return value stays in place on
    		  // the stack.
    		  if(!fqname.contains("akka.actor.typed.javadsl.BuiltReceive.receive(Ljava/lang/Object;Lscala/collection/immutable/List;)Lakka/actor/typed/Behavior;")
    				  && fqname.contains("akka.actor.typed.javadsl.Receive.receive(Lakka/actor/typed/TypedActorContext;Ljava/lang/Object;)Lakka/actor/typed/Behavior;")){
    			  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
	                    "resetTrxId", "()V");
    		  }
              }
             // The original opcode is always forwarded; the inserted call only goes before it.
             super.visitInsn(opcode);
        }
        
    /**
     * Emitted after the original body. The GOTO skips the handler, and the handler stores the
     * throwable, reports it with the id from NDHelper.getMethodId, and rethrows the same object.
     * Writing to the delegate keeps this ATHROW out of visitInsn's reset.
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
	    // Reached only through the GOTO above, so it just needs a return that verifies for the
	    // method's type.
	    addReturnStatementInFinally(mv);//Added the return statement inside the finally block
	}
    /**
     * Emits a zero of the matching width, null for references, or a plain RETURN for void and
     * other codes; RTYPE_LONG, for example, gives LCONST_0 then LRETURN.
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

    	 // The original try-catch entries were visited earlier, so they come first in the
    	 // exception table and win; the null type makes this entry catch every throwable, like a
    	 // finally.
    	 super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);
         addTryFinallyCode(mv);
  	  
         
    	  // Adds headroom on the stack and in the locals for the injected calls and the handler's
    	  // extra slot.
    	  super.visitMaxs(maxStack + 24, maxLocals + 6);
         
    }
  }
}
