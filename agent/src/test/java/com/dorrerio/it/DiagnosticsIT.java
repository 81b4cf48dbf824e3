/*
 * Checks the agent's records, mostly inside this JVM and, where settings must differ, in a child
 * JVM. In-process tests call application classes, then look up what they left through Records.find
 * by record type and a substring, reading fields of each record by index. runWithAgent starts a
 * separate java process with the agent jar and a settings file, waits for it and returns its
 * output; the tests then read that process's data file directly. failedQueries builds on
 * runWithAgent to count the failed queries of QueryLoop.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.Bookshop;
import com.dorrerio.it.app.Crate;
import com.dorrerio.it.app.Fragile;
import com.dorrerio.it.app.Havoc;
import com.dorrerio.it.app.PassOn;
import com.dorrerio.it.app.QueryLoop;
import com.dorrerio.it.app.Shop;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Business transactions, trace points, class meta-data, jar info, heap profiler, failures, interface targeting. */
class DiagnosticsIT {

  @Test
  void businessTransactionsTakeArgumentsOfInstanceAndStaticMethodsReturnValuesAndThrows() throws Exception {
    // checkout's result grows with the count: 2 give 6 here, and 4 give a local total of 12 in the
    // trace point test.
    Shop shop = new Shop();
    assertEquals(6, shop.checkout("carol", 2));
    assertEquals(7, Shop.tax(70));
    assertEquals(5, shop.discount());
    // Each expected record names the method with its descriptor, then the captured value (an
    // argument for checkout and tax, the return value for discount) and a label built from that
    // value.
    assertEquals(1, Records.find("BT", "Shop.checkout(Ljava/lang/String;I)I|carol|customer:carol").size());
    assertEquals(1, Records.find("BT", "Shop.tax(I)I|70|tax:70").size());
    assertEquals(1, Records.find("BT", "Shop.discount()I|5|discount:5").size());
    // refuse still throws to the caller; the agent records the exception's class and message as
    // BT_ERROR.
    assertThrows(IllegalArgumentException.class, shop::refuse);
    assertEquals(1, Records.find("BT_ERROR", "Shop.refuse()V|java.lang.IllegalArgumentException: refused").size());
  }

  @Test
  void tracePointCapturesTheVariablesInScopeAtItsLineAndTheReturnValue() throws Exception {
    new Shop().checkout("dave", 4);
    // The line number 12 sits between the method and the variables; field 5 holds the variables as
    // name=value pairs marked arg or local.
    List<String[]> points = Records.find("TRACE_POINT", "Shop.checkout(Ljava/lang/String;I)I|12|");
    assertTrue(points.stream().anyMatch(p -> p[5].contains("arg customer=dave") && p[5].contains("local total=12")), points.toString());
    // The record with -1 in place of the line number carries the return value 12.
    assertFalse(Records.find("TRACE_POINT", "Shop.checkout(Ljava/lang/String;I)I|-1|12").isEmpty());
    // a long return value takes two stack slots
    assertEquals(20, new Shop().total(10));
    assertFalse(Records.find("TRACE_POINT", "Shop.total(J)J|-1|20").isEmpty());
    // the application's SLF4J logger has the same line
    String log = new String(Files.readAllBytes(java.nio.file.Paths.get("target/app-log.txt")), StandardCharsets.UTF_8);
    // The logger line lists the variables in braces after method and line, with count before
    // customer.
    assertTrue(log.contains("com.dorrerio.it.app.Shop - com.dorrerio.it.app.Shop.checkout(Ljava/lang/String;I)I:12 {arg count=4, arg customer=dave"), log);
  }

  @Test
  void classMetaDataOfTheRequestedMethodsAndJarInfo() throws Exception {
    // Constructing Bookshop loads it, so its CLASS_META records exist before the lookups.
    new Bookshop();
    assertEquals(1, Records.find("CLASS_META", "com.dorrerio.it.app.Shop|method|checkout(Ljava/lang/String;I)I lines 11-13 args [String customer, int count] locals [Object this, int total]").size());
    assertEquals(1, Records.find("CLASS_META", "com.dorrerio.it.app.Bookshop|field|String name").size());
    List<String[]> methods = Records.find("CLASS_META", "com.dorrerio.it.app.Bookshop|method|");
    assertEquals(1, methods.size());
    assertTrue(methods.get(0)[5].startsWith("price(Ljava/lang/String;)I"));
    // Field 4 of CLASS_JAR is where Shop was loaded from: the test-classes directory.
    assertTrue(Records.find("CLASS_JAR", "com.dorrerio.it.app.Shop|").get(0)[4].endsWith("test-classes/"));
  }

