/*
 * Checks the agent's start-up log and class dump, then runs one-method classes built with ASM
 * through ClassAdapter in this JVM and searches the output bytes for the names of the runtime
 * methods they call. Records.withSetting changes instrLevel for a block. ClassInfo and
 * NDClassWriter are asked directly about types read from class bytes, the latter through a
 * reflection probe.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.Profiled;
import com.dorrerio.ndagent.ClassAdapter;
import com.dorrerio.ndagent.ClassInfo;
import com.dorrerio.ndagent.NDClassWriter;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassWriter;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** The agent's start, the class dump, the dispatcher's selection rules and ClassInfo's answers. */
class StartAndDispatchIT {

  @Test
  void agentStartsAndDumpsTheInstrumentedClassOnRequest() throws Exception {
    String log = new String(Files.readAllBytes(Paths.get("target/it-agent.log")), StandardCharsets.UTF_8);
    assertTrue(log.contains("Settings read from"));
    assertTrue(log.contains("Transformer registered"));
    assertTrue(log.contains("Retransformed java.lang.Thread"));
    new Profiled().monitored();
    // ISO-8859-1 maps each byte to one char, so names in the class file's constant pool can be
    // searched as text.
    String dumped = new String(Files.readAllBytes(Paths.get("target/dump/com.dorrerio.it.app.Profiled.class")), StandardCharsets.ISO_8859_1);
    assertTrue(dumped.contains("com/dorrerio/ndutils/NDSys"));
  }

  /** A class with one method, put through the dispatcher: the runtime classes its output calls. */
  static String dispatch(String name, String[] interfaces, String method, String desc) {
    // With COMPUTE_MAXS, the visitMaxs(0, 0) below is recomputed by ASM.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", interfaces);
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, method, desc, null, null);
    mv.visitCode();
    // A void method returns at once; any other pushes null and returns it, which suits the
    // object-returning descriptors used here.
    mv.visitInsn(desc.endsWith("V") ? Opcodes.RETURN : Opcodes.ACONST_NULL);
    if (!desc.endsWith("V"))
      mv.visitInsn(Opcodes.ARETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
    cw.visitEnd();
    // Frames are skipped on reading and computed from scratch on writing, since inserted code
    // changes them.
    ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
    new ClassReader(cw.toByteArray()).accept(new ClassAdapter(Opcodes.ASM5, out, false, false), ClassReader.SKIP_FRAMES);
    return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  @Test
  void dispatcherChainsTheAdaptersOfTheClassKind() {
    // A class of no known kind gets no call into the agent's runtime.
    assertFalse(dispatch("app/Plain", null, "run", "()V").contains("com/dorrerio/ndutils"));
    assertTrue(dispatch("app/Cb", new String[] {"okhttp3/Callback"}, "onResponse", "(Lokhttp3/Call;Lokhttp3/Response;)V")
        .contains("processAsyncCalloutEndCompleteCase"));
    assertTrue(dispatch("org/postgresql/jdbc/PgStatement", null, "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;")
        .contains("handleQueryAtEntry"));
    assertTrue(dispatch("org/apache/activemq/ActiveMQMessageProducer", null, "send", "(Ljavax/jms/Message;)V").contains("getTierCallTrxId"));
    String exchange = dispatch("io/undertow/server/HttpServerExchange", null, "endExchange", "()Lio/undertow/server/HttpServerExchange;");
    // Undertow's exchange end needs both the context field and the reset.
    assertTrue(exchange.contains("cavTransactionContext") && exchange.contains("resetTrxIdForUnderTow"));
    assertTrue(dispatch("reactor/core/publisher/FluxMap", null, "onNext", "(Ljava/lang/Object;)V").contains("setChildThreadLocalsForReactor"));
  }

  @Test
  void entryPointKindChoosesTheBranchAndInstrLevelTheRecords() throws Exception {
    String servlet = dispatch("com/dorrerio/it/app/TestServlet", null, "doGet",
        "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
    // A servlet's doGet becomes an entry point with page name, session cookie and request dump;
    // JmsApp's generic entry point gets no cookie.
    assertTrue(servlet.contains("dumpServiceMethodEntryWithPageName") && servlet.contains("getCookieValueWithSessionId") && servlet.contains("dumpHttpRequest"));
    String generic = dispatch("com/dorrerio/it/app/JmsApp", null, "sendOrder", "(Ljavax/jms/Session;Ljavax/jms/Queue;Ljava/lang/String;)V");
    assertTrue(generic.contains("dumpServiceMethodEntryWithoutPageName") && !generic.contains("getCookieValueWithSessionId"));
    String method = dispatch("com/dorrerio/it/app/Profiled", null, "monitored", "()I");
    assertTrue(method.contains("dumpMethodEntry") && method.contains("dumpMethodExit"));
    // instrLevel 6 keeps the entry call but drops the exit; 5 drops the entry as well.
    Records.withSetting("instrLevel", "6", () -> {
      String noExit = dispatch("com/dorrerio/it/app/Profiled", null, "monitored", "()I");
      assertTrue(noExit.contains("dumpMethodEntry") && !noExit.contains("dumpMethodExit"));
      return null;
    });
    Records.withSetting("instrLevel", "5", () -> {
      assertFalse(dispatch("com/dorrerio/it/app/Profiled", null, "monitored", "()I").contains("dumpMethodEntry"));
      return null;
    });
  }

  @Test
  void classInfoAnswersFromClassBytes() {
    ClassLoader loader = getClass().getClassLoader();
    ClassInfo list = new ClassInfo("java/util/List", loader);
    ClassInfo arrayList = new ClassInfo("java/util/ArrayList", loader);
    assertTrue(list.isInterface());
    assertFalse(arrayList.isInterface());
    assertTrue(list.isAssignableFrom(arrayList));
    assertFalse(arrayList.isAssignableFrom(list));
    assertEquals("java/util/AbstractList", arrayList.getSuperclass().getType().getInternalName());
    // A type with no class bytes throws instead of giving an answer.
    assertThrows(RuntimeException.class, () -> new ClassInfo("no/such/Type", loader));
  }

  @Test
  void commonSuperClassComesFromTheClassBytes() {
    NDClassWriter writer = new NDClassWriter(getClass().getClassLoader(), ClassWriter.COMPUTE_FRAMES, true, "x");
    // ArrayList and Vector share AbstractList; ArrayList and HashMap share only Object.
    assertEquals("java/util/AbstractList", new NDClassWriterProbe(writer).common("java/util/ArrayList", "java/util/Vector"));
    assertEquals("java/lang/Object", new NDClassWriterProbe(writer).common("java/util/ArrayList", "java/util/HashMap"));
    // an unknown type in an entry class falls back on Object (safety net mode 2)
    assertEquals("java/lang/Object", new NDClassWriterProbe(writer).common("java/util/ArrayList", "no/such/Type"));
  }

  /** getCommonSuperClass is protected: reached by reflection. */
  static class NDClassWriterProbe {
    final NDClassWriter writer;

    NDClassWriterProbe(NDClassWriter writer) {
      this.writer = writer;
    }

    String common(String a, String b) {
      try {
        // getDeclaredMethod finds the method only if NDClassWriter declares it itself;
        // setAccessible lifts the protected access.
        java.lang.reflect.Method m = NDClassWriter.class.getDeclaredMethod("getCommonSuperClass", String.class, String.class);
        m.setAccessible(true);
        return (String) m.invoke(writer, a, b);
      } catch (Exception e) {
        // Any reflective failure, including one thrown by the method, becomes an unchecked
        // exception that fails the test.
        throw new IllegalStateException(e);
      }
    }
  }
}
