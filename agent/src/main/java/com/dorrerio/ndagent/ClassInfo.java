package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;

/**
 * What NDClassWriter asks about a type to find common super classes, answered from the class bytes that the loader's
 * resources hold, without loading the class. A type that cannot be found throws.
 */
public class ClassInfo {

  private final Type type;
  private final ClassLoader loader;
  private final int access;
  private final String superName;
  private final String[] interfaces;

  public ClassInfo(String type, ClassLoader loader) {
    this.type = Type.getObjectType(type);
    this.loader = loader;
    InputStream in = loader.getResourceAsStream(type + ".class");
    if (in == null)
      throw new IllegalArgumentException("Class bytes not found: " + type);
    try {
      ClassReader reader = new ClassReader(in);
      access = reader.getAccess();
      superName = reader.getSuperName();
      interfaces = reader.getInterfaces();
    } catch (IOException e) {
      throw new IllegalArgumentException("Class bytes not readable: " + type, e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  public Type getType() {
    return type;
  }

  public boolean isInterface() {
    return (access & Opcodes.ACC_INTERFACE) != 0;
  }

  /** The internal names of the interfaces the type itself declares. */
  public String[] getInterfaces() {
    return interfaces;
  }

  /** The super class; java/lang/Object for interfaces, null for java/lang/Object. */
  public ClassInfo getSuperclass() {
    return superName == null ? null : new ClassInfo(superName, loader);
  }

  /** True when a value of type other may be assigned to this type. */
  public boolean isAssignableFrom(ClassInfo other) {
    if (type.equals(other.type) || "java/lang/Object".equals(type.getInternalName()))
      return true;
    for (String itf : other.interfaces)
      if (isAssignableFrom(new ClassInfo(itf, loader)))
        return true;
    ClassInfo sup = other.getSuperclass();
    return sup != null && isAssignableFrom(sup);
  }
}
