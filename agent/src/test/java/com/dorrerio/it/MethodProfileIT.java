/*
 * Integration tests that call methods of Profiled with the agent attached, then check the records
 * or the behavior that the agent's settings give those methods. Records are looked up by kind and
 * by method name with descriptor, for example Profiled.work(I)I.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.Profiled;
import java.lang.ref.WeakReference;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Method profile: entry and exit records with durations, the monitoring list, delay and exception injection. */
class MethodProfileIT {

  @Test
  void profiledMethodGivesEntryAndExitWithDuration() throws Exception {
    assertEquals(100, new Profiled().work(50));
    List<String[]> exits = Records.find("METHOD_EXIT", "Profiled.work(I)I");
    assertEquals(1, Records.find("METHOD_ENTRY", "Profiled.work(I)I").size());
    assertEquals(1, exits.size());
    // r[5] of the exit record is the duration, which must be at least 50, the argument passed to
    // work.
    assertTrue(Long.parseLong(exits.get(0)[5]) >= 50, "duration " + exits.get(0)[5]);
  }

  @Test
  void monitoredMethodIsRecordedAndUnlistedIsNot() throws Exception {
    assertEquals(7, new Profiled().monitored());
    assertEquals(1, Records.find("METHOD_EXIT", "Profiled.monitored()I").size());
    // The constructor is not on the monitoring list, so it must leave no entry record.
    assertTrue(Records.find("METHOD_ENTRY", "Profiled.<init>").isEmpty());
  }

  @Test
  void delayedMethodsTakeTheConfiguredTimeWaitingOrBusy() {
    for (Runnable r : new Runnable[] {() -> new Profiled().waits(), () -> new Profiled().hogs()}) {
      long start = System.nanoTime();
      r.run();
      // Wall time in milliseconds, measured with nanoTime, must reach 290 for both the waiting and
      // the busy method.
      assertTrue((System.nanoTime() - start) / 1000000 >= 290);
    }
  }

  @Test
  void configuredExceptionIsThrownIntoTheApplication() throws Exception {
    assertThrows(UnsupportedOperationException.class, () -> new Profiled().fails());
    assertEquals(1, Records.find("EXCEPTION_INJECTED", "Profiled.fails()V").size());
  }

  @Test
  void entryPointThatThrowsOneSharedExceptionRecordsItInEachFlowpath() throws Exception {
    for (int i = 0; i < 2; i++)
      assertSame(Profiled.REFUSED, assertThrows(IllegalStateException.class, () -> new Profiled().refuses()));
    List<String[]> entries = Records.find("SERVICE_ENTRY", "Profiled.refuses()V");
    assertEquals(2, entries.size());
    for (String[] entry : entries)
      assertEquals(1, Records.ofFlowpath(entry[1]).stream().filter(r -> r[0].equals("EXCEPTION")).count());
  }

  @Test
  void recordedExceptionThatTheApplicationDropsIsCollectedWhileItsFlowpathGoesOn() throws Exception {
    new Profiled().within(() -> {
      // Only a weak reference holds the thrown exception, so it must be gone after System.gc(),
      // and the record must still be in the flowpath of within.
      WeakReference<Throwable> dropped = new WeakReference<Throwable>(assertThrows(IllegalArgumentException.class, () -> new Profiled().rejects()));
      System.gc();
      assertNull(dropped.get());
    });
    String fp = Records.find("SERVICE_ENTRY", "Profiled.within(Ljava/lang/Runnable;)V").get(0)[1];
    assertEquals(1, Records.ofFlowpath(fp).stream().filter(r -> r[0].equals("EXCEPTION") && r[5].equals("rejected")).count());
  }
}
