/*
 * Builds, for each class being transformed, a chain of ASM class visitors in front of the writer,
 * and can inline JSR/RET in every method. visit() reads the class name and its direct interfaces.
 * chain() then picks adapters from NDClassTypeConfig, the heap profiler, trace points and pending
 * meta-data requests, wrapping each new adapter around the chain built so far. The static helpers
 * work on raw class bytes before any visitor exists. isSelectedByType and
 * isImplementingTargetedInterface decide whether what a class implements makes it of interest; the
 * second also registers interface methods with NDInterfaceProcessor so the instrumentation checks
 * find them later.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndagent.jms.NDJMSMessageConsumerAdapter;
import com.dorrerio.ndagent.jms.NDJMSMessageProducerAdapter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDInterfaceProcessor;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.heapprofiler.NDHeapProfilerManager;
import com.dorrerio.ndutils.sourcecode.NDClassMetaDetailsProvider;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.commons.JSRInlinerAdapter;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The dispatcher: from the class it sees (name, super class, interfaces) it chains the adapters that apply in front of
 * the writer, and inlines JSR/RET when asked.
 */
public class ClassAdapter extends ClassVisitor {

  /**
   * Internal names with slashes, the form ClassReader reports interfaces in. They are compared
   * only with a class's direct interfaces, never with those of its super classes.
   */
  static final List<String> OKHTTP_CALLBACKS = Arrays.asList("okhttp3/Callback");
  static final List<String> MONGO_CALLBACKS = Arrays.asList("com/mongodb/async/SingleResultCallback", "com/mongodb/internal/async/SingleResultCallback");

  /**
   * When set, a class named in the DB interface list also gets DBAdapter and MethodCalloutAdapter.
   */
  private final boolean chkInterface;
  /**
   * When set, visitMethod wraps every non-null method visitor the chain returns.
   */
  private final boolean jsrInlinerRequired;

  public ClassAdapter(int api, ClassVisitor cv, boolean chkInterface, boolean jsrInlinerRequired) {
    // the reader hands on Java 11+ class attributes (nest members, records), which need the current API
    super(Opcodes.ASM9, cv);
    this.chkInterface = chkInterface;
    this.jsrInlinerRequired = jsrInlinerRequired;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The chain must replace cv before super.visit, because ClassVisitor.visit forwards to cv;
    // that is how the class header reaches the first adapter. A class without interfaces gets an
    // empty array, because chain() wraps the array in a list.
    cv = chain(name.replace('/', '.'), interfaces == null ? new String[0] : interfaces, cv);
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // JSRInlinerAdapter sits outside the chain's method visitor. It buffers the whole method and
    // replays it at visitEnd with subroutines inlined, so no adapter in the chain sees a JSR or
    // RET. A null visitor is returned as it is.
    if (jsrInlinerRequired && mv != null)
      mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
    return mv;
  }

