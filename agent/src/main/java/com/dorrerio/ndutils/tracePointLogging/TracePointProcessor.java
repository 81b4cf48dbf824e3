package com.dorrerio.ndutils.tracePointLogging;

import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Trace points: "tracePoints=fqm|line,..." captures, at that line, the arguments, locals and fields in scope,
 * and the method's return value; each capture is a TRACE_POINT record (and a line in the application's logger when one is set).
 */
public class TracePointProcessor {

  public static Map<String, Map<Integer, TracePoint>> tracePointConfMap = new ConcurrentHashMap<String, Map<Integer, TracePoint>>();

  public static void init() {
    for (String tp : NDSettings.getList("tracePoints")) {
      String[] parts = tp.split("\\|");
      int line = Integer.parseInt(parts[1].trim());
      Map<Integer, TracePoint> lines = tracePointConfMap.get(parts[0]);
      if (lines == null)
        tracePointConfMap.put(parts[0], lines = new ConcurrentHashMap<Integer, TracePoint>());
      lines.put(line, new TracePoint(parts[0], line));
    }
  }

  /** True when a method of the class has a trace point. */
  public static boolean isTracedClass(String cls) {
    return com.dorrerio.ndutils.NDHelper.isClassOfAny(tracePointConfMap.keySet(), cls);
  }

  /** The logger stand-in when the application's logger type is not set: the class name. */
  public static Object getDummyObj(String cls) {
    return cls;
  }

  public static void processContent(Object logger, String fqm, int line, HashMap values, long seq, boolean isVoid) {
    Map<String, Object> sorted = new TreeMap<String, Object>();
    for (Object e : values.entrySet()) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
      sorted.put(String.valueOf(entry.getKey()), entry.getValue());
    }
    String content = fqm + ":" + line + " " + sorted;
    NDSys.writeRecord("TRACE_POINT", fqm, line, sorted.toString());
    if (!(logger instanceof String))
      com.dorrerio.ndutils.NDHelper.invoke(logger, "info", content);
  }

  public static void processRetValue(Object value, String fqm, long seq) {
    NDSys.writeRecord("TRACE_POINT", fqm, -1, String.valueOf(value));
  }
}
