package com.dorrerio.ndutils;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinTask;

/** More of the runtime that the injected code calls: callouts, hand-offs and the transaction context. */
public class NDSysEx {

  /** The application's logger type for trace points: SLF4J, LOGBACK, LOG4J, LOG4J2 or OTHER. */
  public static String getLoggerType() {
    return NDSettings.get("loggerType", "OTHER");
  }

  /** The agent's own code failed inside an instrumented method: logged, the application goes on. */
  public static void handleExceptionInCallouts(Throwable t) {
    NDListener.logBCIError(Server.TestRunIDValue, "NDSysEx", "handleExceptionInCallouts", "Exception in the agent's injected code", t);
  }

  // ---------------- end of hand-offs: the child lets go of its parent's flowpath ----------------

  public static boolean checkResetTrxidForRun() {
    return ThreadCallOutHandler.resetChild();
  }

  public static void checkResetTrxidForRun(Throwable t) {
    ThreadCallOutHandler.resetChild();
    NDSys.sneakyThrow(t);
  }

  public static void checkResetTrxidForThreadPoolExecutor(Runnable task) {
    ThreadCallOutHandler.resetChild();
  }

  public static void checkResetTrxidForThreadPoolExecutor(Callable<?> task) {
    ThreadCallOutHandler.resetChild();
  }

  public static void checkResetTrxidForThreadPoolExecutor(Throwable t, Runnable task) {
    ThreadCallOutHandler.resetChild();
    NDSys.sneakyThrow(t);
  }

  public static boolean checkResetTrxid(ForkJoinTask<?> task) {
    return ThreadCallOutHandler.resetChild();
  }

  public static void checkResetTrxid(Throwable t, ForkJoinTask<?> task) {
    ThreadCallOutHandler.resetChild();
    NDSys.sneakyThrow(t);
  }

  public static boolean checkResetTrxidForTibco(int jobHash) {
    return ThreadCallOutHandler.resetChild();
  }

  public static void checkResetTrxidForTibco(int jobHash, Throwable t) {
    ThreadCallOutHandler.resetChild();
    NDSys.sneakyThrow(t);
  }

  // ---------------- Spanner: the client's own objects, read by reflection ----------------

  static volatile String spannerBackend;

  /** The database that getDatabaseClient(DatabaseId) opens is the backend of the Spanner calls. */
  public static void fetchSpannerBackendName(Object databaseId) {
    Object name = NDHelper.invoke(databaseId, "getName");
    spannerBackend = String.valueOf(name == null ? databaseId : name);
  }

  public static String fetchSpannerQuery(Object statement) {
    Object sql = NDHelper.invoke(statement, "getSql");
    return sql == null ? String.valueOf(statement) : sql.toString();
  }

  public static String createReadQuery(String table) {
    return "READ " + table;
  }

  /** The tables and operations of the mutations written. */
  public static String createWriteQuery(Object mutations) {
    StringBuilder sb = new StringBuilder("WRITE");
    if (mutations instanceof Iterable)
      for (Object m : (Iterable<?>) mutations)
        sb.append(' ').append(NDHelper.invoke(m, "getOperation")).append(' ').append(NDHelper.invoke(m, "getTable"));
    return sb.toString();
  }

  // ---------------- JMS ----------------

  public static Object getDestinationName(Object producer) {
    return NDHelper.invoke(producer, "getDestination");
  }

  /** Start of a send: the destination and start of the outermost send on this thread. */
  public static void handleGenericJmsCalls(Object destination, long startTime, long nanos) {
    NDSys.Backend b = NDSys.backend.get();
    if (b.depth == 0) {
      b.destination = destination;
      b.startNanos = nanos;
    }
  }

  /** setMessageListener: the listener's class is retransformed so that its onMessage is a JMS entry. */
  public static void retranformMessageListener(Object listener) {
    if (listener == null)
      return;
    NDClassTypeConfig.addJMSListenerClass(listener.getClass().getName());
    NDInstrumentManager.retransform(listener.getClass());
  }
}