  /** The adapters for the class, the one nearest the reader first. */
  ClassVisitor chain(String cls, String[] interfaces, ClassVisitor next) {
    // Each adapter is wrapped around next, so the first one added sits next to the writer and the
    // last one added gets the reader's events first. Example with the default lists and no other
    // condition met: org.postgresql.jdbc.PgStatement gets PostgresAdapter (the else-if takes the
    // Postgres case before DBAdapter), then MethodCalloutAdapter because isDBClass includes
    // Postgres classes, then MethodAdapter. The trace line then reads
    // "org.postgresql.jdbc.PgStatement: PostgresAdapter MethodCalloutAdapter MethodAdapter".
    int api = Opcodes.ASM9;
    List<String> itfs = Arrays.asList(interfaces);
    // Collects adapter names for the BCI trace line only; each name starts with a space.
    StringBuilder used = new StringBuilder();
    // the entry adapters write frames of their own: they stand next to the writer
    if (NDClassTypeConfig.isEntryClassOfKind(cls, "jms")) {
      next = new JMSAdapter(api, next);
      used.append(" JMSAdapter");
    }
    // auto-detection adds the controller methods to the entry maps before PlayAdapter asks about each method
    boolean playDetection = NDSys.enableAutoDetectPlayEntryPoint && !cls.startsWith("play.");
    // Classes under play. never get the collection adapter; while auto-detection is on, every
    // other class does.
    if (playDetection) {
      next = new PlayCollectionAdapter(api, next);
      used.append(" PlayCollectionAdapter");
    }
    // With auto-detection on, PlayAdapter is added to every class outside play., not just to those
    // in PlayClassEntryMap.
    if (NDClassTypeConfig.isPlayClass(cls) || playDetection) {
      next = new PlayAdapter(api, next);
      used.append(" PlayAdapter");
    }
    if (NDClassTypeConfig.isEntryClassOfKind(cls, "akka")) {
      next = new AkkaAdapter(api, next);
      used.append(" AkkaAdapter");
    }
    if (NDClassTypeConfig.isPostgresClass(cls)) {
      next = new PostgresAdapter(api, next);
      used.append(" PostgresAdapter");
    } else if (NDClassTypeConfig.isDBClass(cls) || NDClassTypeConfig.isNoSQLClass(cls) || (chkInterface && NDClassTypeConfig.isDBInterface(cls))) {
      next = new DBAdapter(api, next);
      used.append(" DBAdapter");
    }
    // This test is independent of the Postgres/DB branch above. Postgres and other DB classes
    // therefore get MethodCalloutAdapter too, and so do OkHttp callbacks, which get no DBAdapter.
    if (NDClassTypeConfig.isDBClass(cls) || (chkInterface && NDClassTypeConfig.isDBInterface(cls)) || containsAny(itfs, OKHTTP_CALLBACKS)) {
      next = new MethodCalloutAdapter(api, next);
      used.append(" MethodCalloutAdapter");
    }
    if (cls.startsWith("com.google.cloud.spanner.")) {
      next = new SpannerAdapter(api, next);
      used.append(" SpannerAdapter");
    }
    if (NDClassTypeConfig.isJMSProducerClass(cls)) {
      next = new NDJMSMessageProducerAdapter(api, next);
      used.append(" NDJMSMessageProducerAdapter");
    }
    if (NDClassTypeConfig.isJMSConsumerClass(cls)) {
      next = new NDJMSMessageConsumerAdapter(api, next);
      used.append(" NDJMSMessageConsumerAdapter");
    }
    if (cls.startsWith("io.undertow.")) {
      next = new UnderTowAdapter(api, next);
      used.append(" UnderTowAdapter");
    }
    if (NDClassTypeConfig.isAsyncClass(cls)) {
      next = new AsyncAdapter(api, next);
      used.append(" AsyncAdapter");
    }
    if (NDClassTypeConfig.isBodyCaptureClass(cls)) {
      next = new ReqResBodyCapturingAdapter(api, next);
      used.append(" ReqResBodyCapturingAdapter");
    }
    // ThreadAdapter and JavaCustomExecutorAdapter exclude each other. isClassThreadType is also
    // true for every executor type, so the type-0 test leaves executor classes, including those
    // registered by isSelectedByType, to the executor adapter alone.
    if (NDClassTypeConfig.isClassThreadType(cls) && NDClassTypeConfig.getExecutorType(cls) == 0) {
      next = new ThreadAdapter(api, next);
      used.append(" ThreadAdapter");
    }
    if (NDClassTypeConfig.getExecutorType(cls) != 0) {
      next = new JavaCustomExecutorAdapter(api, next);
      used.append(" JavaCustomExecutorAdapter");
    }
    if (NDClassTypeConfig.isReactorClass(cls)) {
      next = new ReactorAdapter(api, next);
      used.append(" ReactorAdapter");
    }
    if (containsAny(itfs, OKHTTP_CALLBACKS)) {
      next = new OkHttp3Adaptor(api, next);
      used.append(" OkHttp3Adaptor");
    }
    // The driver's own callback implementations under com.mongodb. are left out, the same filter
    // isSelectedByType applies.
    if (containsAny(itfs, MONGO_CALLBACKS) && !cls.startsWith("com.mongodb.")) {
      next = new MongoAsyncCallbackAdapter(api, next);
      used.append(" MongoAsyncCallbackAdapter");
    }
    if (NDClassTypeConfig.hasBTRule(cls)) {
      next = new MethodBusinessTrxAdapter(api, next);
      used.append(" MethodBusinessTrxAdapter");
    }
    // java.lang.Object gets MemoryAnalyserAdapter while heapProfilerSessionPass1 is set, even when
    // it is not a profiled class.
    if (NDHeapProfilerManager.isProfiledClass(cls) || (cls.equals("java.lang.Object") && NDHeapProfilerManager.heapProfilerSessionPass1)) {
      next = new MemoryAnalyserAdapter(api, next);
      used.append(" MemoryAnalyserAdapter");
    }
    // profile and monitoring list: MethodAdapter wraps only the methods they name
    next = new MethodAdapter(api, next);
    used.append(" MethodAdapter");
    // MethodAdapter is the one adapter every class gets. The trace-point and meta-data adapters
    // are wrapped around it, so they see the reader's events before it does.
    if (TracePointProcessor.isTracedClass(cls)) {
      next = new TracePointAdapter(api, next);
      used.append(" TracePointAdapter");
    }
    if (NDClassMetaDetailsProvider.pendingMetaDataReq.containsKey(cls)) {
      next = new NDClassMetaDetailsAdapter(api, next);
      used.append(" NDClassMetaDetailsAdapter");
    }
    if (NDSys.getBCITrace() > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "ClassAdapter", "chain", cls + ":" + used);
    return next;
  }

