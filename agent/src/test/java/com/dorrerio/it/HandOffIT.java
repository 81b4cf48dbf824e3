/*
 * Runs HandOffs in this JVM and checks through the agent's records that each hand-off keeps the
 * flowpath of the thread that handed it. Field 1 of a record is its flowpath id, "-" when there is
 * none, and field 2 its thread name. NDClassTypeConfig is also asked directly for the executor
 * types it derives from settings and loaded classes.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.HandOffs;
import com.dorrerio.ndutils.NDClassTypeConfig;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Work handed to other threads stays in the flowpath that handed it; outside one it has none. */
class HandOffIT {

  /**
   * The descriptor of HandOffs.child, matched as a substring of METHOD_EXIT records.
   */
  static final String CHILD = "HandOffs.child(Ljava/lang/String;)Ljava/lang/String;";

  @Test
  void everyHandOffRunsInTheParentsFlowpathAndAPoolThreadLetsGoOfIt() throws Exception {
    HandOffs app = new HandOffs();
    app.run();
    String fp = Records.find("SERVICE_ENTRY", "HandOffs.run()V").get(0)[1];
    List<String[]> children = Records.find("METHOD_EXIT", CHILD);
    // run makes ten hand-offs: thread, execute, submit, steps, single, scheduled, forkjoin, own,
    // reactor and rx; on failure the message lists flowpath@thread for each.
    assertEquals(10, children.size(), children.stream().map(r -> r[1] + "@" + r[2]).collect(Collectors.toList()).toString());
    for (String[] child : children) {
      assertEquals(fp, child[1], "child on " + child[2]);
      assertNotEquals("main", child[2]);
    }
    // the single-thread executor hands the task on to its pool: the callout names the application's task
    List<String> callouts = Records.ofFlowpath(fp).stream().filter(r -> r[0].equals("THREAD_CALLOUT")).map(r -> r[3]).collect(Collectors.toList());
    assertTrue(callouts.contains("com.dorrerio.it.app.HandOffs$Task"), callouts.toString());
    assertTrue(callouts.stream().noneMatch(c -> c.startsWith("com.dorrerio.ndutils")), callouts.toString());
    // the pool's next task, outside any flowpath, has none
    app.pool.submit(() -> app.child("later")).get(10, TimeUnit.SECONDS);
    List<String[]> all = Records.find("METHOD_EXIT", CHILD);
    // The newest child record, from the pool's next task, has "-" as flowpath, so the pool thread
    // kept nothing of run's.
    assertEquals("-", all.get(all.size() - 1)[1]);
    app.pool.shutdown();
  }

  @Test
  void taskThatADirectExecutorRunsInlineLeavesTheCallersFlowpathAsItWas() throws Exception {
    HandOffs app = new HandOffs();
    assertTrue(app.inline().startsWith("after inline"));
    app.pool.shutdown();
    List<String[]> fp = Records.ofFlowpath(Records.find("SERVICE_ENTRY", "HandOffs.inline()").get(0)[1]);
    // Both child calls, inline and after it, are in the flowpath, and the flowpath ends exactly
    // once.
    assertEquals(2, fp.stream().filter(r -> r[0].equals("METHOD_EXIT") && r[4].endsWith(CHILD)).count());
    assertEquals(1, fp.stream().filter(r -> r[0].equals("FP_END")).count());
  }

  @Test
  void executorTypesComeFromTheSettingsAndFromWhatAClassImplements() {
    // Constructing OwnExecutor loads the class before its type is asked for.
    new HandOffs.OwnExecutor();
    assertEquals(2, NDClassTypeConfig.getExecutorType("com.dorrerio.it.app.HandOffs$OwnExecutor"));
    assertEquals(1, NDClassTypeConfig.getExecutorType("com.dorrerio.it.app.Havoc"));
    assertEquals(0, NDClassTypeConfig.getExecutorType("com.dorrerio.it.app.HandOffs"));
    // the JDK's pools are thread classes, not executor implementations
    assertEquals(0, NDClassTypeConfig.getExecutorType("java.util.concurrent.ThreadPoolExecutor"));
    assertTrue(NDClassTypeConfig.isClassThreadType("java.util.concurrent.ThreadPoolExecutor"));
  }

  @Test
  void threadWhoseTaskThrowsStillLetsGoOfTheFlowpathAndTheApplicationSeesTheThrow() throws Exception {
    AtomicReference<Throwable> seen = new AtomicReference<Throwable>();
    Thread thread = new Thread(() -> {
      throw new IllegalStateException("task failed");
    }, "failing-thread");
    thread.setUncaughtExceptionHandler((t, e) -> seen.set(e));
    // The flowpath is started in the test thread before start and reset only after join.
    com.dorrerio.ndutils.NDSys.startFlowpath("handoff-test", null);
    thread.start();
    thread.join();
    com.dorrerio.ndutils.NDSys.resetTrxId();
    assertEquals("task failed", seen.get().getMessage());
    // One THREAD_END for the failing thread shows the flowpath was let go although its task threw.
    assertEquals(1, Records.find("THREAD_END", "|failing-thread|").size());
  }
}
