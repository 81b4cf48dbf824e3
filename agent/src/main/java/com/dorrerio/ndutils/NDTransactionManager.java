package com.dorrerio.ndutils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The flowpath (transaction) of each thread: a service entry starts it, everything recorded on the thread
 * belongs to it until it is reset.
 */
public class NDTransactionManager {

  public static class Flowpath {
    public final long id;
    public final long startNanos = System.nanoTime();
    public String name;
    public String parent;
    int depth;
    boolean async;
    volatile boolean ended;
    // dispatch (servlet async): the request goes on in this flowpath, in the thread that it is dispatched to
    volatile boolean dispatched, resumed;
    // where the flowpath started: the entry method's frame
    Throwable starter;
    String requestContentType;
    int requestBodyCaptured;
    // the exceptions recorded in it, each once (HotSpot throws one preallocated exception from hot code in every flowpath),
    // held weakly: one that the application lets go of is collected while the flowpath goes on
    final java.util.Set<Throwable> exceptions = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.WeakHashMap<Throwable, Boolean>(4)));

    Flowpath(long id, String name, String parent) {
      this.id = id;
      this.name = name;
      this.parent = parent;
    }
  }

  static final AtomicLong ids = new AtomicLong();
  static final ThreadLocal<Flowpath> current = new ThreadLocal<Flowpath>();

  /** Starts a flowpath on this thread, or goes one entry deeper into the one that runs. */
  static Flowpath start(String name, String parent) {
    Flowpath fp = current.get();
    if (fp != null && fp.dispatched) {
      // the dispatched request's service entry: its flowpath goes on here
      ThreadCallOutHandler.inherited.remove();
      fp.dispatched = fp.async = false;
      fp.resumed = true;
      NDSys.asyncRequests.values().remove(fp);
    } else if (fp != null && ThreadCallOutHandler.inherited.get() != null) {
      // a service entry in a thread that runs its parent's flowpath starts a flowpath of its own
      ThreadCallOutHandler.inherited.remove();
      if (parent == null)
        parent = Server.TestRunIDValue + "-" + fp.id;
      fp = null;
    }
    if (fp == null) {
      fp = new Flowpath(ids.incrementAndGet(), name, parent);
      fp.starter = new Throwable();
      current.set(fp);
      NDSys.writeRecord("FP_START", name, parent == null ? "" : parent);
    }
    fp.depth++;
    return fp;
  }

  public static Flowpath get() {
    return current.get();
  }

  static void set(Flowpath fp) {
    current.set(fp);
  }

  /** Leaves one entry; the outermost ends the flowpath. */
  static void exit(String status) {
    Flowpath fp = current.get();
    if (fp != null && --fp.depth <= 0) {
      if (!fp.async)
        end(fp, status);
      else if (!fp.dispatched) // dispatched before this thread left it: the container dispatches it on this thread
        current.remove();
    }
  }

  static void end(Flowpath fp, String status) {
    NDSys.failAbandonedBackendCall();
    if (!fp.ended)
      NDSys.writeRecord("FP_END", fp.name, NDSys.millis(fp.startNanos), status);
    fp.ended = true;
    current.remove();
  }

  /** Ends the flowpath of this thread, whatever its depth. */
  static void endCurrent() {
    Flowpath fp = current.get();
    if (fp != null)
      end(fp, "");
  }

  /** True when the instrumented method that calls the runtime now is the one that started the flowpath. */
  static boolean startedHere(Flowpath fp) {
    return fp.starter != null && entryFrame(fp.starter).equals(entryFrame(new Throwable()));
  }

  /** The first frame outside the runtime, with its depth from the bottom of the stack. */
  static String entryFrame(Throwable t) {
    StackTraceElement[] trace = t.getStackTrace();
    for (int i = 0; i < trace.length; i++)
      if (!trace[i].getClassName().startsWith("com.dorrerio.ndutils."))
        return trace[i].getClassName() + "." + trace[i].getMethodName() + "@" + (trace.length - i);
    return "";
  }

  /** The thread lets go of its flowpath; the flowpath goes on where it was handed (Undertow's exchange). */
  public static void reset() {
    current.remove();
  }
}
