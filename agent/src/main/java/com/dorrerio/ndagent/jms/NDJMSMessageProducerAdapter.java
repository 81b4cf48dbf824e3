/*
 * Adds timing and trace propagation to JMS producer send and publish methods as their classes pass
 * through an ASM visitor chain. visit records the dotted class name. visitMethod matches the
 * class, name and descriptor against fourteen send and publish signatures and wraps only those in
 * MethodProcessor. At entry the wrapper stores start times and reports the destination to
 * NDSysEx.handleGenericJmsCalls. When a tier-call id exists, it writes that id into the outgoing
 * message's header property, then calls entryOnBackendCall. Before every return or throw it calls
 * exitOnBackendCall and handleHTTPBackendCallMonitor. Where the destination and message sit among
 * the arguments depends on the signature, which picks one of three entry branches.
 */
package com.dorrerio.ndagent.jms;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Instruments JMS producer send/publish methods to record backend calls and set the trace header on outgoing messages.
 */
public class NDJMSMessageProducerAdapter extends ClassVisitor implements Opcodes
{
  /**
   * Dotted class name from visit; visitMethod puts it in front of each method name.
   */
  private String class_name;
  private String fqname = "";
  private String className;
  /**
   * Property name under which the trace id is written onto outgoing messages.
   */
  private String headerName = NDHelper.headerName;
  /**
   * Slots for the entry timestamps, set again in visitCode for each wrapped method and valid only
   * while that method is being emitted.
   */
  private int startTime;
  private int startTimeInNano;
  /**
   * Return-type code from setReturnTypeMethod; every matched signature ends in V, so for all of
   * them it takes the default 5.
   */
  private int methRetType = RTYPE_OBJECT;
  
  //Return types
  private static final int RTYPE_OBJECT = 0;
  private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
  private static final int RTYPE_LONG = 2;
  private static final int RTYPE_FLOAT = 3;
  private static final int RTYPE_DOUBLE = 4;
  
  public NDJMSMessageProducerAdapter(int api, ClassVisitor cv)
  {
    super(api, cv);     
  }
  
  public void visit(int version, int access, String name,String signature, String superName, String[] interfaces)
  {
    cv.visit(version, access, name, signature, superName, interfaces);
    className = name;
    class_name = name.replace('/', '.');
  }
  
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // Forwarding first keeps every method in the output; a match only swaps in the wrapping
    // visitor.
    MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
    // Example: com/x/Producer with send and (Ljavax/jms/Message;)V yields
    // com.x.Producer.send(Ljavax/jms/Message;)V, which matches the first name in the list below.
    fqname = class_name + "." + name + desc;
    
