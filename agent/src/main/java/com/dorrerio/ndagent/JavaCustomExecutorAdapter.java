/*
 * Rewrites thread-pool code with ASM so that hooks in ThreadCallOutHandler and NDSysEx run around
 * task hand-off and task execution. As each class passes through, visit records its dotted name,
 * and visitMethod asks NDClassTypeConfig for the class's executor kind. For a matching method it
 * then wraps the delegate's method visitor: task bodies (run or call) get RunnableMethodProcessor,
 * the standard execute, submit and schedule overloads get ExecutorMethodProcessor, and configured
 * custom methods get CustomExecutorMethodProcessor. The wrappers read the outer mname and
 * fq_method_name fields while they rewrite code. Each method must therefore be fully visited
 * before the next visitMethod call overwrites those fields, as a ClassReader does.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class JavaCustomExecutorAdapter extends ClassVisitor {

  /**
   * Dotted form of the class's internal name, set by visit; for example, a/b/Pool becomes
   * a.b.Pool. It is used for the executor-kind lookup and as the prefix of fq_method_name.
   */
  private String class_name;
  /**
   * Class name, a dot and mname, e.g. a.b.Task.run()V; used as the key for the per-method config
   * lookups and tested with contains by RunnableMethodProcessor.
   */
  private String fq_method_name = "";
  /**
   * Method name followed by its descriptor, e.g. execute(Ljava/lang/Runnable;)V;
   * ExecutorMethodProcessor matches its prefixes to pick which hooks to emit.
   */
  private String mname = "";
  
  
  ////RTYPE = Return Type of Method
  private static final int RTYPE_OBJECT = 0;//// ClassName, array   Return 	areturn
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;//// ireturn -> Methods returning int, char, byte, short, boolean
  private static final int RTYPE_LONG = 2;////  Return    lreturn
  private static final int RTYPE_FLOAT = 3;////  Return    freturn
  private static final int RTYPE_DOUBLE = 4;////  Return    dreturn


  public JavaCustomExecutorAdapter(int api, ClassVisitor cv) {
    super(api, cv);
 
  }
  
  
  
   
   public void visit(int version, int access, String name, String signature, String superName,String[] interfaces) 
   {
       cv.visit(version, access, name, signature, superName, interfaces);
       class_name=name.replace('/', '.');
       
    }
  
  
   public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
   {
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            // Overwritten for every method, including constructors and methods that are not
            // wrapped; the processors created below read these fields later, while their own
            // method's code is visited.
            mname =  name+desc;
            fq_method_name = class_name+"."+mname;
            
            // Kinds 1, 2 and 3 each select one processor; any other value leaves every method of
            // the class unwrapped, returning the delegate's visitor as is.
            int type = NDClassTypeConfig.getExecutorType(class_name);
            
            if(type == 1)
            {
                // call() is matched by prefix, so any return type qualifies. The bridge test keeps
                // a compiler-generated generic bridge, which only delegates to the typed call,
                // from being instrumented too; otherwise the hooks would run twice per task.
                if(mname.equals("run()V") ||  (mname.startsWith("call()") && (access & Opcodes.ACC_BRIDGE) == 0)) // the task's own run or call, not its bridge
                    mv = new RunnableMethodProcessor(fq_method_name, name, access, desc, mv);
            }
            
            else if(type == 2)
            {
                // Each overload is matched by exact name and descriptor, so other executor methods
                // such as invokeAll are left alone. Every accepted method takes its task as the
                // first argument, which sits in local slot 1 of an instance method.
                if(mname.startsWith("execute(Ljava/lang/Runnable;)V")  || mname.startsWith("submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;") || mname.startsWith("submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;")|| mname.startsWith("schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;") || ((mname.startsWith("schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"))&& !mname.startsWith("<init>")))
                    mv = new ExecutorMethodProcessor(fq_method_name, name, access, desc, mv);
            }
            
            else if(type == 3)//add for custom classes
            {
                // Custom classes defer to per-method configuration keyed by the fully qualified
                // name; the wrapper then reads the task's slot from NDEntryPointsProcessor.
                if(NDClassTypeConfig.isMethodExecutorType(fq_method_name))
                    mv = new CustomExecutorMethodProcessor(fq_method_name, name, access, desc, mv);
            }
  	    return mv;
  }
  
  
  
  

   public void visitEnd() 
   {
        cv.visitEnd();
   }
   
    /**
     * Wraps an executor entry method in three steps. On entry, the task argument is replaced by
     * what the save hook returns and an entry hook receives it. Before every return and throw, an
     * exit hook receives it. An added catch-all handler can call the exit hook again before
     * rethrowing.
     */
    private class ExecutorMethodProcessor extends TryCatchLocalAdapter implements Opcodes {
    private final Label pTryBlockStart = new Label();
    private final Label pTryBlockEnd = new Label();
    private final Label pCatchBlockEnd = new Label();
    private final Label phandler = new Label();
    /**
     * Local slot for the caught Throwable, allocated when the object is built; addTryFinallyCode
     * stores and reloads it through mv by this number.
     */
    private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
    
    /**
     * Return kind derived from the descriptor; chooses which default return
     * addReturnStatementInFinally emits.
     */
    private int methRetType = RTYPE_OBJECT;

    public ExecutorMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      super(Opcodes.ASM7, access, desc, mv);
      // Must follow the super call. Field initializers, including methRetType = RTYPE_OBJECT, run
      // between super and this line, so a value set any earlier would be reset.
      setReturnTypeMethod(desc);
    }
    
    /**
     * Start of method processing. This is the method entry point.
     */
    public void visitCode() {
      super.visitCode();
      // Opens the range covered by the handler registered in visitMaxs, so the hook calls emitted
      // below fall inside it as well.
      mv.visitLabel(pTryBlockStart);
      super.addTryBlockOnMethodEntry(mv);
      
      if(mname.startsWith("execute(Ljava/lang/Runnable;)V") || mname.startsWith("submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;") || mname.startsWith("submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;") || mname.startsWith("schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")) 
      {
          // Storing the hook's result back into slot 1 means the original body, and every later
          // load of slot 1 by the exit hooks, use the returned Runnable rather than the caller's.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor","(Ljava/lang/Runnable;)Ljava/lang/Runnable;");
          mv.visitVarInsn(ASTORE,1);
          
          mv.visitVarInsn(ALOAD, 1);
          mv.visitTypeInsn(CHECKCAST, "java/lang/Object");
          // The entry hook sees the replaced task, the same object the exit hooks later load from
          // slot 1, provided the body never reassigns that slot.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall", "(Ljava/lang/Object;)V");
          
      }    
      else if(mname.startsWith("submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;") || mname.startsWith("schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"))
      {
          // Same sequence for the Callable overloads; they are split from the Runnable ones
          // because the save hook is called with a Callable-typed descriptor.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor","(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Callable;");
          mv.visitVarInsn(ASTORE,1);
          
         
          mv.visitVarInsn(ALOAD, 1);
          mv.visitTypeInsn(CHECKCAST, "java/lang/Object");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "entryOnThreadCall", "(Ljava/lang/Object;)V");
      }
       super.addCatchBlockOnMethodEntry(mv);
    }
    
      public void visitInsn(int opcode) {
          
        // IRETURN through RETURN spans all six return opcodes, so the exit hook runs before each
        // normal exit and before each athrow in the original body.
        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW)
        {
          if(mname.startsWith("execute(Ljava/lang/Runnable;)V") || mname.startsWith("submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;") || mname.startsWith("submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;") || mname.startsWith("schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")) 
          {
              mv.visitVarInsn(ALOAD, 1);
              mv.visitTypeInsn(CHECKCAST, "java/lang/Object");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "exitOnThreadCall", "(Ljava/lang/Object;)V");
          }  
          
          else if(mname.startsWith("submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;") || mname.startsWith("schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"))
          {
              mv.visitVarInsn(ALOAD, 1);
              mv.visitTypeInsn(CHECKCAST, "java/lang/Object");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "exitOnThreadCall", "(Ljava/lang/Object;)V");
          }
            
        }
        
        // Emitted straight to mv. The rethrow in addTryFinallyCode also goes to mv and never
        // passes through this method. An explicit throw in the body therefore reaches the exit
        // hook before the throw and, when isEnableTrycatchMode is true, again in the handler.
        mv.visitInsn(opcode);
        
	}
  
     /**
      * Runs from visitMaxs, after the original body. It emits pTryBlockEnd and a jump over the
      * handler, then the handler itself, then a default return at pCatchBlockEnd that is reached
      * only through that jump.
      */
     private void addTryFinallyCode(MethodVisitor mv) {
   
     mv.visitLabel(pTryBlockEnd);
     mv.visitJumpInsn(Opcodes.GOTO, pCatchBlockEnd);
     
     mv.visitLabel(phandler);
     Label handlerEnd = new Label();
     mv.visitVarInsn(ASTORE, throwableObj);
     mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
     // IFEQ branches when isEnableTrycatchMode returns false (0). That skips the exit hook, but
     // the throwable is still rethrown, so the exception always propagates.
     mv.visitJumpInsn(IFEQ, handlerEnd);

      if(mname.startsWith("execute(Ljava/lang/Runnable;)V") || mname.startsWith("submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;") || mname.startsWith("submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;") || mname.startsWith("schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;")) 
      { 
          mv.visitVarInsn(ALOAD, 1);
          mv.visitTypeInsn(CHECKCAST, "java/lang/Object");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "exitOnThreadCall", "(Ljava/lang/Object;)V");

      }
      else if(mname.startsWith("submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;") || mname.startsWith("schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"))
      {
          mv.visitVarInsn(ALOAD, 1);
          mv.visitTypeInsn(CHECKCAST, "java/lang/Object");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "exitOnThreadCall", "(Ljava/lang/Object;)V");
      }
      mv.visitLabel(handlerEnd);
      mv.visitVarInsn(ALOAD, throwableObj);
      // Rethrows the very object that was caught, so callers see the original exception type and
      // stack.
      mv.visitInsn(ATHROW);

    mv.visitLabel(pCatchBlockEnd);
 
    // Gives the jump target a return whose opcode and default value (null, 0, 0L, 0f, 0d, or none
    // for void) fit the method's descriptor.
    addReturnStatementInFinally(mv);
 
	 }
   
       /**
        * Reads the first character after ')' in the descriptor. For
        * (Ljava/lang/Runnable;)Ljava/util/concurrent/Future;, ')' is at index 21, so index 22
        * holds 'L' and the kind is RTYPE_OBJECT. ()V gives 'V', which falls to default and yields
        * 5. If charAt throws, the exception is swallowed and RTYPE_OBJECT stays.
        */
       private void setReturnTypeMethod(String desc) {// RTYPE = Return Type of Method
     methRetType = RTYPE_OBJECT;//// Intial value
    try {
      int rTypeStartIdx = desc.indexOf(')')+1;//// +1  to skip the closing bracket of descriptor
      char firstChar = desc.charAt(rTypeStartIdx);
      switch (firstChar) {
        case 'I':////ireturn -> Methods returning int
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;
             
        case 'C':////ireturn -> Methods returning char
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;
              
        case 'S':////ireturn -> Methods returning short
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;      
             
        case 'B'://ireturn -> Methods returning byte
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;        
             
        case 'Z'://ireturn -> Methods returning boolean
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;
              
        case 'J'://Return    lreturn
             methRetType = RTYPE_LONG;
             break;  
             
        case 'F': //Return    freturn
             methRetType = RTYPE_FLOAT;
             break;   
             
        case 'D': //Return    dreturn
             methRetType = RTYPE_DOUBLE;
             break;   
             
        case 'L': //ClassName, array	Return 	areturn 
             methRetType = RTYPE_OBJECT;
             break;  
             
        case '[': //ClassName, array	Return 	areturn
             methRetType = RTYPE_OBJECT;
             break;  
             
        default:////Return    void	Return	return
             methRetType = 5;////void
             break;
      }
    } catch (Exception e) {
    }
  }
    
    ////based on return type of method, add corresponding return insns
  
  private void addReturnStatementInFinally(MethodVisitor mv) {
    
    // The constant pushed has the operand type its return opcode expects; the void case pushes
    // nothing.
    switch (methRetType) {
      case RTYPE_OBJECT:////0
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitInsn(Opcodes.ARETURN);
        break;
      case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:////1
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitInsn(Opcodes.IRETURN);
        break;
      case RTYPE_LONG://2
        mv.visitInsn(Opcodes.LCONST_0);
        mv.visitInsn(Opcodes.LRETURN);
        break;
      case RTYPE_FLOAT://3
        mv.visitInsn(Opcodes.FCONST_0);
        mv.visitInsn(Opcodes.FRETURN);
        break;
      case RTYPE_DOUBLE://4
        mv.visitInsn(Opcodes.DCONST_0);
        mv.visitInsn(Opcodes.DRETURN);
        break;
      default://5--default for void methods
        mv.visitInsn(RETURN);
    }
  }
   
    /**
     *
     * @param maxStack - increased by 4 for the added instructions
     * @param maxLocals - increased by 1 for the added try/catch local
     */
    public void visitMaxs(int maxStack, int maxLocals) {
       
        if(mname.startsWith("execute(Ljava/lang/Runnable;)V") || mname.startsWith("submit(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;") || mname.startsWith("submit(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;") || mname.startsWith("schedule(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleAtFixedRate(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("scheduleWithFixedDelay(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") || mname.startsWith("submit(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;") || (mname.startsWith("schedule(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;") && !mname.startsWith("<init>"))) 
        {
            // Registered after the body has been visited, so this entry follows the method's own
            // try/catch entries in the exception table, and those handlers still match first. The
            // range ends at phandler, covering the body, the inserted hooks and the jump.
            super.visitTryCatchBlock(pTryBlockStart, phandler, phandler, "java/lang/Throwable");
            addTryFinallyCode(mv);    
        }
      // Pads the stack by 4 and the locals by 1 for the inserted code, whether or not the
      // condition above matched.
      super.visitMaxs(maxStack + 4 , maxLocals + 1);
    }
    
  }
    
    
     /**
      * Wraps a task's own run or call. One hook receives this on entry, and a reset hook receives
      * this before every return and throw. The same catch-all handler and default-return layout as
      * ExecutorMethodProcessor is used.
      */
     private class RunnableMethodProcessor extends TryCatchLocalAdapter {

    private final Label pTryBlockStart = new Label();
    private final Label pTryBlockEnd = new Label();
    private final Label pCatchBlockEnd = new Label();
    private final Label phandler = new Label();
    private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
    
    private int methRetType = RTYPE_OBJECT;

    public RunnableMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      super(Opcodes.ASM7, access, desc, mv);
      setReturnTypeMethod(desc);
    }
    
    /**
     * Start of method processing. This is the method entry point.
     */
    public void visitCode() {
      super.visitCode();
      mv.visitLabel(pTryBlockStart);
      super.addTryBlockOnMethodEntry(mv);
      
      // Picks the Runnable or Callable descriptor for the hook according to which method name the
      // fully qualified name holds.
      if(fq_method_name.contains("run()V"))
      {
          // Slot 0 is this, the task object itself; unlike the executor case, no argument is
          // replaced.
          mv.visitVarInsn(Opcodes.ALOAD, 0);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForThreadPool","(Ljava/lang/Runnable;)V");
      }    
      else if(fq_method_name.contains("call()"))
      {
           mv.visitVarInsn(Opcodes.ALOAD, 0);
           mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "setChildThreadLocalsForThreadPool","(Ljava/util/concurrent/Callable;)V");
      }
      super.addCatchBlockOnMethodEntry(mv);
    }
    
     public void visitInsn(int opcode) {
          
        // Covers all six return opcodes plus athrow, so the reset hook runs on each exit path the
        // body itself contains.
        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW)
        {
          if(fq_method_name.contains("run()V"))
          {
              mv.visitVarInsn(Opcodes.ALOAD, 0);
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkResetTrxidForThreadPoolExecutor", "(Ljava/lang/Runnable;)V");
          } 
          else if(fq_method_name.contains("call()"))
          {  
              mv.visitVarInsn(Opcodes.ALOAD, 0);
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkResetTrxidForThreadPoolExecutor", "(Ljava/util/concurrent/Callable;)V"); 
          }
        }
        
        // Unlike ExecutorMethodProcessor, the original instruction goes through super, so it
        // passes the superclass adapter's own handling.
        super.visitInsn(opcode);
        
	}
  
  
  public void visitMaxs(int maxStack, int maxLocals) {
       
        if(fq_method_name.contains("run()V") || ( fq_method_name.contains("call()") && !fq_method_name.startsWith("<init>"))) 
        {
            // Added last, so the task's own handlers keep priority in the exception table; the
            // range spans from method entry to the handler label.
            super.visitTryCatchBlock(pTryBlockStart, phandler, phandler, "java/lang/Throwable");
            addTryFinallyCode(mv);    
        }
      super.visitMaxs(maxStack + 4 , maxLocals + 1);
    }
  
  
     private void addTryFinallyCode(MethodVisitor mv) {
   
     mv.visitLabel(pTryBlockEnd);
     mv.visitJumpInsn(Opcodes.GOTO, pCatchBlockEnd);
     
     mv.visitLabel(phandler);
     Label handlerEnd = new Label();
     mv.visitVarInsn(Opcodes.ASTORE, throwableObj);
     mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
     // When the mode flag is false, the reset hook is skipped but the throwable is still rethrown.
     mv.visitJumpInsn(Opcodes.IFEQ, handlerEnd);

      if(fq_method_name.contains("run()V"))
      {   
          mv.visitVarInsn(Opcodes.ALOAD, 0);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkResetTrxidForThreadPoolExecutor", "(Ljava/lang/Runnable;)V");
      } 
      else if(fq_method_name.contains("call()"))
      {  
          mv.visitVarInsn(Opcodes.ALOAD, 0);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "checkResetTrxidForThreadPoolExecutor", "(Ljava/util/concurrent/Callable;)V"); 
      }
   
 
    mv.visitLabel(handlerEnd);
    mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
    mv.visitInsn(Opcodes.ATHROW);

    mv.visitLabel(pCatchBlockEnd);
 
    // Emits null, 0 or no value according to call's or run's descriptor, so the jump target ends
    // with a type-correct return.
    addReturnStatementInFinally(mv);
 
	 }
  
  
  
           /**
            * Same parsing as in ExecutorMethodProcessor, applied to the descriptor alone: for
            * ()Ljava/lang/Object;, ')' is at index 1, index 2 holds 'L' and the kind is
            * RTYPE_OBJECT; ()V gives 'V' and 5.
            */
           private void setReturnTypeMethod(String desc) {// RTYPE = Return Type of Method
     methRetType = RTYPE_OBJECT;//// Intial value
    try {
      int rTypeStartIdx = desc.indexOf(')')+1;//// +1  to skip the closing bracket of descriptor
      char firstChar = desc.charAt(rTypeStartIdx);
      switch (firstChar) {
        case 'I':////ireturn -> Methods returning int
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;
             
        case 'C':////ireturn -> Methods returning char
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;
              
        case 'S':////ireturn -> Methods returning short
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;      
             
        case 'B'://ireturn -> Methods returning byte
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;        
             
        case 'Z'://ireturn -> Methods returning boolean
             methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
             break;
              
        case 'J'://Return    lreturn
             methRetType = RTYPE_LONG;
             break;  
             
        case 'F': //Return    freturn
             methRetType = RTYPE_FLOAT;
             break;   
             
        case 'D': //Return    dreturn
             methRetType = RTYPE_DOUBLE;
             break;   
             
        case 'L': //ClassName, array	Return 	areturn 
             methRetType = RTYPE_OBJECT;
             break;  
             
        case '[': //ClassName, array	Return 	areturn
             methRetType = RTYPE_OBJECT;
             break;  
             
        default:////Return    void	Return	return
             methRetType = 5;////void
             break;
      }
    } catch (Exception e) {
    }
  }
    
    ////based on return type of method, add corresponding return insns
  
  private void addReturnStatementInFinally(MethodVisitor mv) {
    
    switch (methRetType) {
      case RTYPE_OBJECT:////0
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitInsn(Opcodes.ARETURN);
        break;
      case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:////1
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitInsn(Opcodes.IRETURN);
        break;
      case RTYPE_LONG://2
        mv.visitInsn(Opcodes.LCONST_0);
        mv.visitInsn(Opcodes.LRETURN);
        break;
      case RTYPE_FLOAT://3
        mv.visitInsn(Opcodes.FCONST_0);
        mv.visitInsn(Opcodes.FRETURN);
        break;
      case RTYPE_DOUBLE://4
        mv.visitInsn(Opcodes.DCONST_0);
        mv.visitInsn(Opcodes.DRETURN);
        break;
      default://5--default for void methods
        mv.visitInsn(Opcodes.RETURN);
    }
  }
   
  
    }
    
    
       /**
        * Only replaces the configured Runnable argument at method entry; it adds no entry or exit
        * hooks and no handler.
        */
       private class CustomExecutorMethodProcessor extends LocalVariablesSorter{
      
      public CustomExecutorMethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
          
      super(Opcodes.ASM7, access, desc, mv);
    }

     public void visitCode() {
      super.visitCode();
      // The value is used directly as a local slot, not a parameter position. For an instance
      // method with descriptor (JLjava/lang/Runnable;)V, the Runnable is in slot 3, after this in
      // 0 and the long in 1 and 2. Only positive values trigger the wrap.
      int runnableFieldIdx = NDEntryPointsProcessor.getRunnableIndex(fq_method_name); //get Runnable argument index, if >0, wrap it to save the parent thread locals
      if(runnableFieldIdx>0)
      {
           mv.visitVarInsn(Opcodes.ALOAD, runnableFieldIdx);
           mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/ThreadCallOutHandler", "saveParentThreadLocalsForThreadPoolWrapperExecutor", "(Ljava/lang/Runnable;)Ljava/lang/Runnable;");
           // Storing back into the same slot means the rest of the body sees only the Runnable the
           // hook returned.
           mv.visitVarInsn(Opcodes.ASTORE,runnableFieldIdx);
      }
    }   
    
      public void visitInsn(int opcode) {
            
        super.visitInsn(opcode);
    }
     
    
      public void visitMaxs(int maxStack, int maxLocals) 
      {
        // Adds the same stack and local padding as the other two processors.
        super.visitMaxs(maxStack + 4 , maxLocals+1 );
    }
    }
}
