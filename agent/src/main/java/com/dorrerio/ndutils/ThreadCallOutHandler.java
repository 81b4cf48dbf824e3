package com.dorrerio.ndutils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;

/**
 * Thread, executor and reactive hand-offs: the parent's flowpath is saved with the task (thread id, task, subscriber)
 * and set in the child thread when the task runs there; the child lets go of it when the task ends.
 */
public class ThreadCallOutHandler {

  static final Map<Object, NDTransactionManager.Flowpath> byTask =
      Collections.synchronizedMap(new WeakHashMap<Object, NDTransactionManager.Flowpath>());
  static final Map<Object, NDTransactionManager.Flowpath> byKey = new ConcurrentHashMap<Object, NDTransactionManager.Flowpath>();
  // set while this thread runs in a flowpath that it took from its parent
  static final ThreadLocal<Boolean> inherited = new ThreadLocal<Boolean>();
  static final ThreadLocal<Long> callStart = new ThreadLocal<Long>();

  public static int getExecutorTraceLevel() {
    return NDSettings.getInt("executorTraceLevel", 0);
  }

  static void save(Map<Object, NDTransactionManager.Flowpath> map, Object key) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    if (fp != null && key != null) {
      map.put(key, fp);
      if (getExecutorTraceLevel() > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "ThreadCallOutHandler", "save", "flowpath " + fp.id + " saved for " + key.getClass().getName());
    }
  }

  /** Takes the saved flowpath, unless this thread runs one of its own or the flowpath has ended. */
  static boolean setChild(NDTransactionManager.Flowpath fp) {
    if (fp != null && !fp.ended && NDTransactionManager.get() == null) {
      NDTransactionManager.set(fp);
      inherited.set(Boolean.TRUE);
      NDSys.writeRecord("THREAD_START", Thread.currentThread().getId());
      return true;
    }
    return false;
  }

  /** Lets go of a flowpath taken from the parent; true when there was one. */
  static boolean resetChild() {
    if (inherited.get() == null)
      return false;
    NDSys.writeRecord("THREAD_END", Thread.currentThread().getId());
    inherited.remove();
    NDTransactionManager.set(null);
    return true;
  }

  public static void saveParentThreadLocalsForNormalThread(long childThreadId) {
    save(byKey, childThreadId);
  }

  public static void setChildThreadLocals() {
    setChild(byKey.remove(Thread.currentThread().getId()));
  }

  public static void saveParentThreadLocalsForThreadPool(Runnable task) {
    save(byTask, task);
  }

  public static void saveParentThreadLocalsForThreadPool(ForkJoinTask<?> task) {
    save(byTask, task);
  }

  public static void setChildThreadLocalsForThreadPool(Runnable task) {
    setChild(byTask.get(task));
  }

  public static void setChildThreadLocalsForThreadPool(Callable<?> task) {
    setChild(byTask.get(task));
  }

  public static void setChildThreadLocalsForThreadPool(ForkJoinTask<?> task) {
    setChild(byTask.get(task));
  }

  public static void saveParentThreadLocalsForTibcoJob(int jobHash, long jobId) {
    save(byKey, jobHash + ":" + jobId);
  }

  public static void setChildThreadLocalsForTibcoJob(int jobHash, long jobId) {
    setChild(byKey.remove(jobHash + ":" + jobId));
  }

  /** A task handed on in a flowpath: it runs in that flowpath, and shows as the application's task. */
  static class FlowpathTask {
    final Object task;
    final NDTransactionManager.Flowpath fp;

    FlowpathTask(Object task, NDTransactionManager.Flowpath fp) {
      this.task = task;
      this.fp = fp;
    }

    public String toString() {
      return task.toString();
    }
  }

  static class FlowpathRunnable extends FlowpathTask implements Runnable {
    FlowpathRunnable(Runnable task, NDTransactionManager.Flowpath fp) {
      super(task, fp);
    }

    public void run() {
      boolean taken = setChild(fp); // a task run inline, in its parent's flowpath, leaves it as it was
      try {
        ((Runnable) task).run();
      } finally {
        if (taken)
          resetChild();
      }
    }
  }

  static class FlowpathCallable<V> extends FlowpathTask implements Callable<V> {
    FlowpathCallable(Callable<V> task, NDTransactionManager.Flowpath fp) {
      super(task, fp);
    }

    @SuppressWarnings("unchecked")
    public V call() throws Exception {
      boolean taken = setChild(fp);
      try {
        return ((Callable<V>) task).call();
      } finally {
        if (taken)
          resetChild();
      }
    }
  }

  /** A task handed to an executor that the agent found: wrapped once so that it runs in the submitting flowpath. */
  public static Runnable saveParentThreadLocalsForThreadPoolWrapperExecutor(Runnable task) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    return fp == null || task == null || task instanceof FlowpathTask ? task : new FlowpathRunnable(task, fp);
  }

  public static <V> Callable<V> saveParentThreadLocalsForThreadPoolWrapperExecutor(Callable<V> task) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    return fp == null || task == null || task instanceof FlowpathTask ? task : new FlowpathCallable<V>(task, fp);
  }

  /** Start and end of handing a task to an executor: one THREAD_CALLOUT record with the task and the time taken. */
  public static void entryOnThreadCall(Object task) {
    callStart.set(System.nanoTime());
  }

  public static void exitOnThreadCall(Object task) {
    Long start = callStart.get();
    if (start != null && NDTransactionManager.get() != null)
      NDSys.writeRecord("THREAD_CALLOUT", task == null ? "" : (task instanceof FlowpathTask ? ((FlowpathTask) task).task : task).getClass().getName(), NDSys.millis(start));
    callStart.remove();
  }

  public static void saveParentThreadLocalsForReactor(Object subscriber) {
    save(byTask, subscriber);
  }

  public static void setChildThreadLocalsForReactor(Object subscriber) {
    setChild(byTask.get(subscriber));
  }

  public static void resetReactor(Object subscriber) {
    resetChild();
  }
}
