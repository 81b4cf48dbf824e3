/*
 * Rewrites the bytecode of JMS consumer classes as they pass through an ASM visitor chain, so that
 * each consumed message reports the trace header it carries. visit records the class name.
 * visitMethod joins that name to each method's name and descriptor to pick out the receive,
 * receiveNoWait, onMessage and setMessageListener methods, and wraps only those in a
 * MethodProcessor; every other method passes through unchanged. The wrapper stores entry
 * timestamps, reads the header and destination from the message (at entry for onMessage, at each
 * return for the receive variants) and calls the NDSys exit hooks. ASM calls visit before
 * visitMethod, and the name joining depends on that order.
 */
package com.dorrerio.ndagent.jms;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

public class NDJMSMessageConsumerAdapter extends ClassVisitor implements Opcodes
{
  /**
   * Dotted class name, set by visit and used by visitMethod to build fqname.
   */
  private String class_name;
  private String fqname = "";
  private String className;
  /**
   * Name of the JMS string property that carries the trace id; it is read once for each adapter
   * instance.
   */
  private String headerName = NDHelper.headerName;
  /**
   * Local-variable slots allocated by the current MethodProcessor in visitCode. They are shared by
   * all methods of the class and overwritten for each wrapped method, so they are only valid while
   * that method is being emitted.
   */
  private int startTime;
  private int startTimeInNano;
  /**
   * Return-type code of the method being processed, written by setReturnTypeMethod. It holds 5 for
   * void descriptors such as onMessage.
   */
  private int methRetType = RTYPE_OBJECT;
  
  //Return types
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;
  
  public NDJMSMessageConsumerAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);     
  }
  
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    className = name;
    class_name = name.replace('/', '.');
  }
  
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // The method is always forwarded to the next visitor first, then either returned as is or
    // wrapped, so methods that do not match are copied unchanged.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    // Example: class com/x/Consumer with receive and (J)Ljavax/jms/Message; gives
    // com.x.Consumer.receive(J)Ljavax/jms/Message;, which the check below matches.
    fqname = class_name + "." + name + desc;
    
    // Only JMS receive, onMessage and setMessageListener methods are instrumented
    if(fqname.contains("receive()Ljavax/jms/Message;") || fqname.contains("receive(J)Ljavax/jms/Message;") || fqname.contains("receiveNoWait()Ljavax/jms/Message;") || fqname.contains("onMessage(Ljavax/jms/Message;)V")|| fqname.contains("setMessageListener(Ljavax/jms/MessageListener;)V"))
    { 
      if(NDSys.bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJMSMessageConsumerAdapter | visitMethod | FQM for entry point : " + fqname);
      // Registers the method with the instrumentation manager before it is wrapped.
      NDInstrumentManager.addMethodInCurrentInstrMap(fqname);
      methodVisitor = new MethodProcessor(fqname, name, access, desc, methodVisitor);
    }
    return methodVisitor;
  }
  
  // ----------------------------------------------//
  // This is Private Class Method Processor //
  // ----------------------------------------------//

  @SuppressWarnings("unused")
  private class MethodProcessor extends LocalVariablesSorter
  {
    private String fq_method_name;
    private String method_name;
    private String returnType;
    /**
     * These slots are allocated through LocalVariablesSorter when the processor is built, so they
     * lie past the method's own locals. messageObj holds the value that a receive method is about
     * to return.
     */
    private int trxID = newLocal(Type.getType("Ljava/lang/String;"));
    private int messageObj = newLocal(Type.getType("Ljava/lang/Object;"));
    
    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
      super(ASM7, access, desc, mv);
      fq_method_name = fqmname;
      // Set return type
      setReturnTypeMethod(desc);
    }
    
    /**
     * Classifies the return type by the first character of the descriptor after ')'; object and
     * array types map to RTYPE_OBJECT and V falls to the default 5.
     */
    private void setReturnTypeMethod(String desc)
    {
      methRetType = RTYPE_OBJECT;
      try
      {
        // For (J)Ljavax/jms/Message; indexOf(')') is 2, so the index is 3, the character is L, and
        // the result is RTYPE_OBJECT.
        int rTypeStartIdx = desc.indexOf(')') + 1; //+1 for next char after ')'
        char firstChar = desc.charAt(rTypeStartIdx);
        switch (firstChar)
        {
        case 'L': // Object
        case '[': // Array
          methRetType = RTYPE_OBJECT;
          break;
        case 'I': // Integer
        case 'Z': // Boolean
        case 'C': // Character
        case 'B': // byte
        case 'S': // Short
          methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
          break;
        case 'F': // Float
          methRetType = RTYPE_FLOAT;
          break;
        case 'D': // Double
          methRetType = RTYPE_DOUBLE;
          break;
        case 'J': // Long
          methRetType = RTYPE_LONG;
          break;
        default:
          methRetType = 5;
        }
      }
      catch (Exception e)
      {
        // If ')' is the last character, charAt throws; the error is only printed at high log
        // levels and the code stays RTYPE_OBJECT.
        if (NDHelper.logLevel > 5)
          e.printStackTrace();
      }
    }
    
    /**
     * Emits the entry code at the start of the method body, before any of the method's own
     * instructions.
     */
    public void visitCode()
    {
      super.visitCode();
      
      // local variables for storing info - Long
      startTime = newLocal(Type.LONG_TYPE);
      startTime  = newLocal(Type.LONG_TYPE);
      {

        Label startLabel = new Label();
        mv.visitLabel(startLabel);
        
        // Access startTime = System.currentTimeMillis()
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
        // A long fills two slots, which newLocal(Type.LONG_TYPE) reserves.
        mv.visitVarInsn(LSTORE, startTime);
        
        startTimeInNano = newLocal(Type.LONG_TYPE);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
        mv.visitVarInsn(LSTORE, startTimeInNano);

        if(fq_method_name.contains("receive()Ljavax/jms/Message;") || fq_method_name.contains("receive(J)Ljavax/jms/Message;") || fq_method_name.contains("receiveNoWait()Ljavax/jms/Message;"))
        {
         

        }

        if(fq_method_name.contains("setMessageListener(Ljavax/jms/MessageListener;)V"))
        {
          // Slot 0 is this, so slot 1 is the first argument, here the listener being registered.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "retranformMessageListener", "(Ljava/lang/Object;)V");
        }
        
        // If method is "onMessage(Ljavax/jms/Message;)V" then we will put below code atentry point
        if(fq_method_name.contains("onMessage(Ljavax/jms/Message;)V")) 
        {
          // Pushes the header value and then the message's destination, in the (String, Object)
          // order initOnServiceEntryMethodForGenericJMS takes, so that call consumes both.
          mv.visitVarInsn(ALOAD, 1);
          mv.visitLdcInsn(headerName); // read the trace header from the message
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getStringProperty", "(Ljava/lang/String;)Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, 1);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getJMSDestination", "()Ljavax/jms/Destination;");

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceEntryMethodForGenericJMS", "(Ljava/lang/String;Ljava/lang/Object;)V");
        }
      }
    }
    
    public void visitInsn(int opcode)
    {
      // IRETURN through RETURN covers every return opcode, and ATHROW adds explicit throws, so the
      // exit code is placed before each of these exits.
      if((opcode >= IRETURN && opcode <= RETURN) || opcode == ATHROW)
      {
        if(opcode != ATHROW && (fq_method_name.contains("receive()Ljavax/jms/Message;") || fq_method_name.contains("receive(J)Ljavax/jms/Message;") || fq_method_name.contains("receiveNoWait()Ljavax/jms/Message;"))) // a throw carries no message
        {
          
          // The return instruction still needs the returned message, so a copy is saved in
          // messageObj and the original stays on the stack.
          mv.visitInsn(DUP);
          mv.visitVarInsn(ASTORE, messageObj);
          Label noMessage = new Label(); // a receive that timed out returns null
          mv.visitVarInsn(ALOAD, messageObj);
          mv.visitJumpInsn(IFNULL, noMessage);

          mv.visitVarInsn(ALOAD, messageObj);
          mv.visitLdcInsn(headerName); // read the trace header from the received message
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getStringProperty", "(Ljava/lang/String;)Ljava/lang/String;");

          mv.visitVarInsn(ALOAD, messageObj);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getJMSDestination", "()Ljavax/jms/Destination;");

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "initOnServiceEntryMethodForGenericJMS", "(Ljava/lang/String;Ljava/lang/Object;)V");

          // These hooks run only for a non-null message; a null result jumps to noMessage and
          // returns with no hooks called.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleBackendCallForJMSAtExit", "()V");

          // Call to NDSys.resetTrxId() to reset trxId on exit
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
          mv.visitLabel(noMessage);
        }

        // Before every return and throw, onMessage gets the exit hooks, which pair with the entry
        // call emitted in visitCode.
        if(fq_method_name.contains("onMessage(Ljavax/jms/Message;)V"))
        {
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleBackendCallForJMSAtExit", "()V");

          // Call to NDSys.resetTrxId() to reset trxId on exit
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "resetTrxId", "()V");
        }
      }
      mv.visitInsn(opcode);
    }

    public void visitEnd()
    {
      mv.visitEnd();
    }

    public void visitMaxs(int maxStack, int maxLocals)
    { 
      // Raises the limits to leave room for the injected values, such as the message reference and
      // the two long timestamps.
      super.visitMaxs(maxStack + 8, maxLocals + 2);
    }
  } 
}
