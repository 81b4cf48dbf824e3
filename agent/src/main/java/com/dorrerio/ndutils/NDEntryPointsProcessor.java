package com.dorrerio.ndutils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Entry points found while the application runs (Play auto-detection) and the executor rules. */
public class NDEntryPointsProcessor {

  public static Set<String> PlayFqmCollection = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  public static Set<String> NDEntryPointList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  /** op 1 adds key with its kind to the map, any other op removes it. */
  public static void addOrRemoveFromMaps(String kind, int op, String key, Map<String, String> map) {
    if (op == 1)
      map.put(key, kind);
    else
      map.remove(key);
  }

  /** The argument index of the Runnable that a custom executor method takes: "executorMethods=fqm|index". */
  public static int getRunnableIndex(String fqm) {
    for (String s : NDClassTypeConfig.executorMethods) {
      String[] parts = s.split("\\|");
      if (NDHelper.matches(parts[0], fqm))
        return parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
    }
    return -1;
  }

  /** True when the loaded class implements Executor, ExecutorService or ScheduledExecutorService; it becomes an executor class. */
  public static boolean isExecutorImplCheckUsingClsObj(Class clazz, String className) {
    if (clazz.isInterface() || !java.util.concurrent.Executor.class.isAssignableFrom(clazz))
      return false;
    NDClassTypeConfig.addExecutorImplClass(className.replace('/', '.'));
    return true;
  }
}
