/*
 * Finds the loaded classes that implement an interface named in the settings and records that
 * interface's methods under the class's own name. init reads the targeted interface names and must
 * run first. isCurrClassImplementingTargetedInterface walks the class and its super classes, and
 * each interface's super interfaces. For every targeted interface it finds, it adds
 * "class.method(desc)" keys, which isInterfaceMethod later looks up.
 */
package com.dorrerio.ndutils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Interface targeting: the classes that implement an interface the settings name get that interface's methods instrumented. */
public class NDInterfaceProcessor {

  public static boolean isInterfacesTargeted = false;
  public static int interfaceTraceLevel = 0;
  static Set<String> targetedInterfaces = new HashSet<String>();
  // "class.method(desc)" of the interface methods in the classes found
  static Set<String> interfaceMethods = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  static void init() {
    targetedInterfaces = new HashSet<String>(NDSettings.getList("targetedInterfaces"));
    isInterfacesTargeted = !targetedInterfaces.isEmpty();
    interfaceTraceLevel = NDSettings.getInt("interfaceTraceLevel", 0);
  }

  public static boolean isCurrClassImplementingTargetedInterface(Class clazz) {
    if (clazz == null || clazz.isInterface())
      return false;
    boolean found = false;
    // Interfaces declared by super classes count too, but their methods are still keyed under
    // clazz's name, not the super class's.
    for (Class c = clazz; c != null; c = c.getSuperclass())
      for (Class itf : c.getInterfaces())
        found |= addInterfaceMethods(clazz, itf);
    return found;
  }

  private static boolean addInterfaceMethods(Class clazz, Class itf) {
    boolean found = false;
    if (targetedInterfaces.contains(itf.getName())) {
      for (Method m : itf.getMethods())
        interfaceMethods.add(clazz.getName() + "." + m.getName() + methodDescriptor(m));
      found = true;
    }
    // A class implementing Y, where Y extends the targeted X, is found through this recursion.
    for (Class sup : itf.getInterfaces())
      found |= addInterfaceMethods(clazz, sup);
    return found;
  }

  public static void addInterfaceMethod(String fqm) {
    interfaceMethods.add(fqm);
  }

  static boolean isInterfaceMethod(String fqm) {
    return interfaceMethods.contains(fqm);
  }

  static String methodDescriptor(Method m) {
    StringBuilder sb = new StringBuilder("(");
    for (Class p : m.getParameterTypes())
      sb.append(descriptor(p));
    return sb.append(')').append(descriptor(m.getReturnType())).toString();
  }

  static String descriptor(Class c) {
    // An array's getName is already descriptor form with dots, so "[Ljava.lang.String;" becomes
    // "[Ljava/lang/String;" and "[I" stays as it is.
    if (c.isArray())
      return c.getName().replace('.', '/');
    if (!c.isPrimitive())
      return "L" + c.getName().replace('.', '/') + ";";
    // These are pairs of primitive name and descriptor letter. For example, m(int, String)
    // returning void gives "(ILjava/lang/String;)V".
    String[] prims = {"int", "I", "long", "J", "boolean", "Z", "byte", "B", "char", "C", "short", "S", "float", "F", "double", "D", "void", "V"};
    for (int i = 0; i < prims.length; i += 2)
      if (prims[i].equals(c.getName()))
        return prims[i + 1];
    return "V";
  }
}
