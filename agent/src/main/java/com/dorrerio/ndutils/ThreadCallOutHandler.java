package com.dorrerio.ndutils;

/** Thread, executor and reactive hand-offs: the parent's flowpath is saved with the task and set in the child thread. */
public class ThreadCallOutHandler {

  public static int getExecutorTraceLevel() {
    return NDSettings.getInt("executorTraceLevel", 0);
  }
}
