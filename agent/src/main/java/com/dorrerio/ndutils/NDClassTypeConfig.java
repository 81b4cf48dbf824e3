/*
 * Holds the static lists and maps that classify classes and methods. init() fills them from
 * NDSettings with default names, and they answer the per-class and per-method questions that
 * ClassAdapter.chain and the method hooks ask. Most queries test a list with NDHelper.matches or
 * NDHelper.isClassOfAny; a few sets grow at run time as JMS listeners and executor implementations
 * are found. init() must run before the list queries, because the list fields stay null until then
 * and inList answers false for a null list. isMethodEntry returns its answer in a fresh
 * NDAgentFlags object and also in shared static fields that every call overwrites.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which classes and methods are of which kind, from the settings and the defaults that the adapters name.
 * isMethodEntry(fqm) also sets the flags that say what kind of entry point the method is.
 */
public class NDClassTypeConfig {

  /**
   * Returned by isMethodEntry. isMethodInsideEntryPoint is true for any kind found, callouts and
   * loggers included; isAkkaEntry is true only for kind akka.
   */
  public static class NDAgentFlags {
    public boolean isMethodInsideEntryPoint = false;
    public boolean isAkkaEntry = false;
  }

  // kind of the entry point last asked about through isMethodEntry
  public static boolean httpCallOut, jmsCall, jerseyCall, customCallOut, genericEntry, playEntryPoint, customLogger,
      customErrorLogger, hessianCallOut, entryForWeblogicJSP;
  public static boolean isPlayResultInterface = false;
  /**
   * Filled from playEntryPoints in init(), which never clears them, so entries added earlier
   * survive a re-init. The keys of PlayClassEntryMap are the NDHelper.classOf parts of the method
   * keys.
   */
  public static Map<String, String> PlayClassEntryMap = new ConcurrentHashMap<String, String>();
  public static Map<String, String> PlayMethodEntryMap = new ConcurrentHashMap<String, String>();
  /**
   * Replaced by a new set on every init(), not cleared in place.
   */
  public static Set<String> UnknownThrowableTypeSet = new HashSet<String>();

  /**
   * Registered in init() as an akka entry point, which makes akka.actor.typed.javadsl.Receive an
   * akka entry class and gives it AkkaAdapter in ClassAdapter.
   */
  static final String AKKA_RECEIVE = "akka.actor.typed.javadsl.Receive.receive(Lakka/actor/typed/TypedActorContext;Ljava/lang/Object;)Lakka/actor/typed/Behavior;";

  // entry point pattern -> kind
  static Map<String, String> entryPoints = new HashMap<String, String>();
  /**
   * Every list is replaced, not appended to, on each init(); the names passed to
   * NDSettings.getList there are the defaults.
   */
  static List<String> dbClasses, dbPreparedClasses, postgresClasses, mysqlPreparedClasses, microsoftPreparedClasses, db2PreparedClasses,
      dbInterfaces, noSQLClasses, logClasses, exceptionClasses, customLoggerClasses, customErrorLoggerClasses, threadClasses,
      threadMethods, runnableClasses, executorMethods, asyncMethods, kindClasses, jmsProducerClasses, jmsConsumerClasses,
      bodyCaptureClasses, reactorClasses;
  /**
   * These grow at run time through addJMSListenerClass and addExecutorImplClass, and init() leaves
   * them alone. They are concurrent sets so adds and reads can happen on different threads.
   */
  static Set<String> jmsListenerClasses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  static Set<String> executorImplClasses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  /**
   * Keyed by the method part of each btMethods rule, meaning the text before its first |.
   */
  static Map<String, NDMethodDataBT.NDMethodDataRuleBean> btRules = new HashMap<String, NDMethodDataBT.NDMethodDataRuleBean>();