  /** A class loaded for the first time that implements a targeted interface: the interface's methods are profiled in it. */
  public static boolean isImplementingTargetedInterface(ClassLoader loader, String className, byte[] bytes) {
    // Nothing is registered unless interface targeting is on; a null class name returns false.
    if (!NDInterfaceProcessor.isInterfacesTargeted || className == null)
      return false;
    final String cls = className.replace('/', '.');
    // A null loader stands for the bootstrap loader; the system class loader is used in its place
    // to find interface class files.
    ClassLoader resources = loader == null ? ClassLoader.getSystemClassLoader() : loader;
    ClassReader reader = new ClassReader(bytes);
    List<String> itfs = new java.util.ArrayList<String>(Arrays.asList(reader.getInterfaces()));
    // The interfaces of every super class are added, so a class that inherits an interface through
    // its parent still counts. If a super class cannot be read, the walk stops and the error is
    // logged, but the interfaces gathered so far are kept.
    try {
      // and the interfaces of its super classes
      for (ClassInfo sup = reader.getSuperName() == null ? null : new ClassInfo(reader.getSuperName(), resources); sup != null; sup = sup.getSuperclass())
        itfs.addAll(Arrays.asList(sup.getInterfaces()));
    } catch (RuntimeException e) {
      NDListener.logBCIError(Server.TestRunIDValue, "ClassAdapter", "isImplementingTargetedInterface", "Cannot read a super class of " + cls, e);
    }
    boolean found = false;
    for (String itf : itfs) {
      // isInInterfaces is asked with the dotted name, while the resource lookup below keeps the
      // slash form. For example, com/x/Api is asked about as com.x.Api and read from
      // com/x/Api.class.
      if (!NDHelper.isInInterfaces(itf.replace('/', '.')))
        continue;
      try {
        InputStream in = resources.getResourceAsStream(itf + ".class");
        // SKIP_CODE is enough because only method names and descriptors are needed. Returning null
        // from visitMethod skips everything inside each method.
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
          @Override
          public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            // Each non-static method is registered under the implementing class's name, not the
            // interface's. A class a.B whose interface declares run()V adds "a.B.run()V", which
            // NDInstrumentManager.isMethodToInstrument checks through
            // NDInterfaceProcessor.isInterfaceMethod. Static interface methods are skipped because
            // the class does not implement them.
            if ((access & Opcodes.ACC_STATIC) == 0)
              NDInterfaceProcessor.addInterfaceMethod(cls + "." + name + desc);
            return null;
          }
        }, ClassReader.SKIP_CODE);
        in.close();
        // found becomes true once any targeted interface has been read. An interface whose class
        // file is missing or unreadable is logged and does not count.
        found = true;
      } catch (Exception e) {
        NDListener.logBCIError(Server.TestRunIDValue, "ClassAdapter", "isImplementingTargetedInterface", "Cannot read interface " + itf, e);
      }
    }
    return found;
  }

  /** True when a method returns play.mvc.Result or CompletionStage<Result>: a controller action for auto-detection (Play's own classes are not). */
  static boolean hasPlayResultMethod(byte[] bytes) {
    // A one-element array, because the anonymous visitor cannot assign a local of the enclosing
    // method.
    final boolean[] found = new boolean[1];
    new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The descriptor test catches a method that returns Result directly. An async action's
        // descriptor is erased to CompletionStage, so only its generic signature shows the Result
        // type argument; signature is null for non-generic methods.
        found[0] |= desc.endsWith(")Lplay/mvc/Result;") || (signature != null && signature.contains("Ljava/util/concurrent/CompletionStage<Lplay/mvc/Result;>"));
        return null;
      }
    }, ClassReader.SKIP_CODE);
    return found[0];
  }

  static boolean containsAny(List<String> itfs, List<String> wanted) {
    for (String w : wanted)
      if (itfs.contains(w))
        return true;
    return false;
  }

  /**
   * Classes that the dispatch knows by what they implement: OkHttp and the application's Mongo async callbacks, and executor
   * implementations that NDClassMetaDataAnalyzer finds.
   */
  public static boolean isSelectedByType(String className, byte[] bytes, Class clazz) {
    // Class names arrive in internal slash form. Classes in the agent's own packages, including
    // the ASM classes under com/dorrerio/org/, are never selected.
    if (className == null || className.startsWith("com/dorrerio/nd") || className.startsWith("com/dorrerio/org/"))
      return false;
    ClassReader reader = new ClassReader(bytes);
    List<String> itfs = Arrays.asList(reader.getInterfaces());
    // the application's Mongo callbacks, not the driver's own
    if (containsAny(itfs, OKHTTP_CALLBACKS) || (containsAny(itfs, MONGO_CALLBACKS) && !className.startsWith("com/mongodb/")))
      return true;
    // With Play auto-detection on, any class outside play/ that has a method returning Result is
    // selected; chain() then adds the Play adapters to it.
    if (NDSys.enableAutoDetectPlayEntryPoint && !className.startsWith("play/") && hasPlayResultMethod(bytes))
      return true;
    // the analyzer reads the whole class: only for a class with interfaces or an executor for super class
    boolean mayBeExecutor = !itfs.isEmpty() || NDClassMetaDataAnalyzer.nodesExecutorImpl.containsKey(reader.getSuperName()) || clazz != null;
    if (mayBeExecutor && NDSettings.getBool("executorAutoDetect", true) && NDClassMetaDataAnalyzer.isClassImplementsExecutorInterfaces(bytes, className, clazz)) {
      // Registering the dotted name makes getExecutorType return 2 for this class, so chain()
      // gives it JavaCustomExecutorAdapter and not ThreadAdapter.
      NDClassTypeConfig.addExecutorImplClass(className.replace('/', '.'));
      return true;
    }
    return false;
  }
}
