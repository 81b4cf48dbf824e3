package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.PlayShop;
import com.dorrerio.ndutils.NDClassTypeConfig;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import play.mvc.Http;
import play.mvc.Result;

/** Play actions, run as Play runs them: on a thread whose Http.Context holds the request (stand-in Play, stubs/). */
class PlayIT {

  static Http.Response serve(String uri, Function<PlayShop, Result> action) {
    Http.Context context = new Http.Context(new Http.RequestImpl("GET", uri, "X-Correlation-ID", "c-1"));
    Http.Context.setCurrent(context);
    try {
      action.apply(new PlayShop());
    } catch (NumberFormatException e) {
      assertTrue(uri.endsWith("boom"));
    } finally {
      Http.Context.setCurrent(null);
    }
    return context.response();
  }

  static List<String[]> flowpath(String uri) throws Exception {
    List<String[]> requests = Records.find("HTTP_REQUEST", "|" + uri + "|");
    assertFalse(requests.isEmpty(), uri);
    return Records.ofFlowpath(requests.get(0)[1]);
  }

  @Test
  void configuredAndDetectedActionsAreFlowpathsAndTheThrowingOneGetsResponseAndCookie() throws Exception {
    serve("/play/item?q=1", PlayShop::item);
    serve("/play/other", PlayShop::other);
    Http.Response failed = serve("/play/boom", PlayShop::boom);
    List<String[]> item = flowpath("/play/item?q=1");
    assertTrue(item.stream().anyMatch(r -> r[0].equals("HTTP_REQUEST") && r[3].equals("GET") && r[5].equals("q=1") && r[7].contains("c-1")));
    assertTrue(item.stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("202")));
    assertTrue(item.stream().anyMatch(r -> r[0].equals("SERVICE_EXIT")));
    assertEquals("FP_END", item.get(item.size() - 1)[0]);
    assertTrue(flowpath("/play/other").stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("200")));
    List<String[]> boom = flowpath("/play/boom");
    assertTrue(boom.stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("500")));
    assertEquals("FP_END", boom.get(boom.size() - 1)[0]);
    assertTrue(failed.getHeaders().get("Set-Cookie").startsWith("NDFP=42-" + boom.get(0)[1]));
  }

  @Test
  void autoDetectionPutsTheControllerAndItsActionsInTheEntryMaps() {
    new PlayShop();
    assertTrue(NDClassTypeConfig.isPlayClass("com.dorrerio.it.app.PlayShop"));
    assertTrue(NDClassTypeConfig.isplayMethod("com.dorrerio.it.app.PlayShop.other()Lplay/mvc/Result;"));
    assertFalse(NDClassTypeConfig.isplayMethod("play.mvc.Result.status()I"));
  }
}
