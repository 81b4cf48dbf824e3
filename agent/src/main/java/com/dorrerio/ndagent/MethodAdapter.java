/*
 * Rewrites classes as they load, so that selected methods write entry and exit records through
 * NDSys. For web, JMS and Play entry points it also captures request and response data and may add
 * a tracking cookie. The outer visitor keeps the class name from visit. In visitMethod it wraps
 * each method on the instrumentation or monitoring list in a MethodProcessor, and constructors and
 * static initializers pass through unchanged. MethodProcessor emits entry code in visitCode, exit
 * code before returns and throws in visitInsn, and a rethrowing catch-all handler in visitMaxs, so
 * it depends on ASM's visit order. What gets emitted is decided at transform time from NDSys's
 * instrumentation level and the static NDClassTypeConfig flags, and the per-method entry-point
 * flags kept on the outer object carry that choice from visitCode to visitInsn.
 */
package com.dorrerio.ndagent;

import static com.dorrerio.org.objectweb.asm.Opcodes.*;

import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;
import com.dorrerio.org.objectweb.asm.commons.LocalVariablesSorter;
import com.dorrerio.ndutils.AddDelay;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDMethodManager;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.NDSys;

/**
 * Passes class events to the next visitor, only swapping in a MethodProcessor as the method
 * visitor of selected methods.
 */
public class MethodAdapter extends ClassVisitor {

  private final boolean useMethodNameInRecords = false;
  private String class_name;
  private String className;
  private boolean isMethodInsideEntryPoint = false;
  private boolean isPlayMethodEntryPoint = false;
  /**
   * Thresholds: each piece of injected code is emitted only when NDSys.getInstrLevel() is strictly
   * above its value. So at level 6 the thread id is saved and the entry record dumped, but no exit
   * code is added; level 7 or more emits all of it.
   */
  private static final int INSTR_LEVEL_NO_EXIT_METHOD = 6;
  private static final int INSTR_LEVEL_NO_DUMP_REC = 5;
  private static final int INSTR_LEVEL_NO_WALL_TIME = 4;
  private static final int INSTR_LEVEL_NO_CPU_TIME = 3;
  private static final int INSTR_LEVEL_NO_MANAGE_FACTORY = 2;
  private static final int INSTR_LEVEL_NO_THREAD_ID = 1;

  public MethodAdapter(int api, ClassVisitor cv) {
    super(api, cv);
  }

  public void visit(int version, int access, String name, String signature,
      String superName, String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
    // The dotted form builds the keys used for lookups; class com/a/B with method run and
    // descriptor ()V gives com.a.B.run()V.
    class_name = name.replace('/', '.');
    className = name;
  }

  // Wraps methods selected for instrumentation or monitoring
  public MethodVisitor visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    // The next visitor's method visitor is taken first, so unselected methods get it back
    // unchanged and selected ones still write through it.
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

    // Static initializers and constructors are not instrumented
    if (name.startsWith("<clinit>"))
      return mv;
    if (name.startsWith("<init>"))
      return mv;

