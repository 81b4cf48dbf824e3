package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import akka.actor.typed.ActorSystem;
import com.dorrerio.it.app.Greeter;
import com.dorrerio.it.app.MongoCallback;
import com.dorrerio.it.app.OkApp;
import com.dorrerio.it.app.TestServlet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.bson.Document;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

/** Akka typed actors' messages are flowpaths; OkHttp and Mongo asynchronous calls end in their callbacks. */
class AsyncCalloutsIT {

  static List<String[]> await(String kind, String text, int count) throws Exception {
    List<String[]> found = Records.find(kind, text);
    for (int i = 0; i < 50 && found.size() < count; i++) {
      Thread.sleep(100);
      found = Records.find(kind, text);
    }
    return found;
  }

  @Test
  void eachActorMessageIsAFlowpathEvenWhenItsHandlingThrows() throws Exception {
    ActorSystem<String> system = ActorSystem.create(Greeter.create(), "nd");
    try {
      for (String name : new String[] {"ann", "bob", "cid"})
        system.tell(name);
      for (int i = 0; i < 3; i++)
        assertNotNull(Greeter.greeted.poll(10, TimeUnit.SECONDS));
      system.tell("fail");
      List<String[]> messages = await("ACTOR_MESSAGE", "|user|java.lang.String", 4);
      assertEquals(4, messages.size());
      for (String[] message : messages) {
        List<String[]> fp = Records.ofFlowpath(message[1]);
        for (int i = 0; i < 50 && fp.stream().noneMatch(r -> r[0].equals("FP_END")); i++) {
          Thread.sleep(100);
          fp = Records.ofFlowpath(message[1]);
        }
        assertEquals("Akka:user", fp.get(0)[3]);
        assertTrue(fp.stream().anyMatch(r -> r[0].equals("FP_END")));
      }
      assertEquals(3, messages.stream().filter(m -> {
        try {
          return Records.ofFlowpath(m[1]).stream().anyMatch(r -> r[0].equals("METHOD_EXIT") && r[4].contains("Greeter.greet"));
        } catch (Exception e) {
          return false;
        }
      }).count());
      assertFalse(Records.find("EXCEPTION", "java.lang.IllegalStateException|fail").isEmpty());
    } finally {
      system.terminate();
    }
  }

  @Test
  void okHttpCalloutEndsInTheCallbackWithUrlStatusOrFailure() throws Exception {
    Server jetty = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(TestServlet.class, "/*");
    jetty.setHandler(context);
    jetty.start();
    int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    OkHttpClient client = new OkHttpClient();
    try {
      new OkApp().fetch(client, "http://localhost:" + port + "/ok/item");
      List<String[]> done = await("HTTP_CALLOUT", "/ok/item|201|", 1);
      assertEquals(1, done.size());
      assertEquals("FP_START", Records.ofFlowpath(done.get(0)[1]).get(0)[0]);
    } finally {
      jetty.stop();
    }
    new OkApp().fetch(client, "http://localhost:" + port + "/ok/down");
    List<String[]> failed = await("HTTP_CALLOUT", "java.net.ConnectException", 1);
    assertEquals(1, failed.size());
    assertEquals("FP_START", Records.ofFlowpath(failed.get(0)[1]).get(0)[0]);
  }

  @Test
  void mongoCallbackCompletesItsCallOrPassesTheFailureOn() throws Exception {
    MongoCallback callback = new MongoCallback();
    callback.onResult(new Document("n", 1), null);
    assertEquals(1, callback.result.get("n"));
    assertEquals(1, Records.find("ASYNC_CALLOUT_END", "MongoCallback.onResult(Lorg/bson/Document;Ljava/lang/Throwable;)V").size());
    assertThrows(IllegalStateException.class, () -> callback.onResult(null, new java.io.IOException("down")));
    assertEquals(1, Records.find("EXCEPTION", "MongoCallback.onResult(Lorg/bson/Document;Ljava/lang/Throwable;)V|java.lang.IllegalStateException").size());
  }
}
