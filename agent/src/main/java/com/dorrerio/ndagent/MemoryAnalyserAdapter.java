/*
 * Rewrites every method of a class so that constructors report the object they have just built to
 * the heap profiler. visit records the class name in dotted and internal form, and visitMethod
 * wraps each downstream method visitor in a MemoryAnalyserProcessor tagged with the
 * class-qualified method name and descriptor. As a constructor body streams through, the processor
 * counts NEW instructions for its own class, which lets it tell a this(...) delegation apart from
 * building another instance. Just before each return of a non-delegating constructor it inserts a
 * static call that passes this. For java.lang.Object's constructor it calls objectInitSize
 * instead, and only if a first-pass heap profiler session was active when the class was rewritten.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.FieldVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class MemoryAnalyserAdapter extends ClassVisitor implements Opcodes 
{
  /**
   * Dotted form, used to build each method's fqname and pushed as the class-name argument of the
   * size callout.
   */
  private String class_name;
  /**
   * Internal slash form, because NEW and INVOKESPECIAL operands name classes that way and are
   * compared against it.
   */
  private String className;
  private String mname="";

	private int startTime;
	private int startTimeInNano;

	/**
	 * Return-type categories chosen by setReturnTypeMethod; void and unrecognised descriptors get
	 * the value 5, which none of these constants holds.
	 */
	private static final int RTYPE_OBJECT = 0;
	private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
	private static final int RTYPE_LONG = 2;
	private static final int RTYPE_FLOAT = 3;
	private static final int RTYPE_DOUBLE = 4;

	private String headerName = NDHelper.headerName;
	private String controllerClass ="MyController.class";
        
        private String log = "I am log from adapter";
	private String desp = "desp";
        private NDClassTypeConfig.NDAgentFlags ndAgentFlags;
        
	public MemoryAnalyserAdapter(int api, ClassVisitor cv) 
	{
		super(api, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
	{
		cv.visit(version, access, name, signature, superName, interfaces);
		class_name = name.replace('/', '.');
		className = name;
	}

	@Override
	public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) 
	{
		return super.visitField(access, name, descriptor, signature, value);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
	{
		// The downstream visitor is obtained first, so every instruction the processor injects is
		// written into the real method body.
		MethodVisitor mv = cv.visitMethod(access , name, desc, signature, exceptions);
		mname = name+desc;
                // For example, class a/b/C with method <init> and descriptor (I)V gives
                // "a.b.C.<init>(I)V"; the ".<init>" substring tests in visitInsn rely on this
                // shape to pick out constructors.
                String fqname = class_name + "." +mname;
		mv = new MemoryAnalyserProcessor(fqname, name, access ,desc, mv);
			
		return mv;
	}

	@Override
	public void visitEnd() 
	{
		cv.visitEnd();
	}

	/**
	 * One instance exists per method, so the NEW counter and the this(...) flag start fresh for
	 * every constructor. The LocalVariablesSorter base lets newLocal reserve slots above the
	 * method's own locals.
	 */
	private class MemoryAnalyserProcessor extends LocalVariablesSorter 
	{
		private final String BOOLEAN_ARR_T_DESC = Type.getType(boolean[].class).getDescriptor();
		private final String CHAR_ARR_T_DESC = Type.getType(char[].class).getDescriptor();
		private final String FLOAT_ARR_T_DESC = Type.getType(float[].class).getDescriptor();
		private final String DOUBLE_ARR_T_DESC = Type.getType(double[].class).getDescriptor();
		private final String BYTE_ARR_T_DESC = Type.getType(byte[].class).getDescriptor();
		private final String SHORT_ARR_T_DESC = Type.getType(short[].class).getDescriptor();
		private final String INT_ARR_T_DESC = Type.getType(int[].class).getDescriptor();
		private final String LONG_ARR_T_DESC = Type.getType(long[].class).getDescriptor();

		private final Label uTryBlockStart = new Label();
	  private final Label uTryBlockEnd = new Label();
	  private final Label uhandler = new Label();
	  private final Label uCatchBlockEnd = new Label();
		private int throwableObj = newLocal(Type.LONG_TYPE);
                String fqname;
		private int methRetType = RTYPE_OBJECT;
                
		public MemoryAnalyserProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) 
		{
			super(Opcodes.ASM7, access, desc, mv);
                        fqname = fqmname;
			setReturnTypeMethod(desc);
		}

		/**
		 * The character just after ')' starts the return type. For example, "(IJ)D" has ')' at
		 * index 3, so index 4 holds 'D' and the result is RTYPE_DOUBLE. Arrays and object types
		 * both count as RTYPE_OBJECT.
		 */
		private void setReturnTypeMethod(String desc)
		{
			methRetType = RTYPE_OBJECT;

			try{
				int rTypeStartIdx = desc.indexOf(')') + 1;
				char firstChar = desc.charAt(rTypeStartIdx);
				switch(firstChar){

				case '[':	methRetType = RTYPE_OBJECT; break;
				case 'L':	methRetType = RTYPE_OBJECT; break;
				case 'V':   methRetType = 5; break;
					
				case 'C':	//char
				case 'B':	//byte
				case 'S':	//short
				case 'Z':	//boolean
				case 'I':	//int					
					methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
					break;
				case 'J':	methRetType = RTYPE_LONG; break;
				case 'F':	methRetType = RTYPE_FLOAT; break;
				case 'D':	methRetType = RTYPE_DOUBLE;	break;
				default:	methRetType = 5;	//void or unknown type
				}
				
			}catch(Exception e)
			{
				// On failure methRetType keeps the RTYPE_OBJECT value set before the try, and the
				// stack trace is printed only when logLevel is above 5.
				if(NDHelper.logLevel > 5)
				e.printStackTrace();
			}
		}
		
		private final Label visitCodeTryBlockStart = new Label();
	  private final Label visitCodeTryBlockEnd = new Label();
	  private final Label visitCodehandler = new Label();
	  private final Label visitCodeCatchBlockEnd = new Label();
		private int visitCodethrowableObj = newLocal(Type.LONG_TYPE);
		
		 @Override
		  public void visitCode() 
		  {
        // super.visitCode runs first so the downstream visitor sees the start of code before the
        // labels. Labels emit no bytecode; they only mark the method's first offset.
        super.visitCode();
        
        // Mark the start of the try region
        mv.visitLabel(uTryBlockStart);        
        Label startLabel = new Label();
				mv.visitLabel(startLabel);
      }


      private void addTryFinallyCodeCalloutForVisitCode(MethodVisitor mv) 
      {
      	// End of the "try" block.
        mv.visitLabel(visitCodeTryBlockEnd);        
        
        mv.visitJumpInsn(GOTO, visitCodeCatchBlockEnd);        
        // Adding handler for exception.
        mv.visitLabel(visitCodehandler);
        Label skipLabel = new Label();
        mv.visitVarInsn(ASTORE, visitCodethrowableObj);        
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys",
      			"isEnableTrycatchMode", "()Z");
      	mv.visitJumpInsn(IFEQ, skipLabel);
        Label handlerLabel = new Label();
        mv.visitLabel(handlerLabel);        
    
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",
         "exitOnBackendCallExceptionCase", "()V");
        mv.visitVarInsn(ALOAD, visitCodethrowableObj);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",
        "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");        
    
        // Add "finally" block label.
        mv.visitLabel(skipLabel);
        mv.visitLabel(visitCodeCatchBlockEnd);
      }

     
    private final Label visitInsnTryBlockStart = new Label();
    private final Label visitInsnTryBlockEnd = new Label();
	  private final Label visitInsnhandler = new Label();
    private final Label visitInsnCatchBlockEnd = new Label();
    private int visitInsnthrowableObj = newLocal(Type.LONG_TYPE);
  	private int returnValue = newLocal(Type.INT_TYPE);
        // Optional method descriptor constants

      static final String OBJECT_VOID = "(Ljava/lang/Object;)V";
      static final String VOID = "()V";

      private void addTryFinallyCodeCalloutForVisitInsn(MethodVisitor mv) 
      {
        mv.visitLabel(visitInsnhandler);
        
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",
        								"exitOnBackendCallExceptionCase", "()V");

        mv.visitInsn(POP);

        addReturnStatementInFinally(mv);
        mv.visitLabel(visitInsnCatchBlockEnd);
      }
        
        
        /**
         * Pushes this and the class name, and the static call consumes both, so the stack is
         * unchanged for the return that follows.
         */
        public void visitObjectSize()
        {
          // Hand the constructed object to the heap profiler sampler
          mv.visitVarInsn(Opcodes.ALOAD,0);
          mv.visitLdcInsn(class_name); // the object counts in the constructor of the last profiled class that builds it
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/heapprofiler/NDHeapProfilerManager", "processObjAndGetSample", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
        }
        
        public void visitObjectInitForHeapProfiler()
        {
          // Net stack effect is zero: this is pushed and consumed by objectInitSize.
          mv.visitVarInsn(Opcodes.ALOAD,0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/heapprofiler/NDHeapProfilerManager", "objectInitSize", "(Ljava/lang/Object;)V", false);
        }
        
        public void visitObjectInitForMemoryLeak()
        {
          // Call API to set tag in object info 
          mv.visitVarInsn(Opcodes.ALOAD,0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/heapprofiler/NDObjectTagger", "setTag", "(Ljava/lang/Object;)V", false);
        }

      // a constructor that calls this(...) leaves the count to the constructor it calls
      private boolean callsThis;
      /**
       * NEW instructions for this same class whose <init> call has not yet been seen. NEW/<init>
       * pairs nest like brackets, so each <init> on this class closes the most recent open NEW.
       */
      private int pendingNew;

      @Override
      public void visitTypeInsn(int opcode, String type)
      {
        // Only NEW of exactly this class matters, because only a <init> call on this class could
        // be mistaken for a this(...) delegation.
        if (opcode == NEW && type.equals(className))
          pendingNew++;
        super.visitTypeInsn(opcode, type);
      }

      @Override
      public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf)
      {
        // If no NEW is open, the <init> call's receiver is this, so the constructor delegates. The
        // post-decrement compares the value before decrementing. Example: Foo(){ this(0); }
        // reaches INVOKESPECIAL Foo.<init>(I)V with pendingNew 0, so callsThis becomes true.
        // Node(int d){ child = new Node(d-1); } first raises pendingNew to 1, then compares 1 to 0
        // at the <init> call, leaving callsThis false.
        if (opcode == INVOKESPECIAL && name.equals("<init>") && owner.equals(className) && fqname.contains(".<init>"))
          callsThis |= pendingNew-- == 0;
        super.visitMethodInsn(opcode, owner, name, desc, itf);
      }

		  @Override
		  public void visitInsn(int opcode) 
		  {
        // Inject the callouts just before each return of a constructor
        if (opcode >= IRETURN && opcode <= RETURN) 
        {
          // The match is on the method's name at rewrite time, so this branch applies only while
          // java.lang.Object itself is being rewritten; since constructor chains end in Object's
          // constructor, the callout then sees objects of any class built through a constructor.
          if(fqname.contains("java.lang.Object.<init>"))
          {  
            switch(opcode)
            {
              case IRETURN:
              case LRETURN:
              case FRETURN:
              case DRETURN:
              case ARETURN:
              case RETURN:
                // The flag is read while the class is being rewritten, not when the constructor
                // runs, so the callout is either baked into the bytecode or left out.
                if(NDHeapProfilerManager.heapProfilerSessionPass1)
                  visitObjectInitForHeapProfiler();
                break;
            }
          }
          
          else if(fqname.contains(".<init>") && !callsThis)
          {
             switch(opcode)
             {
                case IRETURN:
                case LRETURN:
                case FRETURN:
                case DRETURN:
                case ARETURN:
                case RETURN:
                {
                  // At a return the super(...) or this(...) call has completed, so this is fully
                  // initialised and can be handed to a static method.
                  visitObjectSize();
                  break;
                }
             }
          }
        }
        
        // The original return is emitted after the injected call, so the callout runs before the
        // frame is left. Constructors are void, so only RETURN actually occurs here.
        mv.visitInsn(opcode);
      }
		  
		  @Override
		  public void visitEnd() 
		  {
        mv.visitEnd();    
      }
		       
      private void addTryFinallyCode(MethodVisitor mv) 
  	  {
        mv.visitJumpInsn(GOTO, uCatchBlockEnd);        

        // Adding handler for exception.
        mv.visitLabel(uhandler);               
        
        mv.visitVarInsn(ASTORE, throwableObj);        
        Label beforeResetLabel = new Label();
        mv.visitLabel(beforeResetLabel);
        mv.visitLdcInsn(NDHelper.getMethodId(fqname));
        mv.visitVarInsn(ALOAD, throwableObj);
  	    mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");        
    
        // Generate finally code
        mv.visitLabel(uCatchBlockEnd);        
    
        Label returnLabel = new Label();
        mv.visitLabel(returnLabel);    
        
        addReturnStatementInFinally(mv);
      }

  	private void addReturnStatementInFinally(MethodVisitor mv) 
  	{
      switch (methRetType) 
      {
        case RTYPE_OBJECT:
          mv.visitInsn(ACONST_NULL);
          mv.visitInsn(ARETURN);
          break;                

        //char, byte, short and boolean are returned as int too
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
          break;        
      }
    }

    /**
     * The injected callouts need at most two extra stack slots (this plus the class name); the
     * fixed 16 and 4 are headroom on top of the original maxima.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      super.visitMaxs(maxStack+16, maxLocals+4);
    }
	}
}
