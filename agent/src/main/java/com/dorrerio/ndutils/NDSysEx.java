package com.dorrerio.ndutils;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinTask;

/** More of the runtime that the injected code calls: callouts, hand-offs and the transaction context. */
public class NDSysEx {

  /** The application's logger type for trace points: SLF4J, LOGBACK, LOG4J, LOG4J2 or OTHER. */
  public static String getLoggerType() {
    return NDSettings.get("loggerType", "OTHER");
  }

  /** The agent's own code failed inside an instrumented method: recorded and logged, the application goes on. */
  public static void handleExceptionInCallouts(Throwable t) {
    NDSys.writeRecord("AGENT_ERROR", t.getClass().getName() + ": " + t.getMessage());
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

  /** The producer's destination; a closed producer refuses getDestination, its ProducerInfo still has it. */
  public static Object getDestinationName(Object producer) {
    Object destination = NDHelper.invoke(producer, "getDestination");
    return destination != null ? destination : NDHelper.invoke(NDHelper.getField(producer, "info"), "getDestination");
  }

  /** Start of a send: the destination and start of the outermost send on this thread. */
  public static void handleGenericJmsCalls(Object destination, long startTime, long nanos) {
    NDSys.Backend b = NDSys.backend.get();
    int stackDepth = new Throwable().getStackTrace().length;
    // not nested in the send that is open: that one threw
    if (b.depth > 0 && stackDepth <= b.stackDepth)
      NDSys.failAbandonedBackendCall();
    if (b.depth == 0) {
      b.destination = destination;
      b.startNanos = nanos;
      b.stackDepth = stackDepth;
    }
  }

  /** setMessageListener: the listener's class is retransformed so that its onMessage is a JMS entry. */
  public static void retranformMessageListener(Object listener) {
    if (listener == null)
      return;
    NDClassTypeConfig.addJMSListenerClass(listener.getClass().getName());
    NDInstrumentManager.retransform(listener.getClass());
  }

  // ---------------- Undertow: the flowpath travels with the exchange (field cavTransactionContext) ----------------

  /** A dispatched exchange goes on in this thread: its flowpath with it. */
  public static void setTransactionContext(Object exchange) {
    Object fp = NDHelper.getField(exchange, "cavTransactionContext");
    if (fp instanceof NDTransactionManager.Flowpath && (NDTransactionManager.get() == null || ThreadCallOutHandler.inherited.get() != null)) {
      ThreadCallOutHandler.inherited.remove();
      NDTransactionManager.set((NDTransactionManager.Flowpath) fp);
    }
  }

  public static void getAndSetTranxContext(Object exchange) {
    Object fp = NDHelper.getField(exchange, "cavTransactionContext");
    if (fp instanceof NDTransactionManager.Flowpath)
      NDTransactionManager.set((NDTransactionManager.Flowpath) fp);
  }

  public static boolean isCavTransactionContextSet(Object exchange) {
    return NDHelper.getField(exchange, "cavTransactionContext") != null;
  }

  public static void resetTransactionContext(Object exchange) {
    NDHelper.setField(exchange, "cavTransactionContext", null);
  }

  /** The handler or task that the exchange is dispatched to runs in this flowpath. */
  public static void retranformHttpHandlerOrRunnable(Object handlerOrRunnable) {
    ThreadCallOutHandler.save(ThreadCallOutHandler.byTask, handlerOrRunnable);
  }

  public static void transactionContextDisabled() {
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "transactionContextDisabled", "Exchange dispatched outside a flowpath");
  }

  public static void showContext() {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    if (NDSys.getBCITrace() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "NDSysEx", "showContext", "Async complete in flowpath " + (fp == null ? "-" : fp.id));
  }

  /** Depth of Undertow's nested service methods in this thread. */
  public static void callInitMethod() {
    int[] depth = NDSys.serviceDepth.get();
    if (depth == null)
      NDSys.serviceDepth.set(depth = new int[1]);
    depth[0]++;
  }

  public static void callExitMethod() {
    NDSys.resetServiceMethodDepthForPlay();
  }

  public static void handleServiceDepthForUderTow() {
    int[] depth = NDSys.serviceDepth.get();
    if (depth != null && --depth[0] <= 0)
      NDSys.serviceDepth.remove();
  }

  // ---------------- asynchronous callouts: OkHttp callbacks, Mongo callbacks ----------------

  static final ThreadLocal<Boolean> failing = new ThreadLocal<Boolean>();
  static final java.util.Set<Integer> failedCalls = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<Integer, Boolean>());

  public static int getHashCode(Object callback) {
    return callback.hashCode();
  }

  /** An OkHttp call completed: URL, status and duration, in the flowpath that enqueued it (the worker thread took it over). */
  public static void processAsyncCalloutEndCompleteCase(int callbackHash, Object response, String fqm) {
    Object request = NDHelper.invoke(response, "request");
    Object sent = NDHelper.invoke(response, "sentRequestAtMillis");
    Object received = NDHelper.invoke(response, "receivedResponseAtMillis");
    long duration = sent instanceof Long && received instanceof Long ? (Long) received - (Long) sent : -1;
    NDSys.writeRecord("HTTP_CALLOUT", NDHelper.invoke(request, "url"), NDHelper.invoke(response, "code"), duration, fqm);
  }

  /** Start of the failure path of a callback. */
  public static void entryOnFailedCall() {
    failing.set(Boolean.TRUE);
  }

  /** End of the failure path: the call counts as failed once. */
  public static void exitOnFailedCall(int callbackHash) {
    if (failing.get() != null) {
      failing.remove();
      failedCalls.add(callbackHash);
    }
  }

  public static void processAsyncCalloutEndFailedCase(int callbackHash, Throwable t, String fqm) {
    if (failedCalls.remove(callbackHash))
      NDSys.writeRecord("HTTP_CALLOUT", "", t.getClass().getName() + ": " + t.getMessage(), -1, fqm);
  }

  /** A Mongo async callback's onResult: the call that it answers ended. */
  public static void processAsyncCallComplete(int callbackHash, String fqm) {
    NDSys.writeRecord("ASYNC_CALLOUT_END", fqm);
  }
}