    // Only JMS send and publish methods are instrumented
    if(fqname.contains("send(Ljavax/jms/Message;)V") || fqname.contains("send(Ljavax/jms/Message;IIJ)V") || fqname.contains("send(Ljavax/jms/Message;Lorg/apache/activemq/AsyncCallback;)V") || fqname.contains("send(Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;)V") ||
        fqname.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;)V") || fqname.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V") || fqname.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;Lorg/apache/activemq/AsyncCallback;)V") || fqname.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;)V") ||
        fqname.contains("send(Ljavax/jms/Queue;Ljavax/jms/Message;)V") || fqname.contains("send(Ljavax/jms/Queue;Ljavax/jms/Message;IIJ)V") || fqname.contains("publish(Ljavax/jms/Message;)V") || fqname.contains("publish(Ljavax/jms/Message;IIJ)V") ||
        fqname.contains("publish(Ljavax/jms/Topic;Ljavax/jms/Message;)V") || fqname.contains("publish(Ljavax/jms/Topic;Ljavax/jms/Message;IIJ)V")) 
    { 
      if(NDSys.bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDJMSMessageProducerAdapter | visitMethod | FQM for entry point : " + fqname);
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
     * Slot for the tier-call id fetched at entry, reserved past the method's own locals when the
     * processor is built.
     */
    private int trxID = newLocal(Type.getType("Ljava/lang/String;"));
    
    public MethodProcessor(String fqmname, String method_name, int access, String desc, MethodVisitor mv)
    {
      super(ASM7, access, desc, mv);
      fq_method_name = fqmname;
      // Set return type
      setReturnTypeMethod(desc);
    }
    
    /**
     * Classifies the return type by the first character of the descriptor after ')': object and
     * array types map to RTYPE_OBJECT, primitives map to their codes and V falls to the default 5.
     */
    private void setReturnTypeMethod(String desc)
    {
      methRetType = RTYPE_OBJECT;
      try
      {
        // For (Ljavax/jms/Destination;Ljavax/jms/Message;)V, ')' is at index 43, so the character
        // at 44 is V and the result is 5.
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
        if (NDHelper.logLevel > 5)
          e.printStackTrace();
      }
    }
    
    /**
     * Emits the entry code once, at the start of the body. The three branches' signature lists
     * together equal visitMethod's list and do not overlap, so each wrapped method takes exactly
     * one branch.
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
        // startTime gets the wall-clock milliseconds and startTimeInNano a nanoTime reading; both
        // are passed to handleGenericJmsCalls below.
        mv.visitVarInsn(LSTORE, startTime);
        
        startTimeInNano = newLocal(Type.LONG_TYPE);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "nanoTime", "()J");
        mv.visitVarInsn(LSTORE, startTimeInNano);
        
        // Destination is the first argument, message the second
        if(fq_method_name.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;)V") || fq_method_name.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V") || fq_method_name.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;Lorg/apache/activemq/AsyncCallback;)V") || fq_method_name.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;)V"))
        {
          // Slot 0 is this, so for send(Destination, Message, ...) slot 1 is the destination and
          // slot 2 is the message.
          mv.visitVarInsn(ALOAD, 1); // destination argument
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          // The stack now holds the destination, the start milliseconds and the start nanos,
          // matching (Object, long, long).
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleGenericJmsCalls", "(Ljava/lang/Object;JJ)V");
          
          Label skipTrxLabel = new Label();
          // The id is stored rather than kept on the stack so it can be tested for null and then
          // loaded again for setStringProperty.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);

          // if(trxId != null)
          mv.visitVarInsn(ALOAD, trxID);
          // With no tier-call id, the message is left untouched and control goes straight to
          // entryOnBackendCall.
          mv.visitJumpInsn(IFNULL, skipTrxLabel);
          Label headerStart = new Label();
          mv.visitLabel(headerStart);

          // set the trace header on the message (second argument)
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
          // Wraps only the setStringProperty sequence in a handler, so a message that refuses the
          // property still gets sent.
          skipHeaderIfReadOnly(headerStart, skipTrxLabel);
          mv.visitLabel(skipTrxLabel);
          // Reached on every path: no id, header set, or header refused.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        }
        // Destination is taken from the producer, message is the first argument
        if(fq_method_name.contains("send(Ljavax/jms/Message;)V") || fq_method_name.contains("send(Ljavax/jms/Message;IIJ)V") || fq_method_name.contains("send(Ljavax/jms/Message;Lorg/apache/activemq/AsyncCallback;)V") || fq_method_name.contains("send(Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;)V") ||
            fq_method_name.contains("publish(Ljavax/jms/Message;)V") || fq_method_name.contains("publish(Ljavax/jms/Message;IIJ)V")) 
        {

          // These signatures have no destination argument, so the destination is taken from the
          // producer in slot 0 through NDSysEx.getDestinationName.
          mv.visitVarInsn(ALOAD, 0); // Producer object is on stack
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "getDestinationName", "(Ljava/lang/Object;)Ljava/lang/Object;");
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleGenericJmsCalls", "(Ljava/lang/Object;JJ)V");
          
          Label skipTrxLabel = new Label();
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);
          // if(trxId != null)
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, skipTrxLabel);
          Label headerStart = new Label();
          mv.visitLabel(headerStart);
          // set the trace header on the message (first argument)
          mv.visitVarInsn(ALOAD, 1);
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
          skipHeaderIfReadOnly(headerStart, skipTrxLabel);
          mv.visitLabel(skipTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        }
        
        // Queue or topic is the first argument, message the second
        if(fq_method_name.contains("send(Ljavax/jms/Queue;Ljavax/jms/Message;)V") || fq_method_name.contains("send(Ljavax/jms/Queue;Ljavax/jms/Message;IIJ)V") || fq_method_name.contains("publish(Ljavax/jms/Topic;Ljavax/jms/Message;)V") || fq_method_name.contains("publish(Ljavax/jms/Topic;Ljavax/jms/Message;IIJ)V")) 
        {
          // The Queue or Topic argument is passed as the destination, giving handleGenericJmsCalls
          // the same (Object, long, long) shape as the other branches.
          mv.visitVarInsn(ALOAD, 1); // queue or topic argument
          mv.visitVarInsn(LLOAD, startTime);
          mv.visitVarInsn(LLOAD, startTimeInNano);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSysEx", "handleGenericJmsCalls", "(Ljava/lang/Object;JJ)V");
          
          Label skipTrxLabel = new Label();
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getTierCallTrxId", "()Ljava/lang/String;");
          mv.visitVarInsn(ASTORE, trxID);

          // if(trxId != null)
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitJumpInsn(IFNULL, skipTrxLabel);
          Label headerStart = new Label();
          mv.visitLabel(headerStart);

          // set the trace header on the message (second argument)
          mv.visitVarInsn(ALOAD, 2);
          mv.visitLdcInsn(headerName);
          mv.visitVarInsn(ALOAD, trxID);
          mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "setStringProperty", "(Ljava/lang/String;Ljava/lang/String;)V");
          skipHeaderIfReadOnly(headerStart, skipTrxLabel);
          mv.visitLabel(skipTrxLabel);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "entryOnBackendCall", "()V");
        }
      }
    }
    
    // a received message that is sent on has read-only properties: it goes without the header
    private void skipHeaderIfReadOnly(Label headerStart, Label skipTrxLabel)
    {
      // Registers a catch for MessageNotWriteableException over the range from headerStart to
      // handler. The normal path leaves through the GOTO to skipTrxLabel. The handler is entered
      // with the exception on the stack; POP drops it and execution falls through to skipTrxLabel,
      // which the caller visits right after this returns.
      Label handler = new Label();
      mv.visitTryCatchBlock(headerStart, handler, handler, "javax/jms/MessageNotWriteableException");
      mv.visitJumpInsn(GOTO, skipTrxLabel);
      mv.visitLabel(handler);
      mv.visitInsn(POP);
    }

    public void visitInsn(int opcode)
    {
      // Every return opcode and every explicit throw in the wrapped method gets the exit hooks.
      if((opcode >= IRETURN && opcode <= RETURN) || opcode == ATHROW)
      {
        // This list equals visitMethod's, so every wrapped method takes this branch.
        if(fq_method_name.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;)V") || fq_method_name.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V") || fq_method_name.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;Lorg/apache/activemq/AsyncCallback;)V") || fq_method_name.contains("send(Ljavax/jms/Destination;Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;)V") ||
            fq_method_name.contains("send(Ljavax/jms/Message;)V") || fq_method_name.contains("send(Ljavax/jms/Message;IIJ)V") || fq_method_name.contains("send(Ljavax/jms/Message;Lorg/apache/activemq/AsyncCallback;)V") || fq_method_name.contains("send(Ljavax/jms/Message;IIJLorg/apache/activemq/AsyncCallback;)V") ||
            fq_method_name.contains("send(Ljavax/jms/Queue;Ljavax/jms/Message;)V") || fq_method_name.contains("send(Ljavax/jms/Queue;Ljavax/jms/Message;IIJ)V") ||
            fq_method_name.contains("publish(Ljavax/jms/Message;)V") || fq_method_name.contains("publish(Ljavax/jms/Message;IIJ)V") || fq_method_name.contains("publish(Ljavax/jms/Topic;Ljavax/jms/Message;)V") || fq_method_name.contains("publish(Ljavax/jms/Topic;Ljavax/jms/Message;IIJ)V")) 
        {
          // exitOnBackendCall pairs with the entryOnBackendCall emitted in visitCode;
          // handleHTTPBackendCallMonitor follows it, both before the original return or throw.
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "exitOnBackendCall", "()V");
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "handleHTTPBackendCallMonitor", "()V");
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
      // Raises the limits to cover the injected code, whose entry branches push an object
      // reference and two longs, five slots, on top of the method's own stack.
      super.visitMaxs(maxStack + 8, maxLocals + 2);
    }
  } 
}
