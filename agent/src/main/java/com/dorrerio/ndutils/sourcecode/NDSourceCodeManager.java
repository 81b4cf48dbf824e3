/*
 * Keeps the source-capture settings and a map from each class name to the jar recorded for it.
 * init must run before isCodeCapturingEnabled or isTargeted, since both read the targeted list
 * that init sets. Saving a jar both stores it and writes a CLASS_JAR record, while removing a
 * class drops only the stored entry.
 */
package com.dorrerio.ndutils.sourcecode;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Source capture: the jar of each class that "sourceCaptureClasses" targets is saved and recorded. */
public class NDSourceCodeManager {

  public static int exSrcTraceLevel = 0;
  public static Map<String, Object> classNameToLoaderMap = new ConcurrentHashMap<String, Object>();
  static Map<String, String> jarOfClass = new ConcurrentHashMap<String, String>();
  static List<String> targeted;

  public static void init() {
    exSrcTraceLevel = NDSettings.getInt("sourceCaptureTraceLevel", 0);
    targeted = NDSettings.getList("sourceCaptureClasses");
  }

  public static boolean isCodeCapturingEnabled() {
    return !targeted.isEmpty();
  }

  public static boolean isCodeCapturingForArgumentsEnabled() {
    // Read from the settings on every call rather than kept by init like the other options.
    return NDSettings.getBool("sourceCaptureArguments", false);
  }

  public static boolean isTargeted(String cls) {
    return NDClassTypeConfig.inList(targeted, cls);
  }

  public static void saveJarInfoForCurrentLoadedClass(String cls, String jar) {
    jarOfClass.put(cls, jar);
    NDSys.writeRecord("CLASS_JAR", cls, jar);
  }

  public static void removeJUIDForCurrentClass(String cls) {
    jarOfClass.remove(cls);
  }
}
