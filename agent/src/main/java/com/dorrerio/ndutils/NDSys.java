/*
 * Holds the agent runtime's shared state and the static methods that instrumented code calls. init
 * must run first: it loads NDSettings, copies the settings used on hot paths into static fields,
 * opens the records file, and then initialises the other managers in a fixed order. The remaining
 * getters read NDSettings on every call. Every event goes through writeRecord, which takes the
 * flowpath id from NDTransactionManager, so an entry method starts its flowpath before it writes a
 * record. Per-thread state lives in ThreadLocals, and async servlet requests are tracked across
 * threads in asyncRequests.
 */
package com.dorrerio.ndutils;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The runtime that the injected code calls: flowpaths, service entries, method timings and the records they write,
 * and the settings that the adapters read while they instrument.
 */
public class NDSys {

  /**
   * Maps a fully qualified method name to the exception class that generateException always throws
   * there. init fills it from the "exceptionMethods" entries.
   */
  public static Map<String, String> exceptionListFields = new ConcurrentHashMap<String, String>();
  public static int bciTraceLevel = 0;
  public static boolean enableAutoDetectPlayEntryPoint = false;
  public static boolean enableExecuteBatch = true;
  public static String JavaxOrJakarta = "javax";

  /**
   * Records go to standard output until init replaces this with the data file. Every record from
   * every thread is written through it.
   */
  static PrintStream data = System.out;
  static boolean trycatchMode = true;
  /**
   * init replaces the whole list rather than changing it in place, and injectOutBoundFailureHavoc
   * reads the reference once per call.
   */
  static List<String> outboundFailureRules = new java.util.ArrayList<String>();
  /**
   * One generator is shared by the percentage draws of generateException and
   * injectOutBoundFailureHavoc.
   */
  static final Random random = new Random();

  /** Reads the settings file and sets up the records file and the agent's log. */
  public static void init(String settingsFile) throws Exception {
    // Settings are loaded first because every line below reads them.
    NDSettings.load(settingsFile);
    Server.TestRunIDValue = NDSettings.get("testRunId", "0");
    bciTraceLevel = NDSettings.getInt("bciTraceLevel", 0);
    NDHelper.logLevel = NDSettings.getInt("logLevel", 0);
    NDHelper.headerName = NDSettings.get("headerName", NDHelper.headerName);
    enableAutoDetectPlayEntryPoint = NDSettings.getBool("autoDetectPlayEntryPoint", false);
    enableExecuteBatch = NDSettings.getBool("enableExecuteBatch", true);
    JavaxOrJakarta = NDSettings.get("javaxOrJakarta", "javax");
    // Each entry is split on a literal '|', which is escaped because split takes a regex.
    // "a.B.m|java.io.IOException" maps a.B.m to IOException, and a bare "a.B.m" maps to
    // RuntimeException. A method listed twice keeps its last class.
    for (String e : NDSettings.getList("exceptionMethods")) {
      String[] parts = e.split("\\|");
      exceptionListFields.put(parts[0], parts.length > 1 ? parts[1] : "java.lang.RuntimeException");
    }
    trycatchMode = NDSettings.getBool("enableTrycatchMode", true);
    outboundFailureRules = NDSettings.getList("outboundFailureMethods");
    String log = NDSettings.get("logFile", "");
    // The agent's log is opened only when logFile is not empty.
    if (log.length() > 0)
      NDListener.open(log);
    // The file is opened in append mode, so records from earlier runs stay, and with autoflush, so
    // each println reaches the file at once. It is opened before the managers below initialise, so
    // any record they write goes to the file.
    data = new PrintStream(new FileOutputStream(NDSettings.get("dataFile", "ndagent-data.log"), true), true, "UTF-8");
    NDClassTypeConfig.init();
    NDInstrumentManager.init();
    NDMethodMonitor.init();
    NDInterfaceProcessor.init();
    AddDelay.init();
    com.dorrerio.ndutils.sourcecode.NDSourceCodeManager.init();
    com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider.init();
    com.dorrerio.ndutils.tracePointLogging.TracePointProcessor.init();
    com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager.init();
  }

