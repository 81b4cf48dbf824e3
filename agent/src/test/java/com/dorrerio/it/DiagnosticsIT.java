package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.Havoc;
import com.dorrerio.it.app.Shop;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Business transactions, trace points, class meta-data, jar info, heap profiler, failure injection, interface targeting. */
class DiagnosticsIT {

  @Test
  void businessTransactionGetsTheArgumentAndTheException() throws Exception {
    Shop shop = new Shop();
    assertEquals(6, shop.checkout("carol", 2));
    assertEquals(1, Records.find("BT", "Shop.checkout(Ljava/lang/String;I)I|carol").size());
    assertThrows(IllegalArgumentException.class, shop::refuse);
    assertEquals(1, Records.find("BT_ERROR", "Shop.refuse()V|java.lang.IllegalArgumentException: refused").size());
  }

  @Test
  void tracePointCapturesArgumentsLocalsAndReturnValue() throws Exception {
    new Shop().checkout("dave", 4);
    List<String[]> points = Records.find("TRACE_POINT", "Shop.checkout(Ljava/lang/String;I)I|12|");
    assertTrue(points.stream().anyMatch(p -> p[5].contains("arg customer=dave") && p[5].contains("local total=12")), points.toString());
    assertFalse(Records.find("TRACE_POINT", "Shop.checkout(Ljava/lang/String;I)I|-1|12").isEmpty());
  }

  @Test
  void classMetaDataAndJarInfoAreRecordedForTheRequestedClass() throws Exception {
    new Shop();
    assertTrue(Records.find("CLASS_META", "com.dorrerio.it.app.Shop|method|checkout(Ljava/lang/String;I)I lines 11-13").size() == 1);
    assertTrue(Records.find("CLASS_JAR", "com.dorrerio.it.app.Shop|").get(0)[4].endsWith("test-classes/"));
  }

  @Test
  void heapProfilerSamplesTheObjectsOfTheProfiledClass() throws Exception {
    int before = Records.find("HEAP_SAMPLE", "Shop$Item").size();
    for (int i = 0; i < 4; i++)
      new Shop.Item();
    assertEquals(before + 2, Records.find("HEAP_SAMPLE", "Shop$Item").size());
  }

  @Test
  void outboundFailureIsInjectedIntoTheNamedMethodOnly() throws Exception {
    Havoc havoc = new Havoc();
    // the executor adapter's handler around a named Runnable's run ends it without passing the exception on
    havoc.run();
    assertFalse(havoc.ran);
    assertEquals(1, Records.find("FAILURE_INJECTED", "com.dorrerio.it.app.Havoc.run|").size());
  }

  @Test
  void targetedInterfaceMethodIsProfiledInItsImplementation() throws Exception {
    assertEquals(4, new Shop().price("book"));
    assertEquals(1, Records.find("METHOD_EXIT", "com.dorrerio.it.app.Shop.price(Ljava/lang/String;)I").size());
  }
}