    String fqname = class_name + "." + name + desc;
    // The instrumentation list is checked first; a method on both lists gets the flag built with
    // true.
    if (NDInstrumentManager.isMethodToInstrument(fqname)) {
      byte mthdInstrFlag = NDMethodManager.genMethodFlag(fqname, true);
      return new MethodProcessor(fqname, name, access, desc, mv, mthdInstrFlag);
    } else {
      // Methods only on the monitoring list get the same wrapper, with the flag built with false.
      if (NDMethodMonitor.isMethodInCurrentMonitoringList(fqname)) {// Monitor
                                                                    // list
        byte mthdInstrFlag = NDMethodManager.genMethodFlag(fqname, false);
        return new MethodProcessor(fqname, name, access, desc, mv,
            mthdInstrFlag);
      }
    }
    return mv;
  }

  public void visitEnd() {
    cv.visitEnd();
  }

  /**
   * Generates the injected bytecode for one method. newLocal hands out fresh slots and the code
   * writes straight to mv with those numbers, while direct loads of low slots such as 0 to 4 read
   * the method's own receiver and arguments, so each branch assumes the argument layout of the
   * methods it targets.
   */
  private class MethodProcessor extends LocalVariablesSorter {

    private String fq_method_name;
    private String methodNameWithDesc;
    /**
     * These hold slot numbers returned by newLocal in visitCode, not values.
     */
    private int currentThreadLocal, threadIdLocal, spareLongLocal4,
        entryTimeLocal, spareLongLocal7, spareLongLocal9, startTime,
        cookieObj, cookieStr, playReqObj, playResObj;

    /**
     * Emitted as an int constant into each record call of this method.
     */
    private int methodId = 0;
    private Label entryTryStart; // set when the method starts a flowpath
    private long cpuTime = 0L;

    public MethodProcessor(String fqmname, String method_name, int access,
        String desc, MethodVisitor mv, byte methodFlag) {
      super(Opcodes.ASM5, access, desc, mv);
      this.fq_method_name = fqmname;
      this.methodNameWithDesc = method_name + desc;
      // Registration happens at transform time, before any code is visited, so the id is known
      // when visitCode emits the entry call.
      methodId = NDMethodManager.addMethodAtMethodDiscovery(fq_method_name,
          methodFlag);
    }

    /**
     * Emits the prologue: start time, thread and its id, then one of several entry calls whose
     * long result goes to entryTimeLocal for the exit record. All if tests here run in the agent
     * during the transform; only the mv calls end up in the method.
     */
    public void visitCode() {
      super.visitCode();
      // All locals are allocated up front at every level, so their slot numbers are fixed before
      // any injected instruction uses them.
      currentThreadLocal = newLocal(Type.getType("Ljava/lang/Thread;"));
      threadIdLocal = newLocal(Type.LONG_TYPE);
      spareLongLocal4 = newLocal(Type.LONG_TYPE);
      entryTimeLocal = newLocal(Type.LONG_TYPE);
      spareLongLocal7 = newLocal(Type.LONG_TYPE);
      spareLongLocal9 = newLocal(Type.LONG_TYPE);
      startTime = newLocal(Type.LONG_TYPE);
      cookieObj = newLocal(Type.getType("Ljavax/servlet/http/Cookie;"));
      cookieStr = newLocal(Type.getType("Ljava/lang/String;"));
      playResObj = newLocal(Type.getType("Lplay/mvc/Http$Response;"));
      playReqObj = newLocal(Type.getType("Lplay/mvc/Http$Request;"));

      Label L14 = new Label();
      mv.visitLabel(L14);

      // Stored before any level check, since exit records and request dumps read it.
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis",
          "()J");
      mv.visitVarInsn(LSTORE, startTime);

      // Level 2 and above: the thread is kept in its own local and its id read from it.
      if (NDSys.getInstrLevel() > INSTR_LEVEL_NO_THREAD_ID) {
        // Save Current Thread Object
        Label L2 = new Label();
        mv.visitLabel(L2);

        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread",
            "()Ljava/lang/Thread;");
        mv.visitVarInsn(ASTORE, currentThreadLocal);

        // Save of Thread ID
        Label L3 = new Label();
        mv.visitLabel(L3);

        mv.visitVarInsn(ALOAD, currentThreadLocal);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Thread", "getId", "()J");
        mv.visitVarInsn(LSTORE, threadIdLocal);
      }

      // Level 6 and above. Method id, thread id and start time are pushed here for whichever entry
      // call follows, so every branch ends in a call taking (I J J ...) and stores its long result
      // in entryTimeLocal.
      if (NDSys.getInstrLevel() > INSTR_LEVEL_NO_DUMP_REC) {
        Label dumpMethodEntryCALL = new Label();
        mv.visitLabel(dumpMethodEntryCALL);

        mv.visitLdcInsn(methodId);
        mv.visitVarInsn(LLOAD, threadIdLocal);
        mv.visitVarInsn(LLOAD, startTime);

        // code for method entry before a server request
        isMethodInsideEntryPoint = NDClassTypeConfig.isMethodEntry(fq_method_name).isMethodInsideEntryPoint;
        isPlayMethodEntryPoint = NDClassTypeConfig.isPlayMethod(fq_method_name);
        // Plain servlet-style entry point, chosen only when none of the call-out, generic, Play or
        // logger flags is set; slot 0 is the extra argument and a catch-all region opens at
        // entryTryStart.
        if (isMethodInsideEntryPoint && (!NDClassTypeConfig.httpCallOut && !NDClassTypeConfig.jmsCall && !NDClassTypeConfig.customCallOut && !NDClassTypeConfig.genericEntry && !NDClassTypeConfig.playEntryPoint && !NDClassTypeConfig.customErrorLogger && !NDClassTypeConfig.customLogger) && !NDClassTypeConfig.hessianCallOut) {
          mv.visitVarInsn(ALOAD, 0);
          Label l22 = new Label();
          mv.visitLabel(l22);

          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys" , "dumpServiceMethodEntryWithPageName", "(IJJLjava/lang/Object;)J");
          mv.visitVarInsn(LSTORE, entryTimeLocal);
          mv.visitLabel(entryTryStart = new Label());
        }else if (isMethodInsideEntryPoint && (!NDClassTypeConfig.httpCallOut && !NDClassTypeConfig.jmsCall && !NDClassTypeConfig.customCallOut && (NDClassTypeConfig.genericEntry || NDClassTypeConfig.playEntryPoint) && !NDClassTypeConfig.customErrorLogger && !NDClassTypeConfig.customLogger) && !NDClassTypeConfig.hessianCallOut) {
            mv.visitLdcInsn(fq_method_name);
            Label l22 = new Label();
            mv.visitLabel(l22);

              mv.visitMethodInsn(INVOKESTATIC,  "com/dorrerio/ndutils/NDSys", "dumpServiceMethodEntryWithoutPageName", "(IJJLjava/lang/String;)J");
            mv.visitVarInsn(LSTORE, entryTimeLocal);
            if (!NDClassTypeConfig.playEntryPoint) // PlayAdapter's handler ends a Play action's flowpath
              mv.visitLabel(entryTryStart = new Label());

          }else if(isMethodInsideEntryPoint && (!NDClassTypeConfig.httpCallOut &&  NDClassTypeConfig.jmsCall && !NDClassTypeConfig.customCallOut && !NDClassTypeConfig.genericEntry && !NDClassTypeConfig.playEntryPoint && !NDClassTypeConfig.customLogger && !NDClassTypeConfig.customErrorLogger) && !NDClassTypeConfig.hessianCallOut){
            // Argument 1 is a MessageDispatch here, so the destination is reached through its
            // message.
            if(fq_method_name.startsWith("org.apache.activemq.ActiveMQMessageConsumer.dispatch(Lorg/apache/activemq/command/MessageDispatch;")){
              mv.visitVarInsn(ALOAD, 1);
              mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/MessageDispatch", "getMessage", "()Lorg/apache/activemq/command/Message;");
              mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/activemq/command/Message", "getDestination", "()Lorg/apache/activemq/command/ActiveMQDestination;");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpJMSServiceCallEntryWithPageName", "(IJJLjava/lang/Object;)J");
              mv.visitVarInsn(LSTORE, entryTimeLocal);
            }else if(fq_method_name.startsWith("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener.onMessage(Ljavax/jms/Message;")){
              mv.visitVarInsn(ALOAD, 1);
              // javax.jms.Message is an interface, hence INVOKEINTERFACE.
              mv.visitMethodInsn(INVOKEINTERFACE, "javax/jms/Message", "getJMSDestination", "()Ljavax/jms/Destination;");
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpJMSServiceCallEntryWithPageName", "(IJJLjava/lang/Object;)J");
              mv.visitVarInsn(LSTORE, entryTimeLocal);
            }else{
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodEntry", "(IJJ)J");
              mv.visitVarInsn(LSTORE, entryTimeLocal);
            }
          } else {
          // method entry dump call For All Methods
          Label dumpMethodEntryCALL1 = new Label();
          mv.visitLabel(dumpMethodEntryCALL1);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodEntry", "(IJJ)J");
          mv.visitVarInsn(LSTORE, entryTimeLocal);
        }
        // Generate the configured exception for listed methods
        if(NDSys.exceptionListFields.containsKey(fq_method_name)){
          mv.visitLdcInsn(fq_method_name);
          mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "generateException", "(Ljava/lang/String;)V");
        }

        // Servlet entry points hold the response in slot 2; the 0 marks the entry-time call.
        if(isMethodInsideEntryPoint && (!NDClassTypeConfig.httpCallOut && !NDClassTypeConfig.jerseyCall && !NDClassTypeConfig.customCallOut && !NDClassTypeConfig.genericEntry && !NDClassTypeConfig.playEntryPoint && !NDClassTypeConfig.customLogger && !NDClassTypeConfig.customErrorLogger) && !NDClassTypeConfig.hessianCallOut && !NDClassTypeConfig.jmsCall){
          setCookieInResponseObject(2, 0);
        }

        // Percentage and target name are read at transform time; any method whose dotted name
        // contains the target gets the call.
        if (NDSys.getExceptionPct() > 0 && fq_method_name.contains(NDSys.getMethodForException())) {
            mv.visitLdcInsn(fq_method_name);
            mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","generateException","(Ljava/lang/String;)V");
          }

        //byte code to insert wait inside method
        if (AddDelay.isDelayMethodsAvailable() && (AddDelay.putDelayInMethodmap.containsKey(methodId))) {
         int     delayEndTimeLocal = newLocal(Type.LONG_TYPE);
           Label  L7 = new Label();
           Label  L8 = new Label();

        // Busy-wait until the delay has elapsed when CPU hogging is requested, otherwise wait on a lock
        mv.visitLdcInsn(methodId);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/AddDelay","ifDelayWithCpuHogging", "(I)Z");
        // A false result jumps to L7, the lock-based wait; true falls into the spin loop.
        mv.visitJumpInsn(IFEQ, L7);

        mv.visitLdcInsn(methodId);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/AddDelay", "getDelayTimeInMethod", "(I)J");
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");

        // End time is delay plus current time; a delay of 200 with a clock of 1000 gives 1200.
        mv.visitInsn(Opcodes.LADD);
        mv.visitVarInsn(LSTORE, delayEndTimeLocal);
           Label l3 = new Label();
        mv.visitLabel(l3);

        mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
        mv.visitVarInsn(LLOAD, delayEndTimeLocal);
        // LCMP gives -1 while the clock is before the end, and IFLT loops back to l3; at 1199 it
        // loops, at 1200 it gives 0 and goes to L8.
        mv.visitInsn(Opcodes.LCMP);
        mv.visitJumpInsn(IFLT, l3);
        mv.visitJumpInsn(GOTO, L8);

        mv.visitLabel(L7);
        addWaitInByteCode();
        mv.visitLabel(L8);

        }
      }
    }

    /**
     * Play form of the exit cookie: NDHttpCapture decides from the request URI, and if it agrees
     * the cookie named by getFPHeaderName is set on the current Http.Context response. It leaves
     * no values of its own on the stack, so a return value beneath stays intact.
     */
    private void setCookieInResponseObjectForPlay() {
      mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current","()Lplay/mvc/Http$Context;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context","request","()Lplay/mvc/Http$Request;");
      mv.visitVarInsn(ASTORE, playReqObj);
      mv.visitVarInsn(ALOAD, playReqObj);
      mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri","()Ljava/lang/String;");
      mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDHttpCapture","checkConditionsForCookieSettingInResponse","(Ljava/lang/String;)Z");
      Label l20 = new Label();
      // A false result jumps to l20, leaving the response untouched.
      mv.visitJumpInsn(IFEQ, l20);

      Label l21 = new Label();
      mv.visitLabel(l21);

      mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSys","getCookieValueForHandledExceptionForPlay","()Ljava/lang/String;");

      mv.visitVarInsn(ASTORE, cookieStr);
      Label l22 = new Label();
      mv.visitLabel(l22);

      mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current","()Lplay/mvc/Http$Context;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context","response", "()Lplay/mvc/Http$Response;");
      mv.visitVarInsn(ASTORE, playResObj);

      mv.visitVarInsn(ALOAD, playResObj);

      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys","getFPHeaderName", "()Ljava/lang/String;");

      mv.visitVarInsn(ALOAD, cookieStr);

      mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Response","setCookie","(Ljava/lang/String;Ljava/lang/String;)V");

      mv.visitLabel(l20);
    }

    /**
     * Passes the current Play response's headers to NDHttpCapture, consuming everything it pushes.
     */
    private void captureResponseObjectForPlay() {
      Label l20 = new Label();
      mv.visitLabel(l20);
      mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current","()Lplay/mvc/Http$Context;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context","response", "()Lplay/mvc/Http$Response;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Response", "getHeaders","()Ljava/util/Map;");
      mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDHttpCapture","dumpHttpResponseInNormalCaseForPlay","(Ljava/util/Map;)V");
    }

    /**
     * At level 7 and above, adds exit code before each return and throw, leaving the value being
     * returned or thrown on the stack beneath it. Order: response capture, request dump with
     * cookie, then the exit record.
     */
    public void visitInsn(int inst) {
      if (inst == ATHROW && entryTryStart != null) { // a throw in an entry point may be caught in it: the handler (visitMaxs) runs the exit code where it leaves
        super.visitInsn(inst);
        return;
      }
      int instrLevel = NDSys.getInstrLevel();
      if (instrLevel > INSTR_LEVEL_NO_EXIT_METHOD) {
        if (inst == ARETURN || inst == RETURN || inst == IRETURN
            || inst == FRETURN || inst == DRETURN || inst == LRETURN
            || inst == ATHROW) {

          if (isPlayMethodEntryPoint) {
                // DUP keeps the returned Result for the return itself; the copy is cast and read
                // for its status.
                if (inst == ARETURN && fq_method_name.endsWith(")Lplay/mvc/Result;")) { // Capture the status of the returned play.mvc.Result (an async action returns a CompletionStage)
                  Label l19 = new Label();
                  mv.visitLabel(l19);
                  mv.visitInsn(DUP);
                  mv.visitTypeInsn(CHECKCAST, "play/mvc/Result");
                  // The invoke opcode must match whether play.mvc.Result is an interface or a
                  // class in the application's Play version, or the JVM rejects the call.
                  if (NDClassTypeConfig.isPlayResultInterface) {
                    mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Result", "status", "()I");
                } else {
                    mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Result", "status", "()I");
                }
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture","dumpHttpResponseStatusCodeForPlay", "(I)V");
              }
                captureResponseObjectForPlay();
          } else if (isMethodInsideEntryPoint && (!NDClassTypeConfig.httpCallOut && !NDClassTypeConfig.jerseyCall && !NDClassTypeConfig.customCallOut && !NDClassTypeConfig.genericEntry && !NDClassTypeConfig.playEntryPoint && !NDClassTypeConfig.customErrorLogger && !NDClassTypeConfig.customLogger) && !NDClassTypeConfig.hessianCallOut && !NDClassTypeConfig.jmsCall) {
            captureResponseObject(2);
          } else if(NDClassTypeConfig.isMethodEntry(fq_method_name).isMethodInsideEntryPoint && (!NDClassTypeConfig.httpCallOut &&  NDClassTypeConfig.jerseyCall && !NDClassTypeConfig.customCallOut && !NDClassTypeConfig.genericEntry && !NDClassTypeConfig.playEntryPoint && !NDClassTypeConfig.customLogger && !NDClassTypeConfig.customErrorLogger) && !NDClassTypeConfig.hessianCallOut && !NDClassTypeConfig.jmsCall){
            captureResponseObject(4);
          }

                    // Request dump: start time, URI, query string and the request object go to
                    // NDHttpCapture, then the exit-time cookie is set.
                    if (isMethodInsideEntryPoint
                        && (!NDClassTypeConfig.httpCallOut && !NDClassTypeConfig.jerseyCall && !NDClassTypeConfig.customCallOut && !NDClassTypeConfig.genericEntry && !NDClassTypeConfig.playEntryPoint&& !NDClassTypeConfig.customErrorLogger && !NDClassTypeConfig.customLogger) && !NDClassTypeConfig.hessianCallOut) {
            if(!NDClassTypeConfig.jmsCall) {
              mv.visitVarInsn(LLOAD, startTime);

              mv.visitVarInsn(ALOAD, 1);
              if (NDClassTypeConfig.entryForWeblogicJSP || NDClassTypeConfig.hessianCallOut) {
                mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletRequest");
              }
              mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");
              mv.visitVarInsn(ALOAD, 1);
              if (NDClassTypeConfig.entryForWeblogicJSP || NDClassTypeConfig.hessianCallOut) {
                mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletRequest");
              }
              mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");
              mv.visitVarInsn(ALOAD, 1);
              if (NDClassTypeConfig.entryForWeblogicJSP || NDClassTypeConfig.hessianCallOut) {
                mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletRequest");
              }
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpRequest", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");

              setCookieInResponseObject(2, 1);
            }
          } else if (isMethodInsideEntryPoint && (!NDClassTypeConfig.httpCallOut && NDClassTypeConfig.jerseyCall && !NDClassTypeConfig.customCallOut && !NDClassTypeConfig.genericEntry && !NDClassTypeConfig.playEntryPoint && !NDClassTypeConfig.customLogger && !NDClassTypeConfig.customErrorLogger) && !NDClassTypeConfig.hessianCallOut) {
            mv.visitVarInsn(LLOAD, startTime);
            mv.visitVarInsn(ALOAD, 3);
            mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletRequest");
            mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getRequestURI", "()Ljava/lang/String;");
            mv.visitVarInsn(ALOAD, 3);
            mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletRequest");
            mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletRequest", "getQueryString", "()Ljava/lang/String;");
            mv.visitVarInsn(ALOAD, 3);
            mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletRequest");
            mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture","dumpHttpRequest","(JLjava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");

            setCookieInResponseObject(4, 1);
          } else if (isPlayMethodEntryPoint) {
                  mv.visitVarInsn(LLOAD, startTime);
                  mv.visitMethodInsn(INVOKESTATIC, "play/mvc/Http$Context", "current",
                          "()Lplay/mvc/Http$Context;");
                  mv.visitMethodInsn(INVOKEVIRTUAL, "play/mvc/Http$Context", "request",
                          "()Lplay/mvc/Http$Request;");
                  mv.visitVarInsn(ASTORE, playReqObj);
                  mv.visitVarInsn(ALOAD, playReqObj);
                  mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "uri", "()Ljava/lang/String;");

                  mv.visitVarInsn(ALOAD, playReqObj);
                  mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "queryString", "()Ljava/util/Map;");
                  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "processPlayMap","(Ljava/util/Map;)Ljava/lang/String;");

                  mv.visitVarInsn(ALOAD, playReqObj);
                  mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "headers", "()Ljava/util/Map;");

                  mv.visitVarInsn(ALOAD, playReqObj);
                  mv.visitMethodInsn(INVOKEINTERFACE, "play/mvc/Http$Request", "method","()Ljava/lang/String;");
                  mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture",
                          "dumpHttpRequestForPlay", "(JLjava/lang/String;Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;)V");
                  if (inst != ATHROW) // PlayAdapter's handler sets the cookie of an action that throws
                    setCookieInResponseObjectForPlay();
              }

            //method exit dump call For all methods
            isMethodInsideEntryPoint = NDClassTypeConfig.isMethodEntry(fq_method_name).isMethodInsideEntryPoint;
            if (isMethodInsideEntryPoint && (!NDClassTypeConfig.httpCallOut && !NDClassTypeConfig.jmsCall && !NDClassTypeConfig.customCallOut)) {
              mv.visitLdcInsn(methodId);
              mv.visitVarInsn(LLOAD, threadIdLocal);
              mv.visitVarInsn(LLOAD, entryTimeLocal);
              mv.visitVarInsn(LLOAD, startTime);
              // Takes method id, thread id, the long returned by the entry call and the start
              // time, which is why every entry branch stores to entryTimeLocal.
              mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpServiceMethodExit", "(IJJJ)V");
            } else {
                mv.visitLdcInsn(methodId);
                mv.visitVarInsn(LLOAD, threadIdLocal);
                mv.visitVarInsn(LLOAD, entryTimeLocal);
                mv.visitVarInsn(LLOAD, startTime);
                mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "dumpMethodExit", "(IJJJ)V");
            }


            mv.visitInsn(Opcodes.LCONST_0);
            mv.visitVarInsn(LSTORE, startTime);
          }
      }
      // The original return or throw goes last, after the injected code.
      super.visitInsn(inst);
    }

    /**
     * Emits the wait branch like a synchronized block: lock the method-name string, wait for the
     * configured delay, unlock on both normal and exceptional paths. String constants loaded by
     * LDC are interned, so every call of the method, on any thread, locks the same object.
     */
    private void addWaitInByteCode() {
      int lockObj = newLocal(Type.getType("Ljava/lang/String;"));
       Label L0 = new Label();
      Label L1 = new Label();
      Label L2 = new Label();
      // An exception between MONITORENTER and the normal MONITOREXIT goes to L2, which unlocks and
      // rethrows; L2's own range is covered too, so the unlock is retried if it throws.
      mv.visitTryCatchBlock(L0, L1, L2, null);
      Label L3_1 = new Label();
      mv.visitTryCatchBlock(L2, L3_1, L2, null);
      Label L3 = new Label();
      Label L4 = new Label();
      // This outer handler catches any Exception from the whole block, including L2's rethrow, so
      // only Errors leave the delay code.
      mv.visitTryCatchBlock(L3, L4, L4, "java/lang/Exception");
      mv.visitLabel(L3);
      mv.visitLdcInsn(fq_method_name);
      mv.visitInsn(Opcodes.DUP);
      // The lock is kept in lockObj so both exit paths unlock the same object that was locked.
      mv.visitVarInsn(ASTORE, lockObj);
      mv.visitInsn(Opcodes.MONITORENTER);
      mv.visitLabel(L0);
      mv.visitLdcInsn(fq_method_name);
      mv.visitLdcInsn(methodId);
      mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/AddDelay","getDelayTimeInMethod", "(I)J");
      // Object.wait needs the lock held, which MONITORENTER provides; the delay comes from
      // AddDelay.
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "wait", "(J)V");
      Label L5 = new Label();
      mv.visitLabel(L5);
      mv.visitVarInsn(ALOAD, lockObj);
      mv.visitInsn(Opcodes.MONITOREXIT);
      mv.visitLabel(L1);
      Label L6 = new Label();
      // The normal path skips both handlers.
      mv.visitJumpInsn(Opcodes.GOTO, L6);
      mv.visitLabel(L2);
      mv.visitVarInsn(ALOAD, lockObj);
      mv.visitInsn(Opcodes.MONITOREXIT);
      mv.visitLabel(L3_1);
      mv.visitInsn(Opcodes.ATHROW);
      mv.visitLabel(L4);

      // The handler reuses the lockObj slot for the caught exception, since the lock is no longer
      // needed.
      mv.visitVarInsn(ASTORE, lockObj);
      mv.visitVarInsn(ALOAD, lockObj); // an interrupt of the wait stays the thread's
      mv.visitTypeInsn(INSTANCEOF, "java/lang/InterruptedException");
      // Other exceptions are dropped and the method goes on.
      mv.visitJumpInsn(IFEQ, L6);
      mv.visitMethodInsn(INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Thread", "interrupt", "()V");
      Label L8 = new Label();
      mv.visitLabel(L8);
      mv.visitLabel(L6);


    }

    /**
     * Emits code that, if NDHttpCapture allows it at run time, adds a cookie named by
     * getFPHeaderName to the response in slot var, and a header if NDSys.isXheaderSet. entryOrExit
     * is 0 at entry and 1 at exit and is passed to the checks and value getters.
     */
    private void setCookieInResponseObject(int var, int entryOrExit) {
      mv.visitIntInsn(BIPUSH, entryOrExit);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "checkConditionsForCookieSettingInResponse", "(I)Z");
      Label l18 = new Label();
      // A false check jumps to l18 at the end, so neither cookie nor header is set.
      mv.visitJumpInsn(IFEQ, l18);
      Label l19 = new Label();
      mv.visitLabel(l19);

      mv.visitVarInsn(ALOAD, var);
      if (NDClassTypeConfig.entryForWeblogicJSP || NDClassTypeConfig.hessianCallOut)
        mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletResponse");
      mv.visitIntInsn(BIPUSH, entryOrExit);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieValueWithSessionId", "(Ljava/lang/Object;I)Ljava/lang/String;");
      mv.visitVarInsn(ASTORE, cookieStr);

      Label l22 = new Label();
      mv.visitLabel(l22);
      mv.visitTypeInsn(NEW, "javax/servlet/http/Cookie");
      mv.visitInsn(Opcodes.DUP);

      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getFPHeaderName", "()Ljava/lang/String;");
      mv.visitVarInsn(ALOAD, cookieStr);
      mv.visitMethodInsn(INVOKESPECIAL, "javax/servlet/http/Cookie", "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");

      mv.visitVarInsn(ASTORE, cookieObj);

      Label l24 = new Label();
      mv.visitLabel(l24);
      mv.visitVarInsn(ALOAD, cookieObj);
      mv.visitLdcInsn("/");
      // Path / makes the cookie apply to every path on the site.
      mv.visitMethodInsn(INVOKEVIRTUAL, "javax/servlet/http/Cookie", "setPath", "(Ljava/lang/String;)V");

      Label l25 = new Label();
      // Called twice: IFNULL consumes the first result, so a null domain skips setDomain, and the
      // second call supplies the argument.
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieDomainName", "()Ljava/lang/String;");
      mv.visitJumpInsn(IFNULL, l25);
      mv.visitVarInsn(ALOAD, cookieObj);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getCookieDomainName", "()Ljava/lang/String;");
      mv.visitMethodInsn(INVOKEVIRTUAL, "javax/servlet/http/Cookie", "setDomain", "(Ljava/lang/String;)V");
      mv.visitLabel(l25);

      mv.visitVarInsn(ALOAD, var);
      if (NDClassTypeConfig.entryForWeblogicJSP || NDClassTypeConfig.hessianCallOut)
        mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletResponse");
      mv.visitVarInsn(ALOAD, cookieObj);
      mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletResponse", "addCookie", "(Ljavax/servlet/http/Cookie;)V");

      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isXheaderSet", "()Z");
      // With no X header configured the code ends after addCookie.
      mv.visitJumpInsn(IFEQ, l18);
      // Stack for setHeader: response, header name, then the value getXHeaderValue builds from the
      // response and entryOrExit.
      mv.visitVarInsn(ALOAD, var);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getXHeaderName", "()Ljava/lang/String;");
      mv.visitVarInsn(ALOAD, var);
      if (NDClassTypeConfig.entryForWeblogicJSP || NDClassTypeConfig.hessianCallOut)
        mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletResponse");
      mv.visitIntInsn(BIPUSH, entryOrExit);
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "getXHeaderValue","(Ljava/lang/Object;I)Ljava/lang/String;");
      mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/http/HttpServletResponse", "setHeader", "(Ljava/lang/String;Ljava/lang/String;)V");
      mv.visitLabel(l18);
    }

    /**
     * Passes the response in the given slot to NDHttpCapture and consumes what it pushes, so it
     * can sit before a return.
     */
    private void captureResponseObject(int paramindex) {
      Label l20 = new Label();
      mv.visitLabel(l20);
      mv.visitVarInsn(ALOAD, paramindex);
      // Unlike setCookieInResponseObject, Jersey's response is cast here too.
      if (NDClassTypeConfig.entryForWeblogicJSP || NDClassTypeConfig.hessianCallOut || NDClassTypeConfig.jerseyCall)
        mv.visitTypeInsn(CHECKCAST, "javax/servlet/http/HttpServletResponse");
      mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDHttpCapture", "dumpHttpResponseInNormalCase", "(Ljava/lang/Object;)V");
    }

    /**
     * Appends a catch-all handler after the original code for entry points that opened
     * entryTryStart. Its range ends at the handler label, so the handler does not cover itself.
     */
    public void visitMaxs(int maxStack, int maxLocals) {
      if (entryTryStart != null) { // an exception that passes through the entry point is recorded, the exit code ends its flowpath, and it goes on
        Label entryHandler = new Label();
        mv.visitTryCatchBlock(entryTryStart, entryHandler, entryHandler, null);
        mv.visitLabel(entryHandler);
        // Stack: [t] becomes [t, t], then [t, t, id], SWAP gives [t, id, t], and recordException
        // consumes id and t, leaving t for the rethrow.
        mv.visitInsn(DUP);
        mv.visitLdcInsn(methodId);
        mv.visitInsn(SWAP);
        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "recordException", "(ILjava/lang/Throwable;)V");
        entryTryStart = null; // visitInsn then puts the exit code before this throw, which leaves the method
        // Goes through this class's visitInsn, so at level 7 and above the exit record is written
        // before the rethrow; below that only the throw is emitted.
        visitInsn(ATHROW);
      }
      // Leave room for the injected stack values and locals
      super.visitMaxs(maxStack + 40, maxLocals + 10);
    }
  }
}
