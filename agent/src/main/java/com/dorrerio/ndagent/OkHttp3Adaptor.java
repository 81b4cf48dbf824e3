/*
 * Rewrites classes so that methods with the signatures onResponse(Call, Response) or
 * onFailure(Call, IOException) report to NDSysEx. visit records the dotted class name, visitMethod
 * builds a name-plus-descriptor string for each method, and only matching methods are wrapped in
 * MethodProcessor. MethodProcessor emits timing and entry code at the start of the method and
 * reporting code before each return. In visitMaxs it registers a Throwable handler over the body
 * and appends the handler's reporting and rethrow. The processor reads fqname from the outer
 * instance, so it depends on visitMethod having set fqname for the method being processed.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class OkHttp3Adaptor extends ClassVisitor implements Opcodes
{
  /**
   * Internal name from visit with '/' replaced by '.', so a/b/C becomes a.b.C, and it is used as
   * the prefix of every fqname.
   */
  private String class_name;
  /**
   * Overwritten on every visitMethod call, including for methods that are not instrumented.
   */
  private String fqname = ""; /**< holds fqname of method */
  private String methodName = "";
  /**
   * Slot numbers that MethodProcessor.visitCode allocates for the millisecond and nanosecond start
   * times; they live on the outer instance and are reassigned for each instrumented method.
   */
  private int startTime;
  private int startTimeInNano;
  /**
	  * Return types constants for method
	*/
  private final static int RTYPE_OBJECT = 0;
  /**
   * boolean, byte, char, short and int share one category because all of them return with IRETURN.
   */
  private final static int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private final static int RTYPE_LONG = 2 ;
  private final static int RTYPE_FLOAT = 3 ;
  private final static int RTYPE_DOUBLE = 4 ;

  public OkHttp3Adaptor(int api, ClassVisitor cv)
  {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    // The header is forwarded to the delegate before any method is visited, and class_name is
    // captured here for the visitMethod calls that follow.
    cv.visit(version, access, name, signature, superName, interfaces);
    class_name = name.replace('/', '.');
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // The delegate is obtained first so that a non-matching method passes through untouched, and a
    // matching one gets MethodProcessor placed in front of it.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    fqname = class_name + "." + name + desc;
    methodName = name;

    // contains matches on method name plus exact descriptor in any class, so
    // com.x.Cb.onResponse(Lokhttp3/Call;Lokhttp3/Response;)V matches.
    if(fqname.contains("onResponse(Lokhttp3/Call;Lokhttp3/Response;)V") || 
       fqname.contains("onFailure(Lokhttp3/Call;Ljava/io/IOException;)V"))
    {
      methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
    }
    return methodVisitor;
  }
  
  @Override
  public void visitEnd()
    {
      cv.visitEnd();
    }
  
  /**
   * Extends LocalVariablesSorter so that slots obtained from newLocal are remapped and do not
   * collide with the method's own locals.
   */
  private class MethodProcessor extends LocalVariablesSorter
  {
    private final Label kTryBlockStart = new Label();
    private final Label kTryBlockEnd = new Label();
    private final Label lCatchBlockStart = new Label();
    private final Label khandler = new Label();
    private final Label kCatchBlockEnd = new Label();
    private final Label kFinallyBlockEnd = new Label();

    private int throwableObj;
    private int trxID;
    private int methRetType = RTYPE_OBJECT;

    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
      // The super constructor fixes the argument slots from access and desc, and newLocal can only
      // hand out fresh slots after that.
      super(Opcodes.ASM7, access, desc, mv);
      this.throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
      this.trxID = newLocal(Type.getType("Ljava/lang/String;"));
      setReturnTypeMethod(desc); 
    }

     // set the return type method
    private void setReturnTypeMethod(String desc)
    {
      //default is set to reference type (object, array)
      methRetType = RTYPE_OBJECT;
      // A null descriptor, or one ending right at ')', throws here and leaves the object category
      // in place; the stack trace is printed only above log level 5.
      try
      {
        // get index of return type
        int rTypeStartIdx = desc.indexOf(')') + 1;
        // The return type begins just after ')'; for (Lokhttp3/Call;Lokhttp3/Response;)V that
        // character is 'V', which falls to the default.
        char firstChar = desc.charAt(rTypeStartIdx);
        switch (firstChar) {
          case 'L':
            methRetType = RTYPE_OBJECT;
            break;
          case '[':
            methRetType = RTYPE_OBJECT;
            break;
          case 'I':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'C':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'B':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'S':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'Z':
            methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;
          case 'J':
            methRetType = RTYPE_LONG;
            break;
          case 'D':
            methRetType = RTYPE_DOUBLE;
            break;
          case 'F':
            methRetType = RTYPE_FLOAT;
            break;
          default:
            // void and anything else end with a plain return
            methRetType = 5;
            break;

        }
      } catch (Exception e)
      {
          if (NDHelper.logLevel > 5)
          {
            e.printStackTrace();
     
          }
        
      }
    }

    public void visitCode()
    {
      super.visitCode();

      // The try label comes first, so the handler range also covers the injected timing and entry
      // calls, not just the original body.
      mv.visitLabel(kTryBlockStart); //Constructing try block

      Label labelBeforeTime = new Label();
      mv.visitLabel(labelBeforeTime);

      // Each long takes two slots from newLocal, which are placed after the locals allocated in
      // the constructor.
      startTime = newLocal(Type.LONG_TYPE);
      Label labelAfterTime = new Label();
      mv.visitLabel(labelAfterTime);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
      mv.visitVarInsn(LSTORE, startTime);
      startTimeInNano = newLocal(Type.LONG_TYPE);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
      mv.visitVarInsn(LSTORE, startTimeInNano);

      // Only onFailure gets an entry call; onResponse reports only when it exits.
      if(fqname.contains("onFailure(Lokhttp3/Call;Ljava/io/IOException;)V"))
      {
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "entryOnFailedCall", "()V");
      }

    }

      @Override
      public void visitInsn(int opcode) 
      {
        // IRETURN through RETURN is the contiguous opcode range of all six return instructions, so
        // reporting is inserted before every normal exit; ATHROW falls outside the range.
        if (opcode >= IRETURN && opcode <= RETURN)
        {
          if(fqname.contains("onResponse(Lokhttp3/Call;Lokhttp3/Response;)V"))
          {
            // For an instance callback, slot 0 is the receiver, slot 1 the Call and slot 2 the
            // Response, so the callout gets the receiver's hash, the response and the method name.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            mv.visitInsn(DUP);

            mv.visitVarInsn(ALOAD, 2);
            mv.visitLdcInsn(fqname); 
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndCompleteCase", "(ILjava/lang/Object;Ljava/lang/String;)V");          
          }
          else if(fqname.contains("onFailure(Lokhttp3/Call;Ljava/io/IOException;)V"))
          {
            // The failure path first reports the exit with the receiver's hash, then passes the
            // hash, the IOException in slot 2 and fqname to the failure callout.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "exitOnFailedCall", "(I)V");


            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitTypeInsn(CHECKCAST, "java/lang/Throwable");
            mv.visitLdcInsn(fqname);
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndFailedCase", "(ILjava/lang/Throwable;Ljava/lang/String;)V");
          }
        }
        super.visitInsn(opcode);
      }

      /**
       * Runs from visitMaxs, so this code is appended after the original body. The handler label
       * and the end label share one position, so a caught Throwable runs the same reporting as a
       * normal return. The caught object stays at the bottom of the stack throughout, and ATHROW
       * then rethrows it.
       */
      private void addTryFinallyCodeCallout(MethodVisitor mv) 
      {
        mv.visitLabel(kTryBlockEnd);
        mv.visitJumpInsn(GOTO, kCatchBlockEnd); //Will do finally logic in catch block now
        //Catch block
        mv.visitLabel(khandler);

        //Else do finally logic
        mv.visitLabel(kCatchBlockEnd);
        
        if(fqname.contains("onResponse(Lokhttp3/Call;Lokhttp3/Response;)V"))
        {
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
          
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(fqname); 
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndCompleteCase", "(ILjava/lang/Object;Ljava/lang/String;)V");  
        }
        else if(fqname.contains("onFailure(Lokhttp3/Call;Ljava/io/IOException;)V"))
        {
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "exitOnFailedCall", "(I)V");

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getHashCode", "(Ljava/lang/Object;)I");
          mv.visitVarInsn(ALOAD, 2);
          mv.visitTypeInsn(CHECKCAST, "java/lang/Throwable");
          mv.visitLdcInsn(fqname);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "processAsyncCalloutEndFailedCase", "(ILjava/lang/Throwable;Ljava/lang/String;)V");
        }
        mv.visitInsn(ATHROW); // the application's exception goes on

        addReturnStatementInFinally(mv);
      }

      /**
       * Pushes a zero or null that matches the category from setReturnTypeMethod, followed by the
       * matching return; RTYPE_LONG gives LCONST_0 then LRETURN, and category 5 gives a plain
       * RETURN.
       */
      private void addReturnStatementInFinally(MethodVisitor mv)
      {
        switch(methRetType)
        {      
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
            case RTYPE_DOUBLE:
                 mv.visitInsn(DCONST_0);
                 mv.visitInsn(DRETURN);
                 break;
            case RTYPE_FLOAT:
                 mv.visitInsn(FCONST_0);
                 mv.visitInsn(FRETURN);
                 break;
            default:
                 mv.visitInsn(RETURN);
                 break;

        }
      }
  
    /**
     * visitMaxs is called only after every original instruction, which makes it the place to close
     * the try range and append the handler code.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals)
    {
      //Mentioning about the try-catch-finally block
      if (!methodName.startsWith("<init>"))
        {
          // The range ends at kTryBlockEnd, which addTryFinallyCodeCallout places right after the
          // original body, so the handler's own code lies outside the range.
          super.visitTryCatchBlock(kTryBlockStart, kTryBlockEnd, khandler, "java/lang/Throwable");
          addTryFinallyCodeCallout(mv);

        }
      
      // Adds fixed headroom of 20 operand stack entries and 5 locals for the injected
      // instructions.
      super.visitMaxs(maxStack + 20, maxLocals + 5);
    }
  }
}
