/*
 * Writes the agent's trace and error lines, one pipe-separated line per event, to System.err until
 * open() points it at a file; for example "time|ERROR|run|thread|ClassAdapter|chain|message".
 */
package com.dorrerio.ndutils;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The agent's own log: trace and error lines, filtered by the trace levels of the settings. */
public class NDListener {

  static PrintStream log = System.err;

  static void open(String file) throws Exception {
    // Appends to an existing file, flushes on every println, and writes UTF-8.
    log = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
  }

  private static void write(String level, String testRunId, String cls, String method, String msg) {
    // A new SimpleDateFormat on each call, because that class is not thread-safe.
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    // Locking the stream keeps lines from different threads from interleaving.
    synchronized (log) {
      log.println(time + "|" + level + "|" + testRunId + "|" + Thread.currentThread().getName() + "|" + cls + "|" + method + "|" + msg);
    }
  }

  /**
   * Not filtered here; callers check the trace level first, as ClassAdapter does with getBCITrace.
   */
  public static void logBCITrace(String testRunId, String cls, String method, String msg) {
    write("TRACE", testRunId, cls, method, msg);
  }

  public static void logBCIError(String testRunId, String cls, String method, String msg) {
    // Error lines are dropped unless getEnableBCIErrorLog is above 0.
    if (NDSys.getEnableBCIErrorLog() > 0)
      write("ERROR", testRunId, cls, method, msg);
  }

  public static void logBCIError(String testRunId, String cls, String method, String msg, Throwable e) {
    StringWriter sw = new StringWriter();
    // The stack trace is rendered before the level check, so it is built even when error logging
    // is off.
    e.printStackTrace(new PrintWriter(sw));
    logBCIError(testRunId, cls, method, msg + " " + sw);
  }
}
