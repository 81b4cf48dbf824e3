/*
 * Decides whether a class being loaded is an executor implementation.
 * isClassImplementsExecutorInterfaces skips three JDK pool classes. It then either delegates to a
 * Class-based check when a Class object is available or parses the raw bytes into a ClassNode. The
 * byte-based path tests the node against Executor, ExecutorService and ScheduledExecutorService in
 * turn through isMatching. Each class found that way is added to nodesExecutorImpl, so a later
 * class whose superclass or interface is already in that map also counts as an executor. Failures
 * are logged when BCI error logging is on, and the check returns false.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDEntryPointsProcessor;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.tree.ClassNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NDClassMetaDataAnalyzer {
    /**
     * Static registry of classes already found to be executors, filled only by the byte-based path
     * and never cleared; isMatching looks entries up by superclass and interface names in slash
     * form.
     */
    static Map<String, ClassNode> nodesExecutorImpl = new HashMap<>(); // keep track of local executor classes found
    /**
     * Dotted interface names; executorIntr holds the same names as a list.
     */
    public static final String[] executors = new String[]{   // to check a vm class is of executor type

            "java.util.concurrent.Executor",
            "java.util.concurrent.ExecutorService",
            "java.util.concurrent.ScheduledExecutorService",
    };
    public static final ArrayList<String> executorIntr = new ArrayList<>(Arrays.asList(executors));  //list used for storing executor interfaces
    /**
     * Checks whether the given class implements one of the executor interfaces.
     */
    public static boolean isClassImplementsExecutorInterfaces(byte[] classBytes, String className, Class clazz) {

        try {
            /**
             * skip these classes from checking
             */
            if (className.contains("java.util.concurrent.ThreadPoolExecutor") || className.contains("java.util.concurrent.ScheduledThreadPoolExecutor") || className.contains("java.util.concurrent.ForkJoinPool")) {
                return false;
            }
            // Without a Class object, only the class bytes can be inspected.
            if (null == clazz) {
                return isExecutorImplCheckUsingCNode(classBytes, className);
            } else {
                return NDEntryPointsProcessor.isExecutorImplCheckUsingClsObj(clazz, className);
            }

        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorLog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassMetaDataAnalyzer", "isClassImplementsExecutorInterfaces", " Exception occured while Checking is current class implementing given executor...", e);
        }
        return false;
    }

    /**
     * compare this class data to base Interface
     * search recursively to look at other super matches
     */
    public static boolean isMatching(ClassNode cn, Map<String, ClassNode> nodes, String target) {
        // Checks, in this order, the class itself, its direct superclass, whether that superclass
        // is already registered, and then each direct interface. An interface counts if it equals
        // the target, or if it is registered and matches recursively. Any registered superclass
        // counts as a match whatever the target is, so if A is registered and B extends A, B
        // matches.
        try {
            if (target.equals(cn.name)) {
                return true;
            }
            if (target.equals(cn.superName)) {
                return true;
            }

            if (nodes.containsKey(cn.superName)) {
                return true;
            }

            // Only interfaces present in the registry are followed, and the superclass chain is
            // not walked past one level; an unregistered ancestor two levels up is not seen.
            for (String interf : cn.interfaces) {
                if (interf.equals(target)) {
                    return true;
                } else if (nodes.containsKey(interf)) {
                    ClassNode node = nodes.get(interf);
                    if (isMatching(node, nodes, target)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorLog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassMetaDataAnalyzer", "isMatching", " Exception occured while matching...", e);

        }
        // not found
        return false;
    }

    /**
     * check if current class is a implementation of class executors
     * using a ClassNode.
     */
    public static boolean isExecutorImplCheckUsingCNode(byte[] classBytes, String className) {

        try {
            String cName = className.replace('/', '.');
            ClassNode cNode = new ClassNode();
            ClassReader cr = new ClassReader(classBytes);
            // Frames are skipped because only the header (name, superclass, interfaces) is
            // examined.
            cr.accept(cNode, ClassReader.SKIP_FRAMES);
            //check if current class is a implementation of class java/util/concurrent/Executor 
            if (NDClassMetaDataAnalyzer.isMatching(cNode, NDClassMetaDataAnalyzer.nodesExecutorImpl, "java/util/concurrent/Executor")) {
                if (ThreadCallOutHandler.getExecutorTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Executor class found: " + cName);

                NDClassMetaDataAnalyzer.nodesExecutorImpl.put(className, cNode);
                return true;
            } else if (NDClassMetaDataAnalyzer.isMatching(cNode, NDClassMetaDataAnalyzer.nodesExecutorImpl, "java/util/concurrent/ExecutorService")) {
                //class implements java/util/concurrent/ExecutorService
                if (ThreadCallOutHandler.getExecutorTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Executor class found: " + cName);

                NDClassMetaDataAnalyzer.nodesExecutorImpl.put(className, cNode);
                return true;
            } else if (NDClassMetaDataAnalyzer.isMatching(cNode, NDClassMetaDataAnalyzer.nodesExecutorImpl, "java/util/concurrent/ScheduledExecutorService")) {
                //class implements java/util/concurrent/ScheduledExecutorService
                if (ThreadCallOutHandler.getExecutorTraceLevel() > 1)
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "New Executor class found: " + cName);

                NDClassMetaDataAnalyzer.nodesExecutorImpl.put(className, cNode);
                return true;
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorLog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "NDClassMetaDataAnalyzer", "isExecutorImplCheckUsingCNode", " Exception occured in " + className + " while finding ,Is current class a Executor implementation?", e);
        }
        return false;
    }
}