  static void init() {
    // entryPoints is keyed by pattern. A pattern listed under two settings keeps the kind of the
    // later row in kinds, and the fixed entries below overwrite any settings entry with the same
    // key.
    entryPoints.clear();
    String[][] kinds = { {"entryPoints", "servlet"}, {"jerseyEntryPoints", "jersey"}, {"genericEntryPoints", "generic"},
        {"jmsEntryPoints", "jms"}, {"httpCallOuts", "httpCallOut"}, {"customCallOuts", "customCallOut"}, {"hessianCallOuts", "hessian"},
        {"weblogicJSPEntryPoints", "weblogicJSP"}, {"customLoggers", "customLogger"}, {"customErrorLoggers", "customErrorLogger"},
        {"akkaEntryPoints", "akka"} };
    for (String[] kind : kinds)
      for (String fqm : NDSettings.getList(kind[0]))
        entryPoints.put(fqm, kind[1]);
    // Default JMS entry points. Their classes also make isEntryClassOfKind(cl, "jms") true, so
    // ClassAdapter chains JMSAdapter for them.
    entryPoints.put("com.ibm.mq.jms.MQMessageConsumer$FacadeMessageListener.onMessage(Ljavax/jms/Message;)V", "jms");
    entryPoints.put("org.springframework.jms.listener.AbstractMessageListenerContainer.invokeListener(Ljavax/jms/Session;Ljavax/jms/Message;)V", "jms");
    entryPoints.put(AKKA_RECEIVE, "akka");
    // Each Play method goes into the method map, and its class part, from NDHelper.classOf, goes
    // into the class map that isPlayClass reads.
    for (String fqm : NDSettings.getList("playEntryPoints")) {
      PlayMethodEntryMap.put(fqm, "playEntryPoint");
      PlayClassEntryMap.put(NDHelper.classOf(fqm), "playEntryPoint");
    }
    dbClasses = NDSettings.getList("dbClasses", "org.postgresql.jdbc.PgStatement", "org.postgresql.jdbc.PgConnection",
        "com.mysql.cj.jdbc.StatementImpl", "com.mysql.cj.jdbc.ClientPreparedStatement", "com.mysql.cj.jdbc.ConnectionImpl",
        "java.sql.DriverManager", "org.apache.commons.dbcp.BasicDataSource");
    dbPreparedClasses = NDSettings.getList("dbPreparedClasses", "org.postgresql.jdbc.PgPreparedStatement", "com.mysql.cj.jdbc.ClientPreparedStatement");
    postgresClasses = NDSettings.getList("postgresClasses", "org.postgresql.jdbc.PgStatement");
    mysqlPreparedClasses = NDSettings.getList("mysqlPreparedClasses", "com.mysql.cj.jdbc.ClientPreparedStatement");
    microsoftPreparedClasses = NDSettings.getList("microsoftPreparedClasses", "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement");
    db2PreparedClasses = NDSettings.getList("db2PreparedClasses");
    dbInterfaces = NDSettings.getList("dbInterfaceClasses");
    noSQLClasses = NDSettings.getList("noSQLClasses", "com.google.cloud.spanner.SpannerImpl", "com.google.cloud.spanner.SpannerImpl$TransactionContextImpl",
        "com.google.cloud.spanner.SessionPool$AutoClosingReadContext", "com.google.cloud.spanner.SessionPool$PooledSession",
        "com.google.cloud.spanner.DatabaseClientImpl", "com.datastax.driver.core.SessionManager", "com.datastax.driver.core.RequestHandler",
        "com.datastax.driver.core.RequestHandler$SpeculativeExecution");
    logClasses = NDSettings.getList("logClasses");
    exceptionClasses = NDSettings.getList("exceptionClasses");
    customLoggerClasses = NDSettings.getList("customLoggerClasses");
    customErrorLoggerClasses = NDSettings.getList("customErrorLoggerClasses");
    // With threadInstrumentation off, thread classes and thread methods come only from the
    // settings, with no default names.
    if (NDSettings.getBool("threadInstrumentation", true)) {
      threadClasses = NDSettings.getList("threadClasses", "java.lang.Thread", "java.util.concurrent.ThreadPoolExecutor",
          "java.util.concurrent.ScheduledThreadPoolExecutor", "java.util.concurrent.ForkJoinTask", "java.util.concurrent.ForkJoinPool",
          "com.tibco.pe.core.JobDispatcher", "com.tibco.pe.core.JobDispatcher$JobCourier");
      threadMethods = NDSettings.getList("threadMethods", "java.lang.Thread.start()V", "java.lang.Thread.run()V",
          "java.util.concurrent.ThreadPoolExecutor.execute(Ljava/lang/Runnable;)V",
          "java.util.concurrent.ThreadPoolExecutor.beforeExecute(Ljava/lang/Thread;Ljava/lang/Runnable;)V",
          "java.util.concurrent.ThreadPoolExecutor.afterExecute(Ljava/lang/Runnable;Ljava/lang/Throwable;)V",
          "java.util.concurrent.ScheduledThreadPoolExecutor.delayedExecute(Ljava/util/concurrent/RunnableScheduledFuture;)V",
          "java.util.concurrent.ForkJoinTask.doExec()I", "java.util.concurrent.ForkJoinTask.doExec()V",
          "java.util.concurrent.ForkJoinTask.fork()Ljava/util/concurrent/ForkJoinTask;",
          "java.util.concurrent.ForkJoinPool.externalPush(Ljava/util/concurrent/ForkJoinTask;)V",
          "java.util.concurrent.ForkJoinPool.addSubmission(Ljava/util/concurrent/ForkJoinTask;)V",
          "com.tibco.pe.core.JobDispatcher.schedule(Lcom/tibco/pe/core/Job;)V",
          "com.tibco.pe.core.JobDispatcher$JobCourier.a(Lcom/tibco/pe/core/Job;)Z");
    } else {
      threadClasses = NDSettings.getList("threadClasses");
      threadMethods = NDSettings.getList("threadMethods");
    }
    runnableClasses = NDSettings.getList("runnableClasses", "org.eclipse.jetty.server.HttpChannel");
    executorMethods = NDSettings.getList("executorMethods");
    asyncMethods = NDSettings.getList("asyncMethods",
        "org.eclipse.jetty.server.Request.startAsync()Ljavax/servlet/AsyncContext;",
        "org.eclipse.jetty.server.Request.startAsync(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)Ljavax/servlet/AsyncContext;",
        "org.eclipse.jetty.server.AsyncContextState.dispatch", "org.eclipse.jetty.server.AsyncContextState.complete()V",
        "org.apache.catalina.connector.Request.startAsync()Ljavax/servlet/AsyncContext;",
        "org.apache.catalina.connector.Request.startAsync(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)Ljavax/servlet/AsyncContext;",
        "org.apache.catalina.core.AsyncContextImpl.dispatch", "org.apache.catalina.core.AsyncContextImpl.complete()V",
        "io.undertow.servlet.spec.HttpServletRequestImpl.startAsync()Ljavax/servlet/AsyncContext;",
        "io.undertow.servlet.spec.HttpServletRequestImpl.startAsync(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)Ljavax/servlet/AsyncContext;",
        "io.undertow.servlet.spec.AsyncContextImpl.dispatch", "io.undertow.servlet.spec.AsyncContextImpl.complete()V");
    // classes that an adapter names itself: they are entry classes of their kind
    kindClasses = NDSettings.getList("entryClasses", "io.undertow.server.Connectors", "io.undertow.server.HttpServerExchange",
        "io.undertow.servlet.handlers.ServletHandler", "io.undertow.servlet.spec.AsyncContextImpl", "io.undertow.servlet.spec.HttpServletRequestImpl",
        "io.undertow.servlet.spec.ServletPrintWriter", "io.undertow.servlet.spec.ServletOutputStreamImpl", "io.undertow.servlet.spec.ServletInputStreamImpl",
        "org.apache.catalina.connector.OutputBuffer", "org.apache.catalina.connector.InputBuffer", "org.apache.catalina.connector.Request",
        "org.apache.catalina.core.AsyncContextImpl", "org.eclipse.jetty.server.HttpOutput", "org.eclipse.jetty.server.HttpInput",
        "org.eclipse.jetty.server.Request", "org.eclipse.jetty.server.AsyncContextState",
        "org.apache.activemq.ActiveMQMessageProducer", "org.apache.activemq.ActiveMQMessageConsumer", "org.apache.activemq.ActiveMQSession",
        "org.apache.activemq.ActiveMQQueueSender", "org.apache.activemq.ActiveMQTopicPublisher",
        "reactor.core.publisher.", "rx.");
    jmsProducerClasses = NDSettings.getList("jmsProducerClasses", "org.apache.activemq.ActiveMQMessageProducer", "org.apache.activemq.ActiveMQMessageProducerSupport",
        "org.apache.activemq.ActiveMQQueueSender", "org.apache.activemq.ActiveMQTopicPublisher");
    jmsConsumerClasses = NDSettings.getList("jmsConsumerClasses", "org.apache.activemq.ActiveMQMessageConsumer");
    bodyCaptureClasses = NDSettings.getList("bodyCaptureClasses", "org.apache.catalina.connector.OutputBuffer",
        "org.apache.catalina.connector.InputBuffer", "org.eclipse.jetty.server.HttpOutput", "org.eclipse.jetty.server.HttpInput",
        "io.undertow.servlet.spec.ServletPrintWriter", "io.undertow.servlet.spec.ServletOutputStreamImpl",
        "io.undertow.servlet.spec.ServletInputStreamImpl");
    reactorClasses = NDSettings.getList("reactorClasses", "reactor.core.publisher.", "rx.");
    UnknownThrowableTypeSet = new HashSet<String>(NDSettings.getList("unknownThrowableTypes"));
    btRules.clear();
    // The key is the text before the first |, while parseRule receives the whole rule.
    // "com.x.Svc.pay()V|rest" is stored under "com.x.Svc.pay()V".
    for (String rule : NDSettings.getList("btMethods"))
      btRules.put(rule.split("\\|")[0], NDMethodDataBT.parseRule(rule));
  }

