/*
 * Instruments only the methods that have a business-transaction rule configured, reporting each
 * call to NDMethodDataBT.BtMethodInvoked. visitMethod builds the class-qualified name with
 * descriptor and looks up the rule; methods with a rule are wrapped in a MethodProcessor, and all
 * others pass through unchanged. On entry the processor reports one configured argument when
 * argument capture is enabled for the method; otherwise it reports the return value at each
 * return. In visitMaxs, after the original body, it appends a catch-all handler that reports the
 * Throwable together with the method name and rethrows it.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class MethodBusinessTrxAdapter extends ClassVisitor
{
	private String class_name;
  private String fqname = "";
  
	public MethodBusinessTrxAdapter(int api, ClassVisitor cv) 
	{
		super(api, cv);
	}

 
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) 
	{
		cv.visit(version, access, name, signature, superName, interfaces);
		class_name = name.replace('/', '.');
		
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
	{
		MethodVisitor mv = cv.visitMethod(access , name, desc, signature, exceptions);
		
    // For example, method get with descriptor (I)J in a/b/C gives "a.b.C.get(I)J", the key used
    // both for the rule lookup and as the name passed to every callout.
    fqname = class_name + "." + name + desc;
    NDMethodDataBT.NDMethodDataRuleBean currMethodRuleBean = NDClassTypeConfig.getMethodBusinessTrxEntry(fqname);
    // A null rule means the downstream visitor is returned directly and the method is copied
    // without changes.
    if (currMethodRuleBean != null)
    {
      mv = new MethodProcessor(fqname, name, access ,desc, mv, currMethodRuleBean);
    }
			
		return mv;
	}

 
	@Override
	public void visitEnd() 
	{
		cv.visitEnd();
	}

	private class MethodProcessor extends LocalVariablesSorter implements Opcodes
	{
		private final Label lTryBlockStart = new Label();
		private final Label handler = new Label();
		private final Label lCatchBlockEnd = new Label();
    private final NDMethodDataBT.NDMethodDataRuleBean ruleBean;
    /**
     * Allocated through LocalVariablesSorter when the processor is built, so the handler's caught
     * Throwable gets a slot that cannot collide with the method's own locals.
     */
    private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));

		private String methodDesc;
		private String fq_method_name;
    private boolean isCaptureMethodArgs = false;
    private boolean isMethodStatic = false;
    
		/**
		 * Codes: 0 object or array, 1 int, 2 long, 3 float, 4 double, 5 char, 6 byte, 7 short, 8
		 * boolean, 9 void. getMethodSignature and addReturnStatementInFinally switch on the same
		 * numbering.
		 */
		private int methRetType = 0;

		public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv, NDMethodDataBT.NDMethodDataRuleBean ruleBean)
		{
			super(Opcodes.ASM7, access, desc, mv);

      this.ruleBean = ruleBean;
      
      fq_method_name = fqmname;
			methodDesc = desc;
			setReturnTypeMethod(desc);
      
      if((Opcodes.ACC_STATIC & access) != 0) isMethodStatic = true;
		}

		/**
		 * Reads the character after ')'. For "(Ljava/lang/String;)Z", ')' is at index 19, so index
		 * 20 holds 'Z' and the code is 8.
		 */
		private void setReturnTypeMethod(String desc)
		{
			methRetType = 0;

			try
      {
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);
        switch (firstChar)
        {
          case '[':
            methRetType = 0;
            break;
          case 'L':
            methRetType = 0;
            break;
          case 'V':
            methRetType = 9;
            break;

          case 'C': //char
            methRetType = 5;
            break;
          case 'B': //byte
            methRetType = 6;
            break;
          case 'S': //short
            methRetType = 7;
            break;
          case 'Z': //boolean
            methRetType = 8;
            break;
          case 'I': //int
            methRetType = 1;
            break;
          case 'J':
            methRetType = 2;
            break;
          case 'F':
            methRetType = 3;
            break;
          case 'D':
            methRetType = 4;
            break;
          default:
            methRetType = 5; //unknown type
        }

      }catch(Exception e)
			{
				if(NDHelper.logLevel > 5)
				  e.printStackTrace();
			}
		}
		
		@Override
		public void visitCode() 
		{
			super.visitCode();
      mv.visitLabel(lTryBlockStart);

      // when argument capture is enabled, pass the configured argument at method entry
      NDMethodDataBT.NDMethodDataRuleBean ruleBean = NDMethodDataBT.checkIsMethodArgumentEnabled(fq_method_name);
      // Instance methods keep this in slot 0, so their first parameter sits one slot higher than
      // in a static method. Lowering the index lets one configured value address the same
      // parameter, e.g. 1 becomes slot 0 for a static method.
      if(isMethodStatic)
      {
        ruleBean.setArgumentIdx(ruleBean.getArgumentIdx() - 1);
      }
      
      isCaptureMethodArgs = ruleBean.getIsMethodArgumentEnabled() > 0;
      if(isCaptureMethodArgs)
      {
        // This call also emits the load of the chosen argument slot, so the stack ends up as the
        // argument value and then the method name, matching the (value, String) descriptor it
        // returns.
        String methodSignature = getMethodSignature(ruleBean.getArgumentType(), ruleBean);
          
        mv.visitLdcInsn(this.fq_method_name);

        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/bt/NDMethodDataBT", "BtMethodInvoked", methodSignature);
      }
		}

    public void visitInsn(int opcode)
    {
      // Return callouts are added only when argument capture is off, so a method reports either
      // its entry argument or its return value, never both.
      if(opcode>=IRETURN && opcode<=RETURN && !isCaptureMethodArgs)
      {
        Label beforeCaptureLabel = new Label();
        mv.visitLabel(beforeCaptureLabel);

          // duplicate the return value so it can be passed to the callout
          switch (this.methRetType)
          {
              // The copy is consumed by the callout and the original stays for the return. Long
              // (2) and double (4) fill two stack slots and need DUP2; void (9) has nothing to
              // copy. For "()J": DUP2, LDC name, then BtMethodInvoked(JLjava/lang/String;)V,
              // leaving the long for LRETURN.
              case 0:
                  mv.visitInsn(DUP);
                  break;
              case 2:
              case 4:
                  mv.visitInsn(DUP2);
                  break;

              case 9: //void
                  break;
              default:
                  mv.visitInsn(DUP);
          }

          mv.visitLdcInsn(fq_method_name);

          String methodSignature = getMethodSignature();
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/bt/NDMethodDataBT", "BtMethodInvoked", methodSignature);
      }
      super.visitInsn(opcode);
    }

    /**
     * Builds the descriptor of the BtMethodInvoked overload whose first parameter matches the
     * return type, with the method name as a String last; void uses only the String.
     */
    private String getMethodSignature()
		{
      String signature = "(";

			switch (this.methRetType)
      {
        case 0:
          signature += "Ljava/lang/Object;Ljava/lang/String;)V";
          break; 
        case 1:
          signature += "ILjava/lang/String;)V";
          break; 
        case 2:
          signature += "JLjava/lang/String;)V";
          break; 
        case 3:
          signature += "FLjava/lang/String;)V";
          break; 
        case 4:
          signature += "DLjava/lang/String;)V";
          break; 
        case 5:
          signature += "CLjava/lang/String;)V";
          break; 
        case 6:
          signature += "BLjava/lang/String;)V";
          break; 
        case 7:
          signature += "SLjava/lang/String;)V";
          break; 
        case 8:
          signature += "ZLjava/lang/String;)V";
          break; 
        case 9: //void
          signature += "Ljava/lang/String;)V";
          break; 
        default:
          break;
      }

			return signature;
		}

    /**
     * Unlike the no-argument form, this one also writes a typed load of the configured slot into
     * the method body. The slot index counts JVM slots, so any earlier long or double parameter
     * takes two.
     */
    private String getMethodSignature(byte type, NDMethodDataBT.NDMethodDataRuleBean ruleBean)
		{
			String signature = "(";

			switch (type)
      {
        case 0:
          mv.visitVarInsn(ALOAD, ruleBean.getArgumentIdx());
          signature += "Ljava/lang/Object;Ljava/lang/String;)V";
          break; 
        case 1:
          mv.visitVarInsn(ILOAD, ruleBean.getArgumentIdx());
          signature += "ILjava/lang/String;)V";
          break; 
        case 2:
          mv.visitVarInsn(LLOAD, ruleBean.getArgumentIdx());
          signature += "JLjava/lang/String;)V";
          break; 
        case 3:
          mv.visitVarInsn(FLOAD, ruleBean.getArgumentIdx());
          signature += "FLjava/lang/String;)V";
          break; 
        case 4:
          mv.visitVarInsn(DLOAD, ruleBean.getArgumentIdx());
          signature += "DLjava/lang/String;)V";
          break; 
        case 5:
          // char, byte, short and boolean are held in locals as ints, so ILOAD reads them, while
          // the descriptor keeps the exact type to select the matching overload.
          mv.visitVarInsn(ILOAD, ruleBean.getArgumentIdx());
          signature += "CLjava/lang/String;)V";
          break; 
        case 6:
          mv.visitVarInsn(ILOAD, ruleBean.getArgumentIdx());
          signature += "BLjava/lang/String;)V";
          break; 
        case 7:
          mv.visitVarInsn(ILOAD, ruleBean.getArgumentIdx());
          signature += "SLjava/lang/String;)V";
          break; 
        case 8:
          mv.visitVarInsn(ILOAD, ruleBean.getArgumentIdx());
          signature += "ZLjava/lang/String;)V";
          break; 
        default:
          break;
      }

			return signature;
		}



		@Override
		public void visitEnd() 
		{
      mv.visitEnd(); 
		}

		/**
		 * The GOTO skips the handler for any flow that reaches the end of the original body. The
		 * handler stores the Throwable, reports it with the method name, then reloads it and
		 * rethrows, so callers still receive the original exception.
		 */
		private void addTryFinallyCode(MethodVisitor mv) 
		{
      mv.visitJumpInsn(GOTO, lCatchBlockEnd);
      // Adding handler for exception.
      mv.visitLabel(handler);
      mv.visitVarInsn(ASTORE, throwableObj);
      
      Label beforeMethodLabel = new Label();
      mv.visitLabel(beforeMethodLabel);
      
      mv.visitLdcInsn(fq_method_name);
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/bt/NDMethodDataBT", "BtMethodInvoked", "(Ljava/lang/String;Ljava/lang/Throwable;)V");
      mv.visitVarInsn(Opcodes.ALOAD, throwableObj); // the application's exception goes on
      mv.visitInsn(ATHROW);
         
      // The GOTO needs an instruction to land on, so a default return of the method's own type
      // follows; for an int method that is ICONST_0, IRETURN.
      mv.visitLabel(lCatchBlockEnd);
      Label returnLabel = new Label();
      mv.visitLabel(returnLabel);

      addReturnStatementInFinally(mv);
		}

		private void addReturnStatementInFinally(MethodVisitor mv) 
		{
      switch (methRetType) 
      {
        case 0:
          mv.visitInsn(ACONST_NULL);
          mv.visitInsn(ARETURN);
          break;                

        //char, byte, short and boolean are returned as int too
        case 1:
        case 5:
        case 6:
        case 7:
        case 8:
          mv.visitInsn(ICONST_0);
          mv.visitInsn(IRETURN);
          break;

        case 2:
          mv.visitInsn(LCONST_0);
          mv.visitInsn(LRETURN);
          break;

        case 3:
          mv.visitInsn(FCONST_0);
          mv.visitInsn(FRETURN);
          break;

        case 4:
          mv.visitInsn(DCONST_0);
          mv.visitInsn(DRETURN);
          break;

        default:
          mv.visitInsn(RETURN);
          break;
      }
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals)
		{
			// Because this runs after the whole body has been visited, the range from
			// lTryBlockStart to handler covers every original instruction and the injected entry
			// and return callouts. A null type catches any Throwable.
			super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);

			addTryFinallyCode(mv);

			// The largest injected push is a DUP2 of a long or double plus the name string, three
			// slots within the added four. The extra local is for the caught Throwable.
			super.visitMaxs(maxStack + 4, maxLocals + 1);
		}

	}

}
