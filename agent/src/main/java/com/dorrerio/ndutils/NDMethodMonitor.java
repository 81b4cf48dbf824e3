package com.dorrerio.ndutils;

import java.util.List;

/** The monitoring list: methods whose calls are recorded as the profile's are. */
public class NDMethodMonitor {

  static List<String> monitored;

  static void init() {
    monitored = NDSettings.getList("monitorMethods");
  }

  public static boolean isMethodInCurrentMonitoringList(String fqm) {
    return NDClassTypeConfig.inList(monitored, fqm);
  }

  public static boolean isClassRetransformedForMonitoring(String cl) {
    return NDHelper.isClassOfAny(monitored, cl);
  }
}
