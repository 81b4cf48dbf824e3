/*
 * Reads the instrumentation profile and the list of classes to redefine from the settings. A
 * method is instrumented when the profile, a targeted interface, the entry-point list or the Play
 * map names it, and already loaded classes are retransformed through the JVM's Instrumentation
 * handle.
 */
package com.dorrerio.ndutils;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The instrumentation profile (methods to instrument) and the requests a collector would send, read from the settings. */
public class NDInstrumentManager {

  /**
   * Null until assigned; while it is null, retransform does nothing.
   */
  public static Instrumentation instrumentation;
  static List<String> profile, classesToRedefine;
  static Set<String> currentInstrMap = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  static void init() {
    profile = NDSettings.getList("instrProfile");
    classesToRedefine = NDSettings.getList("classesToRedefine");
  }

  public static boolean isMethodToInstrument(String fqm) {
    return NDClassTypeConfig.inList(profile, fqm) || NDInterfaceProcessor.isInterfaceMethod(fqm)
        || NDEntryPointsProcessor.NDEntryPointList.contains(fqm) || NDClassTypeConfig.isPlayMethod(fqm);
  }

  /**
   * A class is in the profile when a pattern's class part equals it, or when a pattern matches the
   * class name followed by a dot.
   */
  static boolean isClassInProfile(String cl) {
    for (String p : profile)
      if (NDHelper.classOf(p).equals(cl) || NDHelper.matches(p, cl + "."))
        return true;
    return false;
  }

  /** The class dump request: original bytes of every class, instrumented bytes of the classes to redefine. */
  public static boolean isCreateJadFileRequest() {
    return NDSettings.getBool("classDumpRequest", false);
  }

  public static boolean isClassToRedefine(String cl) {
    return NDClassTypeConfig.inList(classesToRedefine, cl);
  }

  public static void addMethodInCurrentInstrMap(String fqm) {
    currentInstrMap.add(fqm);
  }

  /** Retransforms an already loaded class so that the transformer sees it again. */
  public static void retransform(Class<?> cls) {
    try {
      // Classes the JVM reports as not modifiable are skipped. Any Throwable from
      // retransformClasses, errors included, is logged and not rethrown.
      if (instrumentation != null && instrumentation.isModifiableClass(cls))
        instrumentation.retransformClasses(cls);
    } catch (Throwable e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDInstrumentManager", "retransform", "Cannot retransform " + cls.getName(), e);
    }
  }
}
