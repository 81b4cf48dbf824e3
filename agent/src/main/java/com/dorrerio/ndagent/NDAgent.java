package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDInstrumentManager;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

/**
 * The agent's start: java -javaagent:ndagent.jar=settings.properties. The runtime goes to the bootstrap loader, so that
 * the calls injected into JDK classes resolve; then the settings are read, the transformer is registered and the
 * already loaded classes that the settings select are retransformed.
 */
public class NDAgent {

  public static void premain(String args, Instrumentation inst) throws Exception {
    if (NDAgent.class.getClassLoader() != null) {
      File jar = new File(NDAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      inst.appendToBootstrapClassLoaderSearch(new JarFile(jar));
      Class.forName(NDAgent.class.getName(), true, null).getMethod("start", String.class, Instrumentation.class).invoke(null, args, inst);
    } else {
      start(args, inst);
    }
  }

  public static void agentmain(String args, Instrumentation inst) throws Exception {
    premain(args, inst);
  }

  public static void start(String settingsFile, Instrumentation inst) throws Exception {
    NDSys.init(settingsFile);
    NDInstrumentManager.instrumentation = inst;
    NDListener.logBCITrace(Server.TestRunIDValue, "NDAgent", "start", "Settings read from " + settingsFile);
    List<Class<?>> loaded = new ArrayList<Class<?>>();
    for (Class<?> c : inst.getAllLoadedClasses()) {
      String name = c.getName();
      if (inst.isModifiableClass(c) && !name.startsWith("com.dorrerio.") && (NDClassTypeConfig.isClassEntry(name) || NDClassTypeConfig.isDBClass(name)
          || NDClassTypeConfig.isClassThreadType(name) || NDClassTypeConfig.isPlayClass(name) || NDClassTypeConfig.getAllMethodFQC(name)
          || NDMethodMonitor.isClassRetransformedForMonitoring(name) || NDInstrumentManager.isClassToRedefine(name)))
        loaded.add(c);
    }
    // selected before the transformer is registered: the classes that selection uses are loaded by then
    inst.addTransformer(new NDInstrument(), true);
    NDListener.logBCITrace(Server.TestRunIDValue, "NDAgent", "start", "Transformer registered");
    for (Class<?> c : loaded) {
      try {
        inst.retransformClasses(c);
        NDListener.logBCITrace(Server.TestRunIDValue, "NDAgent", "start", "Retransformed " + c.getName());
      } catch (Throwable e) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDAgent", "start", "Cannot retransform " + c.getName(), e);
      }
    }
    Server.InstrumentationBusy = true;
  }
}
