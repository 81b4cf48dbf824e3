/*
 * Runs PlayShop actions on the test thread with a Play Http.Context installed, as the framework
 * would, then reads back the records written for that request. serve builds a GET request with a
 * correlation header, runs the action, always clears the thread's context, and returns the
 * response the action shaped. flowpath finds the request record for a URI and loads every record
 * sharing its flowpath id from field 1. The tests check the record types, status codes, header
 * rendering, the final FP_END and the NDFP cookie, whether an action returns, throws or completes
 * later.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.PlayShop;
import com.dorrerio.ndutils.NDClassTypeConfig;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import play.mvc.Http;

/** Play 2.5 actions, run as Play runs them: on a thread whose Http.Context holds the request. */
class PlayIT {

  static Http.Response serve(String uri, Function<PlayShop, Object> action) {
    Http.Context context = new Http.Context(new Http.RequestBuilder().method("GET").uri(uri).header("X-Correlation-ID", "c-1"));
    // Code that reads Http.Context.current on this thread sees this request only because it is set
    // here.
    Http.Context.current.set(context);
    try {
      action.apply(new PlayShop());
    } catch (NumberFormatException e) {
      assertTrue(uri.endsWith("boom"));
    } finally {
      // Cleared in finally so a later serve on the same thread never sees a stale context.
      Http.Context.current.remove();
    }
    // Returned even after a throw, so the status and cookie set during the failed action can still
    // be checked.
    return context.response();
  }

  static List<String[]> flowpath(String uri) throws Exception {
    // The pipes on both sides make the URI match a whole field, so "/play/item" would not match
    // "/play/item?q=1".
    List<String[]> requests = Records.find("HTTP_REQUEST", "|" + uri + "|");
    assertFalse(requests.isEmpty(), uri);
    return Records.ofFlowpath(requests.get(0)[1]);
  }

  @Test
  void configuredAndDetectedActionsAreFlowpathsWithResponseAndCookieWhetherTheyReturnOrThrow() throws Exception {
    Http.Response returned = serve("/play/item?q=1", PlayShop::item);
    serve("/play/other", PlayShop::other);
    Http.Response failed = serve("/play/boom", PlayShop::boom);
    List<String[]> item = flowpath("/play/item?q=1");
    // Read from these checks: field 3 holds the method, field 5 the query string and field 7 the
    // headers.
    assertTrue(item.stream().anyMatch(r -> r[0].equals("HTTP_REQUEST") && r[3].equals("GET") && r[5].equals("q=1") && r[7].contains("c-1")));
    // the request's headers (String[] values) as names and values
    assertTrue(item.stream().anyMatch(r -> r[0].equals("HTTP_REQUEST") && r[7].contains("X-Correlation-ID=c-1") && !r[7].contains("[L")));
    assertTrue(item.stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("202")));
    assertTrue(item.stream().anyMatch(r -> r[0].equals("SERVICE_EXIT")));
    assertEquals("FP_END", item.get(item.size() - 1)[0]);
    // The cookie is "42-" followed by the flowpath id, so an id of 1001 gives "42-1001".
    assertEquals("42-" + item.get(0)[1], returned.cookie("NDFP").get().value());
    assertTrue(flowpath("/play/other").stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("200")));
    List<String[]> boom = flowpath("/play/boom");
    assertTrue(boom.stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("500")));
    assertEquals("FP_END", boom.get(boom.size() - 1)[0]);
    assertEquals("42-" + boom.get(0)[1], failed.cookie("NDFP").get().value());
  }

  @Test
  void detectedAsyncActionReturnsItsCompletionStageInAFlowpath() throws Exception {
    serve("/play/later", PlayShop::later);
    List<String[]> later = flowpath("/play/later");
    assertEquals("FP_START", later.get(0)[0]);
    // Exactly one FP_END must appear, so completing the returned stage must not close the flowpath
    // a second time.
    assertEquals(1, later.stream().filter(r -> r[0].equals("FP_END")).count());
  }

  @Test
  void autoDetectionPutsTheControllerAndItsActionsInTheEntryMaps() {
    // Constructing PlayShop makes sure the class is loaded before the entry maps are queried.
    new PlayShop();
    assertTrue(NDClassTypeConfig.isPlayClass("com.dorrerio.it.app.PlayShop"));
    assertTrue(NDClassTypeConfig.isPlayMethod("com.dorrerio.it.app.PlayShop.other()Lplay/mvc/Result;"));
    // Entries use a class name, a method name and a JVM descriptor; a method of Play's own Result
    // class must not be listed.
    assertFalse(NDClassTypeConfig.isPlayMethod("play.mvc.Result.status()I"));
  }
}