  @Test
  void heapProfilerCountsTheObjectsOfEachProfiledClassEverySecondOne() throws Exception {
    for (int i = 0; i < 4; i++)
      new Shop.Item();
    for (int i = 0; i < 3; i++)
      new Shop.Box(null); // the profiler does not ask the application's hashCode
    // At a rate of two, three boxes give one sample, taken at the second box, with count 2 in
    // field 4.
    List<String[]> boxes = Records.find("HEAP_SAMPLE", "Shop$Box|");
    assertEquals(1, boxes.size());
    assertEquals("2", boxes.get(0)[4]);
    List<String[]> items = Records.find("HEAP_SAMPLE", "Shop$Item|");
    // The count is a running one, so the last count over two equals the number of samples: four
    // items alone give samples at 2 and 4, and 4 / 2 = 2.
    assertEquals(Integer.parseInt(items.get(items.size() - 1)[4]) / 2, items.size());
    // an object built through this(...), or by the constructors of a profiled class and its profiled subclass, counts
    // once, and the total that is no multiple of the rate comes out at exit
    runWithAgent(Crate.class, "heapProfilerClasses=com.dorrerio.it.app.Crate*\nheapProfilerSampleRate=2\n");
    List<String> crates = Files.readAllLines(java.nio.file.Paths.get("target/Crate-data.log"));
    assertEquals(5, crates.stream().filter(r -> r.startsWith("HEAP_SAMPLE|")).count(), crates.toString());
    assertTrue(crates.contains("HEAP_TOTAL|-|ndagent-heap-totals|com.dorrerio.it.app.Crate|7"), crates.toString());
    assertTrue(crates.contains("HEAP_TOTAL|-|ndagent-heap-totals|com.dorrerio.it.app.Crate$Big|5"), crates.toString());
  }

  @Test
  void failingEntryCallIsRecordedAndTheMethodStillRuns() throws Exception {
    Fragile fragile = new Fragile();
    fragile.run();
    assertTrue(fragile.ran);
    // The exception thrown by the agent's entry call is recorded as AGENT_ERROR with its message
    // and does not reach run's caller.
    assertFalse(Records.find("AGENT_ERROR", "java.lang.IllegalStateException: no hash").isEmpty());
  }

  @Test
  void outboundFailureIsInjectedIntoTheNamedMethodOnly() throws Exception {
    Havoc havoc = new Havoc();
    // the injected failure goes on to the caller of the named Runnable's run
    assertThrows(IllegalStateException.class, havoc::run);
    assertFalse(havoc.ran);
    assertEquals(1, Records.find("FAILURE_INJECTED", "com.dorrerio.it.app.Havoc.run|").size());
  }

  /** An application in a JVM of its own, with the agent and the settings given; what it printed. */
  static String runWithAgent(Class<?> main, String settings) throws Exception {
    File file = File.createTempFile("ndagent", ".properties");
    Files.write(file.toPath(), ("dataFile=target/" + main.getSimpleName() + "-data.log\n" + settings).getBytes(StandardCharsets.UTF_8));
    // The child runs this JVM's java with the same class path; stderr is merged into stdout so one
    // stream holds all the output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:target/ndagent.jar=" + file,
        "-cp", System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so a chatty child never blocks on a full pipe;
    // a nonzero exit fails with that output as message.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);
    return out;
  }

  /** QueryLoop with settings that inject failures into PostgreSQL queries or not. */
  static int failedQueries(String rule) throws Exception {
    String out = runWithAgent(QueryLoop.class, "threadInstrumentation=false\n" + rule);
    // The greedy regex keeps the digits after the last "failed="; with no such text the whole
    // output stays and parseInt throws.
    return Integer.parseInt(out.replaceAll("(?s).*failed=(\\d+).*", "$1"));
  }

  @Test
  void exceptionsGoOnToTheApplicationWithTryCatchModeOff() throws Exception {
    String out = runWithAgent(PassOn.class, "enableTrycatchMode=false\n");
    // Each result is printed as name=exception simple name on a line of its own, so the newline is
    // matched too.
    for (String seen : new String[] {"start=IllegalThreadStateException", "execute=RejectedExecutionException",
        "submit=RejectedExecutionException", "query=PSQLException", "update=PSQLException"})
      assertTrue(out.contains(seen + "\n"), out);
    // each failed statement ends as ERROR where it fails, whatever the mode; the mode leaves out DB_ERROR
    List<String> records = Files.readAllLines(new File("target/PassOn-data.log").toPath());
    for (String sql : new String[] {"|SELECT * FROM nd_absent|", "|DELETE FROM nd_absent|"})
      assertEquals(1, records.stream().filter(r -> r.startsWith("DB_CALLOUT|") && r.contains(sql) && r.endsWith("|ERROR")).count(), sql);
    assertTrue(records.stream().noneMatch(r -> r.startsWith("DB_ERROR|")));
  }

  @Test
  void jdbcFailureInjectionFollowsItsRateAndOffLeavesQueriesAlone() throws Exception {
    // With the rule on PgStatement.executeQuery, failures among the 200 queries must fall strictly
    // between 20 and 80; an empty rule gives none.
    int failed = failedQueries("outboundFailureMethods=org.postgresql.jdbc.PgStatement.executeQuery|25\n");
    assertTrue(failed > 20 && failed < 80, "failed " + failed + " of 200");
    assertEquals(0, failedQueries(""));
  }

  @Test
  void targetedInterfaceMethodIsProfiledDirectlyAndThroughASuperClass() throws Exception {
    assertEquals(4, new Shop().price("book"));
    assertEquals(8, new Bookshop().price("book"));
    assertEquals(1, Records.find("METHOD_EXIT", "com.dorrerio.it.app.Bookshop.price(Ljava/lang/String;)I").size());
    // Shop.price has two exits against one for Bookshop.price, for one direct call on each class.
    assertEquals(2, Records.find("METHOD_EXIT", "com.dorrerio.it.app.Shop.price(Ljava/lang/String;)I").size());
  }
}