  /**
   * Returns true at the first pattern that matches; a null list, as before init(), returns false.
   */
  public static boolean inList(List<String> list, String name) {
    if (list == null)
      return false;
    for (String s : list)
      if (NDHelper.matches(s, name))
        return true;
    return false;
  }

  public static NDAgentFlags isMethodEntry(String fqm) {
    NDAgentFlags flags = new NDAgentFlags();
    String kind = null;
    // Every matching pattern overwrites kind, so when several match, the last one met in the
    // HashMap's unordered iteration decides. The Play lookup below is used only when nothing
    // matched.
    for (Map.Entry<String, String> e : entryPoints.entrySet())
      if (NDHelper.matches(e.getKey(), fqm))
        kind = e.getValue();
    if (kind == null && (PlayMethodEntryMap.containsKey(fqm) || NDEntryPointsProcessor.NDEntryPointList.contains(fqm)))
      kind = "play";
    // Each static flag is reassigned on every call, so it reflects only the latest fqm. Example: a
    // match of kind httpCallOut sets httpCallOut true, every other flag false, and
    // isMethodInsideEntryPoint true. Kinds servlet and akka set none of these fields.
    httpCallOut = "httpCallOut".equals(kind);
    jmsCall = "jms".equals(kind);
    jerseyCall = "jersey".equals(kind);
    customCallOut = "customCallOut".equals(kind);
    genericEntry = "generic".equals(kind);
    playEntryPoint = "play".equals(kind);
    customLogger = "customLogger".equals(kind);
    customErrorLogger = "customErrorLogger".equals(kind);
    hessianCallOut = "hessian".equals(kind);
    entryForWeblogicJSP = "weblogicJSP".equals(kind);
    flags.isMethodInsideEntryPoint = kind != null;
    flags.isAkkaEntry = "akka".equals(kind);
    return flags;
  }

