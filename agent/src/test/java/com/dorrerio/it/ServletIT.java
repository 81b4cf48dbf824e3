/*
 * Integration tests that run TestServlet in an embedded Jetty server, send plain HTTP GETs to it,
 * and check the records each request leaves in its flowpath. The server starts once before all
 * tests and stops after them, so every test shares it and its port. A request's flowpath is found
 * through its HTTP_REQUEST record, whose r[1] is the flowpath id, and each flowpath is expected to
 * run from FP_START to FP_END.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.TestServlet;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Servlet entry points in embedded Jetty 9.4: service entry and exit, request, response, FP cookie and X-header. */
class ServletIT {

  static Server server;
  static int port;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port, and the actual port is read back from the first
    // connector after start.
    server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(TestServlet.class, "/*");
    server.setHandler(context);
    server.start();
    port = ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  static HttpURLConnection get(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    // Asking for the response code sends the request and reads the response before the connection
    // is returned.
    c.getResponseCode();
    return c;
  }

  @Test
  void eachRequestIsAFlowpathWithRequestResponseCookieAndXHeader() throws Exception {
    for (String q : new String[] {"a=1", "a=2"}) {
      HttpURLConnection c = get("/shop/item?" + q);
      assertEquals(201, c.getResponseCode());
      // The query string differs on each pass, so each lookup matches only this request.
      List<String[]> req = Records.find("HTTP_REQUEST", "|/shop/item|" + q + "|");
      assertEquals(1, req.size());
      String fp = req.get(0)[1];
      // The cookie value must start with "NDFP=42-" followed by the flowpath id, which ties the
      // response to the recorded flowpath.
      assertTrue(c.getHeaderField("Set-Cookie").startsWith("NDFP=42-" + fp), c.getHeaderField("Set-Cookie"));
      assertTrue(c.getHeaderField("X-ND-Trace").contains("fp=" + fp));
      List<String[]> records = Records.ofFlowpath(fp);
      assertEquals("FP_START", records.get(0)[0]);
      assertEquals("SERVICE_ENTRY", records.get(1)[0]);
      // r[3] is the status code and r[4] the header text, which must include X-App=yes.
      assertTrue(records.stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("201") && r[4].contains("X-App=yes")));
      assertTrue(records.stream().anyMatch(r -> r[0].equals("SERVICE_EXIT")));
      assertEquals("FP_END", records.get(records.size() - 1)[0]);
    }
  }

  @Test
  void xHeaderGoesOutOnlyWhenTheSettingsNameIt() throws Exception {
    // With xHeaderName set to the empty string, no X-ND-Trace header may go out but the cookie
    // still does; withSetting then puts the previous value back.
    Records.withSetting("xHeaderName", "", () -> {
      HttpURLConnection c = get("/shop/quiet");
      assertNull(c.getHeaderField("X-ND-Trace"));
      assertNotNull(c.getHeaderField("Set-Cookie"));
      return null;
    });
  }

  @Test
  void failingRequestStillClosesItsFlowpath() throws Exception {
    assertEquals(500, get("/shop/fail").getResponseCode());
    String fp = Records.find("HTTP_REQUEST", "|/shop/fail|").get(0)[1];
    List<String[]> records = Records.ofFlowpath(fp);
    // r[5] of the EXCEPTION record is the message; the flowpath must still end with FP_END after
    // the 500.
    assertEquals(1, records.stream().filter(r -> r[0].equals("EXCEPTION") && r[5].equals("failed on purpose")).count());
    assertEquals("FP_END", records.get(records.size() - 1)[0]);
  }

  @Test
  void throwThatTheEntryCatchesItselfLeavesTheFlowpathToItsReturn() throws Exception {
    assertEquals(201, get("/shop/retry").getResponseCode());
    List<String[]> records = Records.ofFlowpath(Records.find("HTTP_REQUEST", "|/shop/retry|").get(0)[1]);
    // The exception thrown on /shop/retry is caught within the entry, so no EXCEPTION record may
    // appear and the 201 response is recorded.
    assertTrue(records.stream().noneMatch(r -> r[0].equals("EXCEPTION")));
    assertTrue(records.stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("201")));
    assertEquals("FP_END", records.get(records.size() - 1)[0]);
  }

  @Test
  void exceptionFromAMethodThatTheEntryCallsEndsTheFlowpathAndTheNextRequestStartsItsOwn() throws Exception {
    assertEquals(500, get("/shop/list?sort=bad").getResponseCode());
    assertEquals(1, Records.find("EXCEPTION", "no sort order bad").size());
    String fp = Records.find("EXCEPTION", "no sort order bad").get(0)[1];
    List<String[]> records = Records.ofFlowpath(fp);
    assertEquals("FP_START", records.get(0)[0]);
    // the same records as a request whose entry method throws
    for (String kind : new String[] {"HTTP_RESPONSE", "HTTP_REQUEST", "SERVICE_EXIT"})
      assertEquals(1, records.stream().filter(r -> r[0].equals(kind)).count(), kind);
    // r[4] of the request record is the path and r[5] the query string.
    assertTrue(records.stream().anyMatch(r -> r[0].equals("HTTP_REQUEST") && r[4].equals("/shop/list") && r[5].equals("sort=bad")));
    assertEquals("FP_END", records.get(records.size() - 1)[0]);
    // r[3] of the FP_END record holds the request path.
    assertEquals("/shop/list", records.get(records.size() - 1)[3]);
    HttpURLConnection next = get("/shop/item?a=3");
    String nextFp = Records.find("HTTP_REQUEST", "|/shop/item|a=3|").get(0)[1];
    // The next request must not reuse the failed request's flowpath, and its cookie must name the
    // new flowpath.
    assertNotEquals(fp, nextFp);
    assertTrue(next.getHeaderField("Set-Cookie").startsWith("NDFP=42-" + nextFp));
    assertEquals("FP_START", Records.ofFlowpath(nextFp).get(0)[0]);
  }
}
