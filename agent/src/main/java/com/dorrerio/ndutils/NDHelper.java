package com.dorrerio.ndutils;

/** Shared names and pattern rules of the agent. */
public class NDHelper {

  /** Name of the header (HTTP) and message property (JMS) that carries the flowpath id. */
  public static String headerName = "X-ND-FlowpathId";
  public static int logLevel = 0;

  public static int getMethodId(String fqm) {
    return NDMethodManager.addMethodAtMethodDiscovery(fqm, (byte) 0);
  }

  /** True when the class is one of the interfaces that the settings target. */
  public static boolean isInInterfaces(String cl) {
    return NDInterfaceProcessor.targetedInterfaces.contains(cl);
  }

  /** The class part of a method pattern: "a.b.C.m(I)V" and "a.b.C.m" give "a.b.C". */
  public static String classOf(String fqm) {
    int paren = fqm.indexOf('(');
    String s = paren < 0 ? fqm : fqm.substring(0, paren);
    int dot = s.lastIndexOf('.');
    return dot < 0 ? s : s.substring(0, dot);
  }

  /** True when one of the method names or patterns is of the class. */
  public static boolean isClassOfAny(Iterable<String> fqms, String cl) {
    for (String fqm : fqms)
      if (classOf(fqm).equals(cl))
        return true;
    return false;
  }

  /**
   * A pattern names a class or method exactly ("a.b.C", "a.b.C.m(I)V"), a method by name in all its forms ("a.b.C.m"),
   * or everything under a prefix ending in '.' or '*' ("a.b.", "a.b.C.*", "a.b.C.m*").
   */
  public static boolean matches(String pattern, String name) {
    if (pattern.equals(name))
      return true;
    if (pattern.endsWith("*"))
      return name.startsWith(pattern.substring(0, pattern.length() - 1));
    if (pattern.endsWith("."))
      return name.startsWith(pattern);
    int paren = name.indexOf('(');
    return paren > 0 && pattern.indexOf('(') < 0 && pattern.equals(name.substring(0, paren));
  }

  /** Calls a public method of an application object by name (the runtime cannot name application types). */
  public static Object invoke(Object target, String method, Object... args) {
    if (target == null)
      return null;
    try {
      for (java.lang.reflect.Method m : target.getClass().getMethods()) {
        if (m.getName().equals(method) && m.getParameterTypes().length == args.length && accepts(m.getParameterTypes(), args)) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    } catch (Throwable e) {
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDHelper", "invoke", method + " on " + target.getClass().getName() + ": " + e);
    }
    return null;
  }

  /** An overload takes the arguments (Undertow's request has getHeader(String) and getHeader(HttpString)). */
  static boolean accepts(Class<?>[] types, Object[] args) {
    for (int i = 0; i < types.length; i++)
      if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i]))
        return false;
    return true;
  }

  /** Reads a field of an object, declared in its class or a super class. */
  public static Object getField(Object target, String name) {
    for (Class<?> c = target == null ? null : target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException e) {
        // look in the super class
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /** Sets a field that the adapters add (public, in the object's class or a super class). */
  public static void setField(Object target, String name, Object value) {
    try {
      java.lang.reflect.Field f = target.getClass().getField(name);
      f.setAccessible(true);
      f.set(target, value);
    } catch (Exception e) {
      if (NDSys.getBCITrace() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDHelper", "setField", name + ": " + e);
    }
  }
}