  /** One record: kind, flowpath id, thread, then the record's own fields, '|' separated. */
  public static void writeRecord(String kind, Object... fields) {
    // Outside a flowpath the id field is "-".
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    StringBuilder sb = new StringBuilder(kind).append('|').append(fp == null ? "-" : String.valueOf(fp.id)).append('|')
        .append(Thread.currentThread().getName());
    // Newlines become spaces and '|' becomes '/', so a record always stays one line that splits
    // cleanly on '|'. A null field becomes empty. For example, writeRecord("X", "a|b", null) on
    // thread main outside a flowpath writes "X|-|main|a/b|".
    for (Object f : fields)
      sb.append('|').append(f == null ? "" : String.valueOf(f).replace('\n', ' ').replace('|', '/'));
    data.println(sb);
  }

  static long millis(long startNanos) {
    // Truncates to whole milliseconds: 2,500,000 ns gives 2.
    return (System.nanoTime() - startNanos) / 1000000L;
  }

  public static int getInstrLevel() {
    return NDSettings.getInt("instrLevel", 7);
  }

  public static int getBCITrace() {
    return bciTraceLevel;
  }

  public static int getEnableBCIErrorLog() {
    return NDSettings.getInt("enableBCIErrorLog", 1);
  }

  public static int getLogInstrCodeValue() {
    return NDSettings.getInt("logInstrCode", 0);
  }

  public static String getPathToDumpByteCode() {
    String path = NDSettings.get("byteCodeDumpPath", "InsClassInByteCode");
    // A slash is added when missing, so callers can append a file name: "dump" gives "dump/".
    return path.endsWith("/") ? path : path + "/";
  }

  public static int getSQLQueryCaching() {
    return NDSettings.getInt("sqlQueryCaching", 1);
  }

  public static int getExceptionPct() {
    return NDSettings.getInt("exceptionPct", 0);
  }

  public static String getMethodForException() {
    return NDSettings.get("exceptionPctMethod", "");
  }

  // ---------------- method profile ----------------

  public static long dumpMethodEntry(int methodId, long threadId, long startTime) {
    writeRecord("METHOD_ENTRY", methodId, NDMethodManager.getMethodName(methodId));
    // The returned nanoTime is the entryTime that the injected code passes back to dumpMethodExit.
    return System.nanoTime();
  }

  public static void dumpMethodExit(int methodId, long threadId, long entryTime, long startTime) {
    writeRecord("METHOD_EXIT", methodId, NDMethodManager.getMethodName(methodId), duration(entryTime, startTime));
  }

  static long duration(long entryNanos, long startMillis) {
    // The nanosecond entry value is preferred. A value of 0 means no entry time was taken, so the
    // millisecond start is used instead: entryNanos 0, startMillis 1000 and a current time of 1250
    // give 250.
    return entryNanos != 0 ? millis(entryNanos) : System.currentTimeMillis() - startMillis;
  }

  /** Throws the exception configured for the method, or, by percentage, the one configured for the methods named. */
  public static void generateException(String fqm) {
    String cls = exceptionListFields.get(fqm);
    // A method not listed throws only by percentage. nextInt(100) yields 0..99, so exceptionPct 25
    // throws on draws 0..24, 0 never throws, and 100 always throws.
    if (cls == null) {
      if (random.nextInt(100) >= getExceptionPct())
        return;
      cls = NDSettings.get("exceptionPctClass", "java.lang.RuntimeException");
    }
    Throwable t;
    try {
      // The class is loaded through the thread's context class loader so application exception
      // classes can be found, and it needs a public (String) constructor. Any failure, including a
      // class that is not a Throwable, falls back to a RuntimeException that names the class.
      t = (Throwable) Class.forName(cls, true, Thread.currentThread().getContextClassLoader()).getConstructor(String.class)
          .newInstance("Injected by ndagent in " + fqm);
    } catch (Exception e) {
      t = new RuntimeException("Injected by ndagent in " + fqm + " (" + cls + ")");
    }
    writeRecord("EXCEPTION_INJECTED", fqm, t.getClass().getName());
    // sneakyThrow lets even a checked Throwable leave this method, which declares none, so the
    // caller of the instrumented method receives it unchanged.
    NDSys.<RuntimeException>sneakyThrow(t);
  }

