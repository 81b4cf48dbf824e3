/*
 * Starts Undertow, Tomcat and Jetty servers on ephemeral ports, sends them HTTP requests through
 * call, then reads back the records made for each request through Records and checks their kinds
 * and fields. flowpathOf is the shared check: it finds exactly one record that matches a kind and
 * text, waits for that record's flowpath to end, and returns the flowpath's records. Each test
 * stops its servers in a finally block, so a failed assertion does not leave a port bound for the
 * next test.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.AsyncServlet;
import com.dorrerio.it.app.JsonServlet;
import com.dorrerio.it.app.TestServlet;
import com.dorrerio.it.app.UndertowHandler;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

/** Undertow entry points, servlet async processing and request/response body capture. */
class WebHostsIT {

  /** A servlet that is no entry point of its own: Undertow's entry makes the flowpath. */
  public static class Page extends javax.servlet.http.HttpServlet {
    @Override
    protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) {
      resp.setStatus(201);
    }
  }

  /**
   * Sends a GET, or a POST when body is non-null, and returns the response body. The Content-Type
   * comes from the body's first character: "{\"id\":7}" is sent as application/json, "<b>hello
   * page</b>" as text/html, and anything else as text/plain.
   */
  static String call(int port, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : body.startsWith("<") ? "text/html" : "text/plain");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // Fails the test on any status of 300 or more, so the body is only read from a successful
    // exchange.
    assertTrue(c.getResponseCode() < 300);
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Field 1 of the matched record is the key that Records.ofFlowpath takes. The test fails if the
   * text matches no record or several, so each test uses a path that no other request shares.
   */
  static List<String[]> flowpathOf(String kind, String text) throws Exception {
    List<String[]> found = Records.find(kind, text);
    assertEquals(1, found.size(), kind + " " + text);
    // the exchange ends after the client has its response
    List<String[]> fp = Records.ofFlowpath(found.get(0)[1]);
    // Polls up to 50 times with 100 ms pauses, about five seconds, because the FP_END record can
    // arrive after the client already has its response. If none arrives in that time, the count
    // check below fails.
    for (int i = 0; i < 50 && fp.stream().noneMatch(r -> r[0].equals("FP_END")); i++) {
      Thread.sleep(100);
      fp = Records.ofFlowpath(found.get(0)[1]);
    }
    // The flowpath must open with FP_START and close exactly once.
    assertEquals("FP_START", fp.get(0)[0]);
    assertEquals(1, fp.stream().filter(r -> r[0].equals("FP_END")).count());
    return fp;
  }

  @Test
  void undertowRequestIsAFlowpathFromRootHandlerToEndOfExchange() throws Exception {
    DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment().setClassLoader(getClass().getClassLoader())
        .setContextPath("/").setDeploymentName("nd").addServlets(Servlets.servlet("t", Page.class).addMapping("/*"), Servlets.servlet("s", TestServlet.class).addMapping("/shop/*")));
    manager.deploy();
    Undertow undertow = Undertow.builder().addHttpListener(0, "localhost").setHandler(manager.start()).build();
    undertow.start();
    try {
      // Listener port 0 binds a free port, and the real port is read back from the listener's
      // address.
      int port = ((java.net.InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
      call(port, "/undertow/page?u=1", null);
      List<String[]> fp = flowpathOf("HTTP_REQUEST", "|/undertow/page|u=1|");
      assertTrue(fp.stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("201")));
      // a servlet entry point on Undertow reads its request's headers
      call(port, "/shop/item?u=2", null);
      // The Host header of this request appears in a record's text as "Host=localhost:<port>;",
      // and field 4 of that record holds the request path.
      assertTrue(Records.find("HTTP_REQUEST", "Host=localhost:" + port + ";").stream().anyMatch(r -> r[4].equals("/shop/item")));
    } finally {
      undertow.stop();
    }
  }

  @Test
  void plainUndertowHandlerRequestsAreFlowpathsOnTheIoThreadOrDispatchedToAWorker() throws Exception {
    Undertow undertow = Undertow.builder().addHttpListener(0, "localhost").setHandler(new UndertowHandler()).build();
    undertow.start();
    try {
      int port = ((java.net.InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
      // UndertowHandler answers "answered " plus the path with status 203. For /worker it first
      // dispatches the exchange away from the IO thread.
      assertEquals("answered /direct", call(port, "/direct?d=1", null));
      assertEquals("answered /worker", call(port, "/worker?w=2", null));
      for (String uri : new String[] {"|/direct|d=1|", "|/worker|w=2|"}) {
        List<String[]> fp = flowpathOf("HTTP_REQUEST", uri);
        assertTrue(fp.stream().anyMatch(r -> r[0].equals("HTTP_RESPONSE") && r[3].equals("203")));
        assertTrue(fp.stream().anyMatch(r -> r[0].equals("METHOD_EXIT") && r[4].contains("UndertowHandler.answer")));
      }
      // Field 2 of the flowpath's first record is the thread that took the request. The assertion
      // below needs a METHOD_EXIT on a different thread, which the dispatch of /worker brings
      // about.
      String ioThread = flowpathOf("HTTP_REQUEST", "|/worker|w=2|").get(0)[2];
      assertTrue(flowpathOf("HTTP_REQUEST", "|/worker|w=2|").stream().anyMatch(r -> r[0].equals("METHOD_EXIT") && !r[2].equals(ioThread)));
    } finally {
      undertow.stop();
    }
  }

  /** Tomcat 9 with JsonServlet, and AsyncServlet under /async (async supported) and /sync (not). */
  static Tomcat tomcat() throws Exception {
    Tomcat tomcat = new Tomcat();
    // A base directory is set so Tomcat's working files stay under target/tomcat.
    tomcat.setBaseDir(new java.io.File("target/tomcat").getAbsolutePath());
    tomcat.setPort(0);
    org.apache.catalina.Context context = tomcat.addContext("", null);
    Tomcat.addServlet(context, "json", new JsonServlet());
    context.addServletMappingDecoded("/*", "json");
    Tomcat.addServlet(context, "async", new AsyncServlet()).setAsyncSupported(true);
    context.addServletMappingDecoded("/async/*", "async");
    Tomcat.addServlet(context, "sync", new AsyncServlet());
    context.addServletMappingDecoded("/sync/*", "sync");
    // Asked for before start so that Tomcat has a connector on the port-0 setting, whose real port
    // getLocalPort gives later.
    tomcat.getConnector();
    tomcat.start();
    return tomcat;
  }

  static void stop(Tomcat tomcat) throws Exception {
    tomcat.stop();
    // destroy after stop releases the server's components, so the next test can build a fresh
    // Tomcat.
    tomcat.destroy();
  }

  @Test
  void tomcatJsonBodiesAreCapturedHtmlIsNotAndTheLimitHolds() throws Exception {
    Tomcat tomcat = tomcat();
    try {
      int port = tomcat.getConnector().getLocalPort();
      // JsonServlet wraps the posted body as {"echo":<body>}, so both the request and the response
      // body are JSON and both are captured.
      assertEquals("{\"echo\":{\"id\":7}}", call(port, "/tomcat/json", "{\"id\":7}"));
      List<String[]> fp = flowpathOf("HTTP_REQUEST", "|/tomcat/json|");
      assertTrue(fp.stream().anyMatch(r -> r[0].equals("REQUEST_BODY") && r[3].equals("{\"id\":7}")));
      assertTrue(fp.stream().anyMatch(r -> r[0].equals("RESPONSE_BODY") && r[3].equals("{\"echo\":{\"id\":7}}")));
      // The "html" query makes the response text/html, so no response body is captured even though
      // the request body is JSON.
      call(port, "/tomcat/page?html", "{\"id\":8}");
      assertTrue(flowpathOf("HTTP_REQUEST", "|/tomcat/page|").stream().noneMatch(r -> r[0].equals("RESPONSE_BODY")));
      // captureContentTypes holds for request bodies too
      call(port, "/tomcat/html?html", "<b>hello page</b>");
      assertTrue(flowpathOf("HTTP_REQUEST", "|/tomcat/html|").stream().noneMatch(r -> r[0].equals("REQUEST_BODY")));
      // With bodyCaptureLimit set to 4, only the first four characters of {"id":9} are kept, which
      // gives {"id.
      Records.withSetting("bodyCaptureLimit", "4", () -> call(port, "/tomcat/short", "{\"id\":9}"));
      assertTrue(flowpathOf("HTTP_REQUEST", "|/tomcat/short|").stream().anyMatch(r -> r[0].equals("REQUEST_BODY") && r[3].equals("{\"id")));
    } finally {
      stop(tomcat);
    }
  }

  @Test
  void bodyReadAfterStartAsyncIsCapturedInItsRequestsFlowpathOnTomcatAndJetty() throws Exception {
    Tomcat tomcat = tomcat();
    Server jetty = jetty();
    try {
      assertEquals("echo {\"on\":\"tomcat\"}", call(tomcat.getConnector().getLocalPort(), "/async/tomcat/late", "{\"on\":\"tomcat\"}"));
      assertEquals("echo {\"on\":\"jetty\"}", call(((ServerConnector) jetty.getConnectors()[0]).getLocalPort(), "/async/jetty/late", "{\"on\":\"jetty\"}"));
      for (String host : new String[] {"tomcat", "jetty"}) {
        List<String[]> fp = flowpathOf("HTTP_REQUEST", "|/async/" + host + "/late|");
        // The body is read after startAsync; each server must record it exactly once, and in the
        // request's own flowpath.
        assertEquals(1, fp.stream().filter(r -> r[0].equals("REQUEST_BODY") && r[3].equals("{\"on\":\"" + host + "\"}")).count(), host);
      }
    } finally {
      stop(tomcat);
      jetty.stop();
    }
  }

  /** Jetty with AsyncServlet under /async (async supported) and /sync (not). */
  static Server jetty() throws Exception {
    // Port 0 again; each test reads the bound port from the first connector.
    Server jetty = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    // /async allows async processing and /sync does not, so the same servlet takes its async path
    // on one mapping and its fallback on the other.
    context.addServlet(AsyncServlet.class, "/async/*").setAsyncSupported(true);
    context.addServlet(AsyncServlet.class, "/sync/*").setAsyncSupported(false);
    jetty.setHandler(context);
    jetty.start();
    return jetty;
  }

  @Test
  void asyncRequestEndsWhenItCompletesAndBodiesAreCaptured() throws Exception {
    Server jetty = jetty();
    try {
      int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
      assertEquals("late", call(port, "/async/late", null));
      List<String[]> fp = flowpathOf("HTTP_REQUEST", "|/async/late|");
      assertTrue(fp.stream().anyMatch(r -> r[0].equals("ASYNC_START")));
      // the flowpath outlives doGet: it ends where the async context completes
      String requestThread = fp.stream().filter(r -> r[0].equals("HTTP_REQUEST")).findFirst().get()[2];
      // Ending on a thread other than the one that took the request shows that the flowpath closed
      // where the async context completed, not when doGet returned.
      assertNotEquals(requestThread, fp.stream().filter(r -> r[0].equals("FP_END")).findFirst().get()[2]);
      assertEquals("echo hello body", call(port, "/async/echo", "hello body"));
      fp = flowpathOf("HTTP_REQUEST", "|/async/echo|");
      assertTrue(fp.stream().anyMatch(r -> r[0].equals("REQUEST_BODY") && r[3].equals("hello body")));
      assertTrue(fp.stream().anyMatch(r -> r[0].equals("RESPONSE_BODY") && r[3].equals("echo hello body")));
      // A body starting with "<" goes out as text/html and must not be captured, while the
      // plain-text body of /async/echo was captured.
      assertEquals("echo <b>hello page</b>", call(port, "/async/html", "<b>hello page</b>"));
      assertTrue(flowpathOf("HTTP_REQUEST", "|/async/html|").stream().noneMatch(r -> r[0].equals("REQUEST_BODY")));
    } finally {
      jetty.stop();
    }
  }

  @Test
  void startAsyncThatTheContainerRefusesGoesToTheApplicationsFallbackAndTheFlowpathEndsAtTheServiceExit() throws Exception {
    Server jetty = jetty();
    Tomcat tomcat = tomcat();
    try {
      // On /sync the container does not allow async, so the servlet answers "sync fallback".
      // flowpathOf still requires one FP_START first and exactly one FP_END.
      assertEquals("sync fallback", call(((ServerConnector) jetty.getConnectors()[0]).getLocalPort(), "/sync/page", null));
      flowpathOf("HTTP_REQUEST", "|/sync/page|");
      assertEquals("sync fallback", call(tomcat.getConnector().getLocalPort(), "/sync/tomcat", null));
      flowpathOf("HTTP_REQUEST", "|/sync/tomcat|");
    } finally {
      jetty.stop();
      stop(tomcat);
    }
  }

  @Test
  void dispatchedRequestGoesOnInItsFlowpathWhichEndsOnce() throws Exception {
    Server jetty = jetty();
    try {
      // Uses a raw connection instead of call so the response headers can be checked.
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/async/dispatch").openConnection();
      assertEquals("dispatched", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      // Exactly one Set-Cookie must reach the client across the original request and its dispatch.
      assertEquals(1, c.getHeaderFields().get("Set-Cookie").size());
      List<String[]> requests = Records.find("HTTP_REQUEST", "|/async/dispatch|");
      // The dispatch produces a second HTTP_REQUEST record for the same path. Both records must
      // carry the same flowpath key in field 1, and that flowpath starts and ends once.
      assertEquals(2, requests.size());
      assertEquals(requests.get(0)[1], requests.get(1)[1]);
      List<String[]> fp = Records.ofFlowpath(requests.get(0)[1]);
      assertEquals(1, fp.stream().filter(r -> r[0].equals("FP_START")).count());
      assertEquals(1, fp.stream().filter(r -> r[0].equals("FP_END")).count());
    } finally {
      jetty.stop();
    }
  }
}
