/*
 * Injects a completion callout and a catch-all handler into onResult methods while a class is
 * transformed. visitMethod wraps each non-bridge method whose dotted class, name and descriptor
 * contain "onResult(" in MethodProcessor and leaves the others untouched. At method entry
 * MethodProcessor calls NDSysEx.processAsyncCallComplete with the receiver's hash code and the
 * method's full name. At visitMaxs it registers a handler over the whole body that passes the
 * Throwable to NDSys.resetTrxId and rethrows, then emits a default return that matches the
 * method's return kind. The handler reads the outer fqname, which still names this method then
 * because a class reader finishes each method before it visits the next.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class MongoAsyncCallbackAdapter extends ClassVisitor {
  private String class_name;
  private String headerName = NDHelper.headerName;
  private String requestLength = "Content-Length";
  private String fqname = ""; 
  private String methodName = "";
  private int startTime;
  private int reqTimeStamp;
  int cookieObj, cookieStr;
  private String classname;
  
   // following variables are used for return type
  private final static int RTYPE_OBJECT     = 0;
  private final static int RTYPE_INT_CHAR_BYTE_SHORT_BOOL   = 1;
  private final static int RTYPE_LONG       = 2;
  private final static int RTYPE_FLOAT      = 3;
  private final static int RTYPE_DOUBLE     = 4;

  public MongoAsyncCallbackAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }

  @Override
  public void visit(int version, int access, String name,
      String signature, String superName, String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
    classname = name;
    class_name = name.replace('/', '.');
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    fqname = class_name + "." +  name + desc;
    methodName = name;
    
    // Bridge methods only forward to the real method, so skipping them makes the callout run once
    // per call instead of in both.
    if(fqname.contains("onResult(") && (access & Opcodes.ACC_BRIDGE) == 0) {
        methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
    }

   return methodVisitor; 
  }
  
  @Override
  public void visitEnd() {
    cv.visitEnd();
  }
  
  private class MethodProcessor extends LocalVariablesSorter {
    /**
     * lTryBlockStart opens the guarded range; handler both closes that range and is the handler
     * entry, and lCatchBlockEnd is the target that jumps over the handler.
     */
    private final Label lTryBlockStart = new Label();
    private final Label lTryBlockEnd = new Label();
    private final Label lCatchBlockStart = new Label();
    private final Label handler = new Label();
    private final Label lCatchBlockEnd = new Label();
    /**
     * These initializers run after the LocalVariablesSorter constructor, so newLocal can allocate
     * fresh slots beyond the method's arguments; throwableObj holds the caught Throwable inside
     * the handler.
     */
    private int throwableObj = newLocal(Type.getType("Ljava/lang/Throwable;"));
    private int trxID = newLocal(Type.getType("J"));
    private int methRetType = RTYPE_OBJECT;
    private int fpDumpingMode = 0;
    private String fq_method_name;

    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv) {
      super(Opcodes.ASM7, access, desc, mv);
      setReturnTypeMethod(desc);
      this.fq_method_name = fqmname;
    }

    /**
     * Same descriptor rule as in MethodCalloutAdapter, but the result goes into this processor's
     * own methRetType, so each wrapped method keeps its own kind; a 'V' return stores 5, which
     * later selects a plain RETURN.
     */
    private void setReturnTypeMethod(String desc) {
      methRetType = RTYPE_OBJECT;
      try {
        int rTypeStartIdx = desc.indexOf(')') + 1;
        char firstChar = desc.charAt(rTypeStartIdx);

        switch (firstChar) 
        {
          case 'B':
          case 'C':
          case 'I':
          case 'S':

          case 'Z':
            this.methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
            break;

          case 'J':
            this.methRetType = RTYPE_LONG;
            break;

          case 'F':
            this.methRetType = RTYPE_FLOAT;
            break;

          case 'D':
            this.methRetType = RTYPE_DOUBLE;
            break;

          case '[':
          case 'L':
            this.methRetType = RTYPE_OBJECT;
            break;
          
           default:
             methRetType = 5;
             break;
        }
      } catch (Exception e) {
        if (NDHelper.logLevel > 5)
          e.printStackTrace();
      } 
    }

    @Override
    public void visitCode() {
      super.visitCode();
      // The guarded range starts before the callout, so an exception thrown by
      // processAsyncCallComplete also reaches the handler.
      this.mv.visitLabel(lTryBlockStart);
      if(fq_method_name.contains("onResult(")) {
        // Stack effect: this, then hashCode() replaces it with an int, then the name string is
        // pushed, and the static call consumes both (int, String).
        this.mv.visitVarInsn(Opcodes.ALOAD, 0);
        this.mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, classname , "hashCode", "()I");
        this.mv.visitLdcInsn(fq_method_name);
        this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx" , "processAsyncCallComplete", "(ILjava/lang/String;)V");
      }
    }
    
    @Override
    public void visitInsn(int opcode) {
      if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN || opcode == Opcodes.ATHROW) {
        if(fqname.contains("")) {}
      }
      super.visitInsn(opcode);
    }
    
    @Override
    public void visitEnd() {
      mv.visitEnd();
    }
    
    /**
     * Emitted after the original body. The leading GOTO sends any code that reaches this point
     * past the handler to the default return rather than into it. The handler stores the
     * Throwable, reports it with the method id and rethrows it, so the handler itself never falls
     * through.
     */
    private void addTryFinallyCode(MethodVisitor mv){
        mv.visitJumpInsn(Opcodes.GOTO, lCatchBlockEnd);
        mv.visitLabel(handler);
        mv.visitVarInsn(Opcodes.ASTORE, throwableObj); //ASTORE=> set Object type value to local variable.
        // catch block body: reset the transaction id
        Label handlerBodyStart = new Label();
        mv.visitLabel(handlerBodyStart);
        
       // The method id is looked up once, during instrumentation, and embedded as a constant.
       mv.visitLdcInsn(NDHelper.getMethodId(fqname));
        mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "(ILjava/lang/Throwable;)V");
        mv.visitVarInsn(Opcodes.ALOAD, throwableObj);
        mv.visitInsn(Opcodes.ATHROW);
        mv.visitLabel(lCatchBlockEnd); // end label of catch clause
        
        Label finallyReturnStart = new Label();       
        mv.visitLabel(finallyReturnStart);
        // add return statement
        addReturnStatementInFinally(mv);
      
      
  }
  
  /**
   * Pushes the zero value for the recorded kind and returns it; for example RTYPE_LONG emits
   * LCONST_0 and LRETURN, and any code outside 0 to 4, such as 5 for void, emits a bare RETURN.
   */
  private void addReturnStatementInFinally(MethodVisitor mv){
        switch(methRetType){
        case RTYPE_OBJECT:  //return null
          mv.visitInsn(Opcodes.ACONST_NULL); 
          mv.visitInsn(Opcodes.ARETURN);
          break;
        // ICONST_0 serves every int-sized kind, so a boolean method returns false and a char
        // method returns the zero char.
        case RTYPE_INT_CHAR_BYTE_SHORT_BOOL:  // if 0 was meant for char, byte, short and boolean than 0 automatically will take care here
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
    
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      // A null type catches any Throwable. The range runs from the entry label to the handler
      // label, so it covers the whole original body.
      super.visitTryCatchBlock(lTryBlockStart, handler, handler, null);	
      addTryFinallyCode(mv);
      //Add 16 to allocate as per operand stack
      super.visitMaxs(maxStack + 16, maxLocals + 4);
    }
  }
}