  @SuppressWarnings("unchecked")
  public static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
    // The cast to T is erased, so nothing is checked at run time. With T inferred as
    // RuntimeException, callers need not declare checked exceptions.
    throw (T) t;
  }

  // ---------------- service entries ----------------

  /** Servlet entry: starts the flowpath, named after the servlet until the request names it. */
  public static long dumpServiceMethodEntryWithPageName(int methodId, long threadId, long startTime, Object page) {
    // The new flowpath has no parent. It is named after the page object's class when one is given,
    // otherwise after the method.
    NDTransactionManager.start(page == null ? NDMethodManager.getMethodName(methodId) : page.getClass().getName(), null);
    writeRecord("SERVICE_ENTRY", methodId, NDMethodManager.getMethodName(methodId));
    return System.nanoTime();
  }

  public static long dumpServiceMethodEntryWithoutPageName(int methodId, long threadId, long startTime, String fqm) {
    NDTransactionManager.start(fqm, null);
    writeRecord("SERVICE_ENTRY", methodId, fqm);
    return System.nanoTime();
  }

  public static void dumpServiceMethodExit(int methodId, long threadId, long entryTime, long startTime) {
    // The exit record is written before the flowpath ends, so it still carries the flowpath's id.
    writeRecord("SERVICE_EXIT", methodId, NDMethodManager.getMethodName(methodId), duration(entryTime, startTime));
    NDTransactionManager.exit("");
  }

  /** Ends the flowpath of the thread; a thread that runs its parent's flowpath only lets go of it. */
  public static void resetTrxId() {
    if (!ThreadCallOutHandler.resetChild())
      NDTransactionManager.endCurrent();
  }

  /**
   * An exception passes through an instrumented method: recorded once in the flowpath; the flowpath ends only in the
   * method that started it (a thread that runs its parent's lets go of it), and the exception goes on to the caller.
   */
  public static void resetTrxId(int methodId, Throwable t) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    if (fp != null) {
      // recordException writes at most one record per exception, so an exception crossing several
      // instrumented methods of one flowpath is recorded once.
      recordException(methodId, t);
      if (!ThreadCallOutHandler.resetChild() && NDTransactionManager.startedHere(fp))
        NDTransactionManager.endCurrent();
    }
    // The exception is always rethrown, even outside a flowpath, so the instrumented method
    // behaves as it did without the agent.
    NDSys.<RuntimeException>sneakyThrow(t);
  }

  /** An exception that passes through a service entry: recorded once in its flowpath; the entry's exit code ends it. */
  public static void recordException(int methodId, Throwable t) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // A record is written only when add reports the exception as newly added to the flowpath's
    // exceptions.
    if (fp != null && fp.exceptions.add(t))
      writeRecord("EXCEPTION", NDMethodManager.getMethodName(methodId), t.getClass().getName(), t.getMessage());
  }

  // ---------------- FP cookie and X-header ----------------

  public static String getFPHeaderName() {
    return NDSettings.get("fpCookieName", "NDFP");
  }

  public static String getCookieDomainName() {
    String domain = NDSettings.get("cookieDomain", "");
    // An empty setting is returned as null.
    return domain.length() == 0 ? null : domain;
  }

  /** Cookie value: test run and flowpath, so that a later request or a log line can be tied to the flowpath. */
  public static String getCookieValueWithSessionId(Object response, int entryOrExit) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // Test run "42" with flowpath 7 gives "42-7". Outside a flowpath the id part is 0. The value
    // depends only on the test run and the current flowpath.
    return Server.TestRunIDValue + "-" + (fp == null ? 0 : fp.id);
  }

  public static boolean isXheaderSet() {
    return getXHeaderName().length() > 0;
  }

  public static String getXHeaderName() {
    return NDSettings.get("xHeaderName", "");
  }

  public static String getXHeaderValue(Object response, int entryOrExit) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // ms is the time in milliseconds since the flowpath started, for example "tr=42;fp=7;ms=130".
    // Outside a flowpath both fp and ms are 0.
    return "tr=" + Server.TestRunIDValue + ";fp=" + (fp == null ? 0 : fp.id) + ";ms=" + (fp == null ? 0 : millis(fp.startNanos));
  }

  // ---------------- try/catch mode, failure injection, service depth ----------------

  /** When on, the handlers that the adapters add around callouts report the exception and pass it on. */
  public static boolean isEnableTrycatchMode() {
    return trycatchMode;
  }

  /**
   * Failure injection for outbound calls: a method that "outboundFailureMethods=pattern|percent,..." names throws
   * "outboundFailureException" (unchecked) that percent of the time, right after the agent's entry code.
   */
  public static void injectOutBoundFailureHavoc() {
    List<String> rules = outboundFailureRules;
    if (rules.isEmpty())
      return;
    // Element 1 of a fresh stack trace is the frame that called this method, that is, the
    // instrumented outbound method whose class.method the rules are matched against.
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    String method = caller.getClassName() + "." + caller.getMethodName();
    for (String rule : rules) {
      // A rule "pattern|30" fires on draws 0..29 of 0..99, which is 30% of calls. A rule with no
      // percent always fires. A percent that is not a number makes parseInt throw
      // NumberFormatException. Rules are tried in order, and the first that fires throws, so later
      // rules draw nothing.
      String[] parts = rule.split("\\|");
      if (NDHelper.matches(parts[0], method) && random.nextInt(100) < (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 100)) {
        String cls = NDSettings.get("outboundFailureException", "java.lang.IllegalStateException");
        RuntimeException e;
        try {
          // The class is loaded with Class.forName, so this class's loader is used rather than the
          // context loader used by generateException. A class that cannot be built or is not a
          // RuntimeException falls back to IllegalStateException.
          e = (RuntimeException) Class.forName(cls).getConstructor(String.class).newInstance("Outbound failure injected by ndagent");
        } catch (Exception ex) {
          e = new IllegalStateException("Outbound failure injected by ndagent");
        }
        writeRecord("FAILURE_INJECTED", method, e.getClass().getName());
        throw e;
      }
    }
  }

  public static void resetServiceMethodDepthForPlay() {
    // remove drops the thread's value, so the next get on this thread returns null.
    serviceDepth.remove();
  }

  static final ThreadLocal<int[]> serviceDepth = new ThreadLocal<int[]>();

  // ---------------- SQL parameters of prepared statements: one SQL_PARAMETER record each ----------------

  static void sqlParameter(int index, Object value, Object statement) {
    // The statement's SQL is looked up for each parameter, so every record names the SQL it binds
    // to. Primitive values are boxed and written with String.valueOf.
    writeRecord("SQL_PARAMETER", NDSQLProcessor.sqlOf(statement), index, value);
  }

  public static void dumpStringSQLParameter(int index, String value, Object statement) {
    sqlParameter(index, value, statement);
  }

  public static void dumpIntegerSQLParameter(int index, int value, Object statement) {
    sqlParameter(index, value, statement);
  }

  public static void dumpLongSQLParameter(int index, long value, Object statement) {
    sqlParameter(index, value, statement);
  }

  public static void dumpFloatSQLParameter(int index, float value, Object statement) {
    sqlParameter(index, value, statement);
  }

  public static void dumpDoubleSQLParameter(int index, double value, Object statement) {
    sqlParameter(index, value, statement);
  }

  public static void dumpBooleanSQLParameter(int index, boolean value, Object statement) {
    sqlParameter(index, value, statement);
  }

  public static void dumpDateSQLParameter(int index, java.sql.Date value, Object statement) {
    sqlParameter(index, value, statement);
  }

  public static void dumpTimeStampSQLParameter(int index, java.sql.Timestamp value, Object statement) {
    sqlParameter(index, value, statement);
  }

  // ---------------- JMS: consume entries and send callouts ----------------

  /** A consumed message starts the flowpath, named after its destination, tied to the sender's flowpath by the header. */
  static void jmsEntry(Object destination, Object header) {
    // The destination name is tried through three getters in turn, and the first non-null one
    // wins. If all are null, the destination's own string is used. The "JMS:" prefix is what
    // handleBackendCallForJMSAtExit checks for.
    Object name = NDHelper.invoke(destination, "getPhysicalName");
    if (name == null)
      name = NDHelper.invoke(destination, "getQueueName");
    if (name == null)
      name = NDHelper.invoke(destination, "getTopicName");
    NDTransactionManager.start("JMS:" + (name == null ? destination : name), header == null ? null : header.toString());
  }

  public static void initOnServiceEntryMethodForActiveMQ(String destination, Object header) {
    jmsEntry(destination, header);
  }

  /**
   * Here the header comes first and the destination second, while jmsEntry takes the destination
   * first.
   */
  public static void initOnServiceEntryMethodForIBMMQ(String header, Object destination) {
    jmsEntry(destination, header);
  }

  public static void initOnServiceEntryMethodForGenericJMS(String header, Object destination) {
    jmsEntry(destination, header);
  }

  /** Spring's listener container: the message gives destination and header. */
  public static void initOnEntryPointMethodJMX(Object session, Object message) {
    // The header is the message's string property named by NDHelper.headerName.
    jmsEntry(NDHelper.invoke(message, "getJMSDestination"), NDHelper.invoke(message, "getStringProperty", NDHelper.headerName));
  }

  public static long dumpJMSServiceCallEntryWithPageName(int methodId, long threadId, long startTime, Object destination) {
    jmsEntry(destination, null);
    writeRecord("SERVICE_ENTRY", methodId, NDMethodManager.getMethodName(methodId));
    return System.nanoTime();
  }

  /** End of consuming a message: one JMS_CONSUME record with destination, sender's flowpath and duration. */
  public static void handleBackendCallForJMSAtExit() {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // Only flowpaths started by jmsEntry carry the "JMS:" prefix, and substring(4) drops it:
    // "JMS:orders" gives "orders". A missing parent is written as an empty field.
    if (fp != null && fp.name.startsWith("JMS:"))
      writeRecord("JMS_CONSUME", fp.name.substring(4), fp.parent == null ? "" : fp.parent, millis(fp.startNanos));
  }

  /** The header value that ties a callout's receiver to this flowpath; null outside a flowpath. */
  public static String getTierCallTrxId() {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // Uses the same "testRun-flowpathId" format as the cookie value, for example "42-7".
    return fp == null ? null : Server.TestRunIDValue + "-" + fp.id;
  }

  /**
   * Per-thread state of an outbound send. depth counts nested entries, and startNanos and
   * destination go into the JMS_SEND record.
   */
  static class Backend {
    int depth, stackDepth;
    long startNanos;
    Object destination;
  }

  /**
   * initialValue gives each thread its own Backend on first use, so get never returns null.
   */
  static final ThreadLocal<Backend> backend = new ThreadLocal<Backend>() {
    protected Backend initialValue() {
      return new Backend();
    }
  };

  public static void entryOnBackendCall() {
    backend.get().depth++;
  }

  /** The outermost send of a nest of them writes one JMS_SEND record. */
  public static void exitOnBackendCall() {
    Backend b = backend.get();
    // The depth > 0 check keeps an unmatched exit from driving depth below zero. For two nested
    // entries (depth 2), the first exit leaves 1 and writes nothing, and the second leaves 0 and
    // writes the record.
    if (b.depth > 0 && --b.depth == 0)
      writeRecord("JMS_SEND", b.destination, getTierCallTrxId(), millis(b.startNanos), "OK");
  }

  /** A send that threw never came back to its exit: it is recorded as failed, once. */
  static void failAbandonedBackendCall() {
    Backend b = backend.get();
    if (b.depth > 0) {
      // Resetting depth to 0 means a later exit writes nothing, so a failed send yields exactly
      // one FAILED record.
      b.depth = 0;
      writeRecord("JMS_SEND", b.destination, getTierCallTrxId(), millis(b.startNanos), "FAILED");
    }
  }

  public static void handleHTTPBackendCallMonitor() {
    // While no send is open, the destination left by the previous send is cleared.
    if (backend.get().depth == 0)
      backend.get().destination = null;
  }

  // ---------------- Undertow and servlet async processing ----------------

  /** Undertow's root handler or servlet handler: the exchange's flowpath, or a new one, with its request record. */
  public static void initOnServiceMethodEntryForUnderTow(String header, String uri, String query, String method, Object exchange, long startTime) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    // A new flowpath is started when the thread has none, or when it runs one inherited from a
    // parent. Otherwise the current flowpath is reused and no second HTTP_REQUEST is written, so
    // nested handlers of one exchange share it.
    if (fp == null || ThreadCallOutHandler.inherited.get() != null) {
      fp = NDTransactionManager.start(uri, header);
      fp.depth = 0;
      Object headers = NDHelper.invoke(exchange, "getRequestHeaders");
      // The request's content type is cached on the flowpath, so checkRequestContentType finds it
      // set and does not look it up.
      fp.requestContentType = (String) NDHelper.invoke(headers, "getFirst", "Content-Type");
      writeRecord("HTTP_REQUEST", method, uri, query, header == null ? "" : header, headers);
    }
    // The flowpath is stored in the exchange's cavTransactionContext field, whether it is new or
    // reused.
    NDHelper.setField(exchange, "cavTransactionContext", fp);
  }

  /** End of the exchange: the flowpath ends. */
  public static void resetTrxIdForUnderTow() {
    NDTransactionManager.endCurrent();
  }

  /**
   * Holds an async request's flowpath from processAsyncStart until processAsyncComplete removes
   * it, keyed by request hash. A second start with the same hash replaces the first entry.
   */
  static final Map<Integer, NDTransactionManager.Flowpath> asyncRequests = new ConcurrentHashMap<Integer, NDTransactionManager.Flowpath>();

  /** startAsync: the flowpath outlives the service method, until the async context completes. */
  public static void processAsyncStart(int requestHash, String fqm) {
    NDTransactionManager.Flowpath fp = NDTransactionManager.get();
    if (fp != null) {
      fp.async = true;
      asyncRequests.put(requestHash, fp);
      writeRecord("ASYNC_START", fqm);
    }
  }

  /** dispatch: the request goes on in the thread that dispatches it, and in the one the container dispatches it to. */
  public static void processAsyncDispatch(Object response, String fqm, int requestHash) {
    // A hash that was never started as async leaves flowpaths untouched, but the ASYNC_DISPATCH
    // record is written regardless.
    NDTransactionManager.Flowpath fp = asyncRequests.get(requestHash);
    if (fp != null) {
      fp.dispatched = true;
      // Jetty runs the dispatched request in its HttpChannel, a runnable class: the flowpath is handed to it
      Object channel = NDHelper.invoke(response, "getHttpChannel");
      if (channel != null)
        ThreadCallOutHandler.byTask.put(channel, fp);
      // The dispatching thread adopts the async flowpath only when it has none of its own.
      if (NDTransactionManager.get() == null)
        NDTransactionManager.set(fp);
    }
    writeRecord("ASYNC_DISPATCH", fqm);
  }

  /** complete: the response is recorded and the async request's flowpath ends. */
  public static void processAsyncComplete(Object response, String fqm, int requestHash) {
    // remove makes completion one-shot: a second complete for the same hash returns at once.
    NDTransactionManager.Flowpath fp = asyncRequests.remove(requestHash);
    if (fp == null)
      return;
    NDTransactionManager.Flowpath own = NDTransactionManager.get();
    // The async flowpath is made current only while the response is recorded and the flowpath
    // ends, so those records carry its id. Afterwards the thread's own flowpath is restored, or
    // cleared if it was the one that just ended.
    NDTransactionManager.set(fp);
    NDHttpCapture.dumpHttpResponseInNormalCase(response);
    NDTransactionManager.end(fp, "");
    NDTransactionManager.set(own == fp ? null : own);
  }

  /** Starts a flowpath on this thread (or goes one entry deeper into the one it runs). */
  public static void startFlowpath(String name, String parent) {
    NDTransactionManager.start(name, parent);
  }

  // ---------------- Play ----------------

  /** A Play action: the flowpath with its request record (header, method, query, URI, correlation id, business transaction). */
  public static void initOnServiceMethodEntryForPlay(String header, String method, String query, String uri, String correlationId, String bt) {
    NDTransactionManager.start(uri, header);
    // The correlation id and business transaction are joined into the last field. A null value
    // appears as "null" through string concatenation.
    writeRecord("HTTP_REQUEST", method, uri, query, header == null ? "" : header, "correlationId=" + correlationId + ";bt=" + bt);
  }

  /** Name of the request header that carries the business transaction. */
  public static String getBTHeader(String method, String query, String uri) {
    return NDSettings.get("btHeaderName", "X-ND-BT");
  }

  public static String getCorrelationIdHeader() {
    return NDSettings.get("correlationIdHeader", "X-Correlation-ID");
  }

  /** Play's query string map, as name=value pairs. */
  public static String processPlayMap(Map map) {
    StringBuilder sb = new StringBuilder();
    if (map != null) {
      for (Object o : map.entrySet()) {
        Map.Entry e = (Map.Entry) o;
        Object v = e.getValue();
        // A value that is an Object[] gives one pair per element: {a=[1,2], b=x} gives
        // "a=1&a=2&b=x", in the map's iteration order. An empty array gives no pair, and a null
        // map gives "". Keys and values are written without URL encoding.
        for (Object one : v instanceof Object[] ? (Object[]) v : new Object[] {v})
          sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(one);
      }
    }
    return sb.toString();
  }

  public static String getCookieValueForUnHandledException() {
    // Returns the same value as the cookie for the current flowpath, "testRun-flowpathId".
    return getCookieValueWithSessionId(null, 1);
  }

  public static String getCookieValueForHandledExceptionForPlay() {
    return getCookieValueWithSessionId(null, 1);
  }
}
