/*
 * Integration tests that run small applications and check the records the agent writes for Akka
 * actor messages, OkHttp asynchronous callouts against an embedded Jetty, and asynchronous Mongo
 * calls against an in-memory server. Records are read through Records.find and Records.ofFlowpath.
 * Actors and callbacks finish on other threads, so await polls the records until the expected
 * count appears.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import akka.actor.typed.ActorSystem;
import com.dorrerio.it.app.Greeter;
import com.dorrerio.it.app.MongoApp;
import com.mongodb.async.client.MongoClient;
import com.mongodb.async.client.MongoClients;
import com.mongodb.async.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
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
    // Polls every 100 ms, at most 50 times (about 5 seconds), and returns what it found even if
    // fewer than count. The caller then asserts the size.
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
      // Four messages are expected: the three names and "fail".
      List<String[]> messages = await("ACTOR_MESSAGE", "|user|java.lang.String", 4);
      assertEquals(4, messages.size());
      for (String[] message : messages) {
        // A record splits as kind|flowpath|thread|fields, so index 1 is the flowpath id and index
        // 3 is the first field of the record itself.
        List<String[]> fp = Records.ofFlowpath(message[1]);
        // Waits for each flowpath to end, since actors handle messages on their own threads.
        for (int i = 0; i < 50 && fp.stream().noneMatch(r -> r[0].equals("FP_END")); i++) {
          Thread.sleep(100);
          fp = Records.ofFlowpath(message[1]);
        }
        assertEquals("Akka:user", fp.get(0)[3]);
        assertTrue(fp.stream().anyMatch(r -> r[0].equals("FP_END")));
      }
      // Exactly three flowpaths contain an exit of Greeter.greet, so the "fail" message's flowpath
      // has none.
      assertEquals(3, messages.stream().filter(m -> {
        try {
          return Records.ofFlowpath(m[1]).stream().anyMatch(r -> r[0].equals("METHOD_EXIT") && r[4].contains("Greeter.greet"));
        } catch (Exception e) {
          return false;
        }
      }).count());
      // The failing message's exception is recorded with its class and message.
      assertFalse(Records.find("EXCEPTION", "java.lang.IllegalStateException|fail").isEmpty());
    } finally {
      system.terminate();
    }
  }

  @Test
  void okHttpCalloutEndsInTheCallbackWithUrlStatusOrFailure() throws Exception {
    // Port 0 lets Jetty pick a free port, which is read back from its connector.
    Server jetty = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(TestServlet.class, "/*");
    jetty.setHandler(context);
    jetty.start();
    int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    OkHttpClient client = new OkHttpClient();
    try {
      new OkApp().fetch(client, "http://localhost:" + port + "/ok/item");
      // The callout record carries the URL followed by the status 201.
      List<String[]> done = await("HTTP_CALLOUT", "/ok/item|201|", 1);
      assertEquals(1, done.size());
      assertEquals("FP_START", Records.ofFlowpath(done.get(0)[1]).get(0)[0]);
    } finally {
      jetty.stop();
    }
    java.util.concurrent.BlockingQueue<Throwable> uncaught = new java.util.concurrent.LinkedBlockingQueue<Throwable>();
    Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
    // The default handler is swapped so the exception the callback throws on OkHttp's thread can
    // be caught here. It is restored in finally.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    try {
      new OkApp().fetch(client, "http://localhost:" + port + "/ok/down");
      // the callback's own exception goes on to OkHttp's thread
      assertEquals(java.io.UncheckedIOException.class, uncaught.poll(10, TimeUnit.SECONDS).getClass());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(old);
    }
    // Jetty is already stopped, so the call to /ok/down fails with ConnectException, and the
    // callout still ends in its own flowpath.
    List<String[]> failed = await("HTTP_CALLOUT", "java.net.ConnectException", 1);
    assertEquals(1, failed.size());
    assertEquals("FP_START", Records.ofFlowpath(failed.get(0)[1]).get(0)[0]);
  }

  @Test
  void mongoCallbacksOfTheApplicationEndTheirCallsOnceEach() throws Exception {
    MongoServer server = new MongoServer(new MemoryBackend());
    // bind() starts the in-memory server on a free port, and the client connects to that port.
    MongoClient client = MongoClients.create("mongodb://localhost:" + server.bind().getPort());
    try {
      MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
      assertEquals("book", new MongoApp().saveAndFind(orders, new Document("_id", 7).append("item", "book")).get("item"));
      assertEquals(1, Records.find("ASYNC_CALLOUT_END", "MongoApp$Saved.onResult(Ljava/lang/Void;").size());
      assertEquals(1, Records.find("ASYNC_CALLOUT_END", "MongoCallback.onResult(Lorg/bson/Document;").size());
      // the driver's own callbacks are not the application's calls
      assertEquals(2, Records.find("ASYNC_CALLOUT_END", "").size());
      // a callback that throws in the flowpath's thread: one exception, and the flowpath ends with its entry
      assertEquals("went on", new MongoApp().saveInvalid(orders));
      List<String[]> fp = Records.ofFlowpath(Records.find("SERVICE_ENTRY", "MongoApp.saveInvalid").get(0)[1]);
      assertEquals(1, fp.stream().filter(r -> r[0].equals("EXCEPTION")).count());
      // The service exit and the flowpath end are the last two records, in that order.
      assertEquals("SERVICE_EXIT", fp.get(fp.size() - 2)[0]);
      assertEquals("FP_END", fp.get(fp.size() - 1)[0]);
    } finally {
      client.close();
      server.shutdown();
    }
  }
}
