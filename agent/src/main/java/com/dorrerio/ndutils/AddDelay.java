package com.dorrerio.ndutils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delay injection: "delayMethods=fqm|millis[|cpu],..." makes the named methods take that much longer,
 * waiting, or busy (CPU hogging) with "|cpu".
 */
public class AddDelay {

  public static Map<Integer, Long> putDelayInMethodmap = new ConcurrentHashMap<Integer, Long>();
  static Map<Integer, Boolean> cpuHogging = new ConcurrentHashMap<Integer, Boolean>();
  static Map<String, String[]> delays = new ConcurrentHashMap<String, String[]>();

  static void init() {
    for (String d : NDSettings.getList("delayMethods"))
      delays.put(d.split("\\|")[0], d.split("\\|"));
  }

  /** True when delays are configured; registers the delay of the method being discovered. */
  public static boolean isDelayMethodsAvailable() {
    return !delays.isEmpty();
  }

  /** Called when a method gets its id: a configured delay is put in the map under that id. */
  static void onMethodDiscovered(String fqm, int id) {
    for (Map.Entry<String, String[]> e : delays.entrySet()) {
      if (NDHelper.matches(e.getKey(), fqm)) {
        String[] d = e.getValue();
        putDelayInMethodmap.put(id, d.length > 1 ? Long.parseLong(d[1].trim()) : 0L);
        cpuHogging.put(id, d.length > 2 && d[2].trim().equalsIgnoreCase("cpu"));
      }
    }
  }

  public static long getDelayTimeInMethod(int methodId) {
    Long delay = putDelayInMethodmap.get(methodId);
    return delay == null ? 0L : delay;
  }

  public static boolean ifDelayWithCpuHogging(int methodId) {
    return Boolean.TRUE.equals(cpuHogging.get(methodId));
  }
}
