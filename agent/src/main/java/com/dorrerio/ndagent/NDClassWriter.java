/*
 * Answers ASM's common-superclass queries during frame computation by resolving both types through
 * a class loader, with configured fallback answers when resolution fails.
 */
package com.dorrerio.ndagent;

import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDSettings;

public class NDClassWriter  extends ClassWriter {

    boolean isEntrypointClass = false;
    String className = "";
    ClassLoader loader;
    
    public NDClassWriter(ClassReader classReader, int flags) {
        super(classReader, flags);
    }
    
    public NDClassWriter(ClassLoader loader, int flags, boolean isEntrypointClass, String className) {
        super(flags);
        this.isEntrypointClass = isEntrypointClass;
        this.className = className;
        this.loader = loader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        // Uses the loader of the class being transformed; without one, it uses an empty anonymous
        // ClassLoader whose parent is the system class loader.
        ClassLoader loader = null;
        try {
            if (this.loader != null)
                loader = this.loader;
            else
                loader = new ClassLoader() {};
        } catch (Exception e) {
        }
        
        ClassInfo info1;
        ClassInfo info2;
        try {
            info1 = new ClassInfo(type1, loader);
            info2 = new ClassInfo(type2, loader);
        } catch (Throwable e) {
            // A resolution failure is settled by the safety-net mode. Mode 1 always answers
            // java/lang/Object. Mode 2 answers Throwable for entry-point classes when either type
            // is in UnknownThrowableTypeSet, answers Object for other entry-point classes, and
            // rethrows for the rest. Any other mode rethrows.
            if (NDSettings.ndBCISettings.getRemoveSafetyNetMode() == 1) {
                return "java/lang/Object";
            } else if (NDSettings.ndBCISettings.getRemoveSafetyNetMode() == 2) {
                if (isEntrypointClass) {
                    if (NDClassTypeConfig.UnknownThrowableTypeSet.contains(type1) || NDClassTypeConfig.UnknownThrowableTypeSet.contains(type2)) {
                        return "java/lang/Throwable";
                    } else {
                        return "java/lang/Object";
                    }
                } else {
                    throw new RuntimeException(e); 
                }
            } 
            throw new RuntimeException(e);
        }
        
        if (info1.isAssignableFrom(info2)) {
            return type1;
        }
        if (info2.isAssignableFrom(info1)) {
            return type2;
        }
        // When neither type accepts the other and either one is an interface, the answer is
        // java/lang/Object.
        if (info1.isInterface() || info2.isInterface()) {
            return "java/lang/Object";
        } else {
            // Climbs type1's superclasses until one accepts type2. For example,
            // java/util/ArrayList and java/util/LinkedList meet at java/util/AbstractList.
            while (true) {
                info1 = info1.getSuperclass();
                if (info1.isAssignableFrom(info2)) {
                    return info1.getType().getInternalName();
                }
            }
        }  
    }
    
   
}