  /**
   * Blind to kind: a class whose only pattern is a customLogger or callout counts as an entry
   * class too.
   */
  public static boolean isClassEntry(String cl) {
    return NDHelper.isClassOfAny(entryPoints.keySet(), cl) || inList(kindClasses, cl) || isJMSProducerClass(cl) || isJMSConsumerClass(cl) || isAsyncClass(cl) || isBodyCaptureClass(cl)
        || isReactorClass(cl);
  }

  /** True when the class declares an entry point of that kind. */
  public static boolean isEntryClassOfKind(String cl, String kind) {
    // A class is compared with equals to the class part of each pattern of the given kind, so only
    // the exact class that declares the pattern matches, not its subclasses.
    for (Map.Entry<String, String> e : entryPoints.entrySet())
      if (e.getValue().equals(kind) && NDHelper.classOf(e.getKey()).equals(cl))
        return true;
    return false;
  }

  public static boolean isJMSProducerClass(String cl) {
    return inList(jmsProducerClasses, cl);
  }

  public static boolean isJMSConsumerClass(String cl) {
    // Listener classes registered at run time count alongside the settings list.
    return inList(jmsConsumerClasses, cl) || jmsListenerClasses.contains(cl);
  }

  /** A MessageListener handed to setMessageListener: its onMessage goes through the consumer adapter. */
  public static void addJMSListenerClass(String cl) {
    jmsListenerClasses.add(cl);
  }

  public static boolean isAsyncClass(String cl) {
    // Async classes have no list of their own; they are the classes of the asyncMethods entries.
    return NDHelper.isClassOfAny(asyncMethods, cl);
  }

  public static boolean isBodyCaptureClass(String cl) {
    return inList(bodyCaptureClasses, cl);
  }

