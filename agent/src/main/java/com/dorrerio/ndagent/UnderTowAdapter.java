/*
 * Instruments selected Undertow classes during ASM rewriting, adding request-tracking calls to
 * NDSys, NDSysEx and related helpers. visit records the class name in dotted form and, for
 * HttpServerExchange, adds a public Object field named cavTransactionContext. visitMethod builds a
 * name-plus-descriptor string for each method and wraps only the matching ones in
 * UndertowMethodProcess. That visitor emits entry code in visitCode and exit code before each
 * return or throw in visitInsn, choosing what to emit by testing the same string. Request entry
 * points start a transaction, dispatch overloads pass their handler or Runnable to helpers, and
 * endExchange and AsyncContextImpl.complete close it.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class UnderTowAdapter extends ClassVisitor implements Opcodes {
	
	/**
	 * Dotted form, e.g. io.undertow.server.HttpServerExchange, used to build fqname; className
	 * keeps the slash form ASM supplies.
	 */
	private String class_name;
	private String className;
	private String mname = "";
	
	/**
	 * Set in UndertowMethodProcess.visitCode to the slot of its timestamp local; it lives on the
	 * outer adapter, so each wrapped method overwrites it before its own instructions are visited.
	 */
	private int startTime;
	private int startTimeInNano;
	
    /**
     * Return-type categories set by setReturnTypeMethod; a void return is stored as RTYPE_OBJECT +
     * 5, which is 5 and lies outside these values.
     */
    private static final int RTYPE_OBJECT = 0;
    private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
    private static final int RTYPE_LONG = 2;
    private static final int RTYPE_FLOAT = 3;
    private static final int RTYPE_DOUBLE = 4;
    /**
     * Header name read with HeaderMap.getFirst when a request enters.
     */
    private String headerName = NDHelper.headerName;
    private NDClassTypeConfig.NDAgentFlags ndAgentFlags;

    public UnderTowAdapter(int api,ClassVisitor cv) {
        super(api,cv);

    }
		
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Forwarded first, because ASM requires the class header before any visitField call such
        // as the one below.
        cv.visit(version, access, name, signature, superName, interfaces);
        class_name = name.replace('/', '.');
        className = name;
        
        //Add a field to hold the transaction context
        if(class_name.equalsIgnoreCase("io.undertow.server.HttpServerExchange")){
        	// fv is null when the next visitor drops the field, hence the check before visitEnd.
        	FieldVisitor fv = cv.visitField(ACC_PUBLIC, "cavTransactionContext", "Ljava/lang/Object;", null, null);
        	if (fv != null) fv.visitEnd();
        }
        
    }
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            // For endExchange this gives endExchange()Lio/undertow/server/HttpServerExchange;, and
            // fqname becomes
            // io.undertow.server.HttpServerExchange.endExchange()Lio/undertow/server/HttpServerExchange;.
            mname = name+desc;
            String fqname = class_name+'.'+mname;
    		//We are only processing some methods to avoid writing extra code 
	         if (fqname.contains("io.undertow.servlet.handlers.ServletHandler.handleRequest(Lio/undertow/server/HttpServerExchange;)V")  ||
	        	 fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Ljava/util/concurrent/Executor;Lio/undertow/server/HttpHandler;)Lio/undertow/server/HttpServerExchange;") ||
	        	 fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;") ||
	        	 fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Lio/undertow/server/HttpHandler;)Lio/undertow/server/HttpServerExchange;") ||
	        	 fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;") ||
	        	 fqname.contains("io.undertow.server.HttpServerExchange.endExchange()Lio/undertow/server/HttpServerExchange;") ||
	        	 fqname.contains("io.undertow.servlet.handlers.ServletRequestContext.getCurrentServlet()Lio/undertow/servlet/handlers/ServletChain;") ||
	        	 fqname.contains("io.undertow.server.Connectors.executeRootHandler(Lio/undertow/server/HttpHandler;Lio/undertow/server/HttpServerExchange;)V" )){
                    // Reached for the eight listed overloads; getCurrentServlet has no entry or
                    // exit branch below, so it receives only the timestamp and the larger maxs.
                    mv = new UndertowMethodProcess(fqname, name, access, desc, mv);
            }
	         
	         // AsyncContextImpl.complete is matched by a test of its own and wrapped the same way.
	         if(fqname.contains("io.undertow.servlet.spec.AsyncContextImpl.complete()V")){
                 mv = new UndertowMethodProcess(fqname, name, access, desc, mv);
	         }  
            // Any other method gets the next visitor's MethodVisitor unchanged.
            return mv;
    }
    @Override
    public void visitEnd() {
            cv.visitEnd();
    }
    
    /**
     * Emits through mv directly, bypassing this sorter's remapping; argument slots are never
     * remapped, and indices returned by newLocal are already in the new frame.
     */
    private class UndertowMethodProcess extends LocalVariablesSorter{
    	
    	//Label and throwable variable declaration
    	private final Label uTryBlockStart = new Label();
    	private final Label uTryBlockEnd = new Label();
    	private final Label uhandler = new Label();
    	private final Label uCatchBlockEnd = new Label();
    	private int throwableObj = newLocal(Type.LONG_TYPE);
    	String fqname;
    	
    	//method return type
    	private int methRetType = RTYPE_OBJECT;
    	   	
        public UndertowMethodProcess(String fqmname, String method_name,int access, String desc, MethodVisitor mv) {
                super(Opcodes.ASM7,access, desc, mv);
                this.fqname = fqmname;
                setReturnTypeMethod(desc);
        }
        
        /**
         * Reads the first character after ')'. For (Lio/undertow/server/HttpServerExchange;)V that
         * is V, giving RTYPE_OBJECT + 5 = 5; for ()J it is J, giving RTYPE_LONG = 2.
         */
        private void setReturnTypeMethod(String desc) {

        	methRetType = RTYPE_OBJECT;
        	try {
        		//To check return type
        		int rTypeStartIdx = desc.indexOf(')') + 1;
        		char firstChar = desc.charAt(rTypeStartIdx);
        		switch(firstChar) {
        		case 'L':
        		case '[':
        			methRetType = RTYPE_OBJECT;
        			break;
        		case 'I':
        		case 'Z':
        		case 'S':
        		case 'B':
        		case 'C':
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
        		case 'V':
        		default:
        			methRetType = RTYPE_OBJECT + 5; //offset for void return type
        		}
        	}
        	catch(Exception e) {
        		// Reached when charAt throws, e.g. for a descriptor ending in ')'; methRetType
        		// keeps RTYPE_OBJECT, and the trace prints only above log level 5.
        		if(NDHelper.logLevel > 5)
        			e.printStackTrace();
        	}
        }
        
        
        /**
         * Runs once per wrapped method, so everything emitted here precedes the method's original
         * first instruction.
         */
        public void visitCode(){
            super.visitCode();
            // Taken for every wrapped method, but only the handleRequest and executeRootHandler
            // branches load it.
            startTime = newLocal(Type.LONG_TYPE);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
            mv.visitVarInsn(LSTORE, startTime);
            Label startLabel = new Label();
            mv.visitLabel(startLabel);
            
            // One label pair serves both HttpHandler dispatch branches; each label is placed once
            // because no fqname contains both dispatch signatures.
            Label contextNotSetLabel = new Label();
            Label dispatchEndLabel = new Label();
            // Servlet request entry; slot 1 is the HttpServerExchange argument of this instance
            // method.
            if(fqname.contains("io.undertow.servlet.handlers.ServletHandler.handleRequest(Lio/undertow/server/HttpServerExchange;)V")) {
            		
            	//1st Param
                mv.visitVarInsn(ALOAD, 1);
                // This call consumes the exchange, so the stack is empty again before the init
                // arguments are pushed.
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContext", "(Ljava/lang/Object;)V");

                //2nd Param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getRequestHeaders", "()Lio/undertow/util/HeaderMap;");
                mv.visitLdcInsn(headerName);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/util/HeaderMap", "getFirst", "(Ljava/lang/String;)Ljava/lang/String;");


                //3rd param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getRequestURI", "()Ljava/lang/String;");

                //4th param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getQueryString", "()Ljava/lang/String;");

                //5th param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getRequestMethod", "()Lio/undertow/util/HttpString;");
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/util/HttpString", "toString", "()Ljava/lang/String;");

                //6th param
                mv.visitVarInsn(ALOAD, 1);
                //7th param
                mv.visitVarInsn(LLOAD, startTime);
                // The arguments are pushed in order: header value, URI, query string, method name,
                // exchange, start time. The long takes two slots, so the stack peaks at 7 entries,
                // within the 16 added in visitMaxs.
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForUnderTow", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;J)V");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");
            	
            }
            
        	// Same entry sequence as handleRequest. Slot 1 holds the exchange because
        	// executeRootHandler is static, which leaves slot 0 to the HttpHandler.
        	if(fqname.contains("io.undertow.server.Connectors.executeRootHandler(Lio/undertow/server/HttpHandler;Lio/undertow/server/HttpServerExchange;)V")) {
        		
            	//1st Param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "setTransactionContext", "(Ljava/lang/Object;)V");

                //2nd Param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getRequestHeaders", "()Lio/undertow/util/HeaderMap;");
                mv.visitLdcInsn(headerName);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/util/HeaderMap", "getFirst", "(Ljava/lang/String;)Ljava/lang/String;");


                //3rd param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getRequestURI", "()Ljava/lang/String;");

                //4th param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getQueryString", "()Ljava/lang/String;");

                //5th param
                mv.visitVarInsn(ALOAD, 1);
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/server/HttpServerExchange", "getRequestMethod", "()Lio/undertow/util/HttpString;");
                mv.visitMethodInsn(INVOKEVIRTUAL, "io/undertow/util/HttpString", "toString", "()Ljava/lang/String;");

                //6th param
                mv.visitVarInsn(ALOAD, 1);
                //7th param
                mv.visitVarInsn(LLOAD, startTime);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceMethodEntryForUnderTow", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;J)V");
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callInitMethod", "()V");
        	}
        		
            // startsWith, unlike contains, requires fqname to begin with this class and method.
            if (fqname.startsWith("io.undertow.servlet.spec.AsyncContextImpl.complete()V")) {
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "showContext", "()V");
            }
                        			
            if (fqname.startsWith("io.undertow.server.HttpServerExchange.endExchange()Lio/undertow/server/HttpServerExchange;")) {
        		//Setting req context in caller thread
        		mv.visitVarInsn(ALOAD, 0);
        		// Passes the exchange itself, slot 0 of this instance method, before endExchange's
        		// own code runs.
        		mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getAndSetTranxContext", "(Ljava/lang/Object;)V");
        	}
            
            // Slot 1 is the executor and slot 2 the handler. IFEQ jumps when
            // isCavTransactionContextSet returns false, so exactly one of
            // retranformHttpHandlerOrRunnable and transactionContextDisabled runs.
            if(fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Ljava/util/concurrent/Executor;Lio/undertow/server/HttpHandler;)Lio/undertow/server/HttpServerExchange;")) {
                   	mv.visitVarInsn(ALOAD, 0);
                   	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isCavTransactionContextSet", "(Ljava/lang/Object;)Z");
                   	mv.visitJumpInsn(IFEQ, contextNotSetLabel);
                   	mv.visitVarInsn(ALOAD, 2);
                   	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "retranformHttpHandlerOrRunnable", "(Ljava/lang/Object;)V");
                   	mv.visitJumpInsn(GOTO, dispatchEndLabel);
                   	mv.visitLabel(contextNotSetLabel);
                   	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "transactionContextDisabled", "()V");
                   	mv.visitLabel(dispatchEndLabel);
          	}
           
          	// Same test for the single-argument overload, whose handler is in slot 1.
          	if(fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Lio/undertow/server/HttpHandler;)Lio/undertow/server/HttpServerExchange;")) {
                   	mv.visitVarInsn(ALOAD, 0);
                   	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "isCavTransactionContextSet", "(Ljava/lang/Object;)Z");
                   	mv.visitJumpInsn(IFEQ, contextNotSetLabel);
                   	mv.visitVarInsn(ALOAD, 1);
                   	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "retranformHttpHandlerOrRunnable", "(Ljava/lang/Object;)V");
                   	mv.visitJumpInsn(GOTO, dispatchEndLabel);
                   	mv.visitLabel(contextNotSetLabel);
                   	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "transactionContextDisabled", "()V");
                   	mv.visitLabel(dispatchEndLabel);
          	}
                    			
          	// Needs an exact match; the Runnable is in slot 1 here and in slot 2 in the Executor
          	// overload below.
          	if(fqname.equals("io.undertow.server.HttpServerExchange.dispatch(Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;")) {
                	mv.visitVarInsn(ALOAD, 1);
           	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
          	}
           
          	if(fqname.equals("io.undertow.server.HttpServerExchange.dispatch(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;")) {
                   	mv.visitVarInsn(ALOAD, 2);
                   	mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPool", "(Ljava/lang/Runnable;)V");
          	}
        }
        
        /**
         * IRETURN through RETURN covers every return opcode and ATHROW covers explicit throws. The
         * injected static calls leave the stack as they found it, so the return value or thrown
         * object stays on top for the original opcode.
         */
        public void visitInsn(int opcode) {
            //To check return type
            if ((opcode >= IRETURN && opcode <= RETURN) || opcode == ATHROW) {            	
            	
                //To call End method
            	if(fqname.contains("io.undertow.servlet.handlers.ServletHandler.handleRequest(Lio/undertow/server/HttpServerExchange;)V")) {                	
              		// Service depth is handled before NDTransactionManager.reset, on every return
              		// or throw of handleRequest.
              		mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleServiceDepthForUderTow", "()V");
       				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDTransactionManager", "reset", "()V");
            	}
            	if(fqname.contains("io.undertow.server.Connectors.executeRootHandler(Lio/undertow/server/HttpHandler;Lio/undertow/server/HttpServerExchange;)V")) {                    	
              		mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleServiceDepthForUderTow", "()V");
       				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDTransactionManager", "reset", "()V");
            	}
            	
                // Async completion calls callExitMethod first, then resets the transaction id.
                if (fqname.startsWith("io.undertow.servlet.spec.AsyncContextImpl.complete()V")) {
     				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callExitMethod", "()V");
     				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxIdForUnderTow", "()V");
                }

                if (fqname.startsWith("io.undertow.server.HttpServerExchange.endExchange()Lio/undertow/server/HttpServerExchange;")) {
          	        //To reset service method depth when nd_play is used
          	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetServiceMethodDepthForPlay", "()V");
          	        mv.visitVarInsn(ALOAD, 0); // the exchange, also where endExchange throws
          	        //Dump Http Response
  					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseForUndertow", "(Ljava/lang/Object;)V");
              		// Runs after the response dump; resetTrxIdForUnderTow follows it.
              		mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "callExitMethod", "()V");
              		mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxIdForUnderTow", "()V");
              		
              		//In end of it we have to reset the context
              		mv.visitVarInsn(ALOAD, 0);
              		// Cleared last, after the response dump and the exit calls.
              		mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "resetTransactionContext", "(Ljava/lang/Object;)V");
                }
            }
            // The original return or throw comes after any injected calls.
            super.visitInsn(opcode);
		}

    	public void visitEnd() {
			mv.visitEnd();
			}

    	@Override
    	public void visitMaxs(int maxStack, int maxLocals) {
    		
    		if(fqname.contains("io.undertow.servlet.handlers.ServletHandler.handleRequest(Lio/undertow/server/HttpServerExchange;)V") ||
    			fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Ljava/util/concurrent/Executor;Lio/undertow/server/HttpHandler;)Lio/undertow/server/HttpServerExchange;") ||
    			fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;") ||
    			fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Lio/undertow/server/HttpHandler;)Lio/undertow/server/HttpServerExchange;") ||
    			fqname.contains("io.undertow.server.HttpServerExchange.dispatch(Ljava/lang/Runnable;)Lio/undertow/server/HttpServerExchange;") ||
    			fqname.contains("io.undertow.server.HttpServerExchange.endExchange()Lio/undertow/server/HttpServerExchange;") ||
    			fqname.contains("io.undertow.servlet.handlers.ServletRequestContext.getCurrentServlet()Lio/undertow/servlet/handlers/ServletChain;") ||
    			fqname.contains("io.undertow.server.Connectors.executeRootHandler(Lio/undertow/server/HttpHandler;Lio/undertow/server/HttpServerExchange;)V")   
    			){
    			
    		}
    		// Sixteen extra stack slots cover the 7-entry peak of the entry calls. The enlargement
    		// applies to every wrapped method whatever the test above, and the local count is
    		// passed to LocalVariablesSorter, which tracks the slots newLocal adds.
    		super.visitMaxs(maxStack+16, maxLocals+4);
    	}
    	
    }
}
