package com.dorrerio.ndutils.heapprofiler;

import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Heap profiler: counts the objects that the constructors of "heapProfilerClasses" create; every "heapProfilerSampleRate"-th
 * object of a class is a HEAP_SAMPLE record with its count so far, and the totals per class are HEAP_TOTAL records when
 * the JVM exits.
 */
public class NDHeapProfilerManager {

  public static boolean heapProfilerSessionPass1 = false;
  static List<String> classes;
  static int sampleRate = 1;
  static final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

  public static void init() {
    classes = NDSettings.getList("heapProfilerClasses");
    sampleRate = Math.max(1, NDSettings.getInt("heapProfilerSampleRate", 1));
    heapProfilerSessionPass1 = NDSettings.getBool("heapProfilerSessionPass1", false);
    if (!classes.isEmpty())
      Runtime.getRuntime().addShutdownHook(new Thread("ndagent-heap-totals") {
        public void run() {
          for (Map.Entry<String, AtomicLong> e : counts.entrySet())
            NDSys.writeRecord("HEAP_TOTAL", e.getKey(), e.getValue().get());
        }
      });
  }

  public static boolean isProfiledClass(String cls) {
    return com.dorrerio.ndutils.NDClassTypeConfig.inList(classes, cls);
  }

  /** End of a profiled class's constructor: the object counts here unless the constructor of a profiled sub class follows. */
  public static void processObjAndGetSample(Object obj, String ctorClass) {
    for (Class<?> c = obj.getClass(); c != null && !c.getName().equals(ctorClass); c = c.getSuperclass())
      if (isProfiledClass(c.getName()))
        return;
    processObjAndGetSample(obj);
  }

  static void processObjAndGetSample(Object obj) {
    String cls = obj.getClass().getName();
    AtomicLong count = counts.get(cls);
    if (count == null) {
      counts.putIfAbsent(cls, new AtomicLong());
      count = counts.get(cls);
    }
    long n = count.incrementAndGet();
    if (n % sampleRate == 0) {
      NDObjectTagger.setTag(obj);
      NDSys.writeRecord("HEAP_SAMPLE", cls, n);
    }
  }

  /** In java.lang.Object.<init> while the first pass of a session runs: every object counts. */
  public static void objectInitSize(Object obj) {
    if (heapProfilerSessionPass1 && isProfiledClass(obj.getClass().getName()))
      processObjAndGetSample(obj);
  }
}