  public static boolean isReactorClass(String cl) {
    return inList(reactorClasses, cl);
  }

  public static boolean isDBClass(String cl) {
    // Covers the plain, prepared, MySQL prepared and Postgres lists. The Microsoft and DB2
    // prepared lists are not part of it.
    return inList(dbClasses, cl) || isDBPreparedClass(cl) || isMysqlPreparedClass(cl) || isPostgresClass(cl);
  }

  public static boolean isDBPreparedClass(String cl) {
    return inList(dbPreparedClasses, cl);
  }

  public static boolean isPostgresClass(String cl) {
    return inList(postgresClasses, cl);
  }

  public static boolean isMysqlPreparedClass(String cl) {
    return inList(mysqlPreparedClasses, cl);
  }

  public static boolean isMicrosoftPreparedClass(String cl) {
    return inList(microsoftPreparedClasses, cl);
  }

  public static boolean isDB2PreparedClass(String cl) {
    return inList(db2PreparedClasses, cl);
  }

  public static boolean isDBInterface(String cl) {
    return inList(dbInterfaces, cl);
  }

  public static boolean isNoSQLClass(String cl) {
    return inList(noSQLClasses, cl);
  }

  public static boolean isLogClass(String cl) {
    return inList(logClasses, cl);
  }

  public static boolean isClassExceptionType(String cl) {
    return inList(exceptionClasses, cl);
  }

  public static boolean isClassCustomLoggerType(String cl) {
    return inList(customLoggerClasses, cl);
  }

  public static boolean isClassCustomErrorLoggerType(String cl) {
    return inList(customErrorLoggerClasses, cl);
  }

  public static boolean isClassThreadType(String cl) {
    // Every executor type counts as a thread type; ClassAdapter tells the two apart by testing
    // getExecutorType against 0.
    return inList(threadClasses, cl) || getExecutorType(cl) != 0;
  }

  public static boolean isMethodThreadType(String fqm) {
    return inList(threadMethods, fqm);
  }

  /** 1: a Runnable or Callable the settings name, 2: an executor implementation, 3: a class with executor methods the settings name. */
  public static int getExecutorType(String cl) {
    // When a class is in several sources, the first test decides: runnable list, then executor
    // implementations, then executor methods. With the defaults,
    // org.eclipse.jetty.server.HttpChannel gives 1.
    if (inList(runnableClasses, cl))
      return 1;
    if (executorImplClasses.contains(cl))
      return 2;
    return NDHelper.isClassOfAny(executorMethods, cl) ? 3 : 0;
  }

  public static void addExecutorImplClass(String cl) {
    executorImplClasses.add(cl);
  }

  /**
   * Entries may carry fields after a |; only the part before the first | is matched against fqm.
   */
  public static boolean isMethodExecutorType(String fqm) {
    for (String s : executorMethods)
      if (NDHelper.matches(s.split("\\|")[0], fqm))
        return true;
    return false;
  }

  public static boolean isAsyncMethod(String fqm) {
    return inList(asyncMethods, fqm);
  }

  public static boolean isPlayClass(String cl) {
    return PlayClassEntryMap.containsKey(cl);
  }

  public static boolean isPlayMethod(String fqm) {
    return PlayMethodEntryMap.containsKey(fqm);
  }

  /** True when the class's methods are of interest: profile, monitoring list, business transactions, heap profiler, trace points, meta-data. */
  public static boolean getAllMethodFQC(String cl) {
    // True when any one of the six sources names the class; the result is a boolean, not a name.
    return NDInstrumentManager.isClassInProfile(cl) || NDMethodMonitor.isClassRetransformedForMonitoring(cl) || hasBTRule(cl)
        || NDHeapProfilerManager.isProfiledClass(cl) || TracePointProcessor.isTracedClass(cl) || NDClassMetaDetailsProvider.pendingMetaDataReq.containsKey(cl);
  }

  public static boolean hasBTRule(String cl) {
    return NDHelper.isClassOfAny(btRules.keySet(), cl);
  }

  public static NDMethodDataBT.NDMethodDataRuleBean getMethodBusinessTrxEntry(String fqm) {
    // Returns the first matching rule in HashMap iteration order, or null when none matches.
    for (Map.Entry<String, NDMethodDataBT.NDMethodDataRuleBean> e : btRules.entrySet())
      if (NDHelper.matches(e.getKey(), fqm))
        return e.getValue();
    return null;
  }
}
