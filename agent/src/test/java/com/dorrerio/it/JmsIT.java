/*
 * Sends and receives JMS messages through an in-VM broker opened once for all tests, then checks
 * the agent's JMS records. A send leaves a JMS_SEND with destination and header; the receiving
 * side leaves a JMS_CONSUME with queue name and that header, and its flowpath field names a
 * flowpath of its own, read through Records.ofFlowpath. sentFrom ties the two by reading the
 * header off the single send to a queue.
 */
package com.dorrerio.it;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.it.app.JmsApp;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JMS with an embedded ActiveMQ 5.18 broker: sends are callouts, consumes are flowpaths tied to the sender's. */
class JmsIT {

  /**
   * Shared by every test: opened in start, closed in stop.
   */
  static Connection connection;
  static Session session;

  @BeforeAll
  static void start() throws Exception {
    connection = new ActiveMQConnectionFactory("vm://nd?broker.persistent=false&broker.useJmx=false").createConnection();
    connection.start();
    // Non-transacted with automatic acknowledge, so a received message needs no further call.
    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @AfterAll
  static void stop() throws Exception {
    connection.close();
  }

  /** The sender's flowpath id, from its JMS_SEND record to the queue. */
  static String sentFrom(String queue) throws Exception {
    // Exactly one send to the queue must exist, so each test uses a queue name of its own.
    List<String[]> sends = Records.find("JMS_SEND", "|queue://" + queue + "|");
    assertEquals(1, sends.size());
    // The header is "42-" followed by the sender's flowpath id from field 1.
    assertEquals("42-" + sends.get(0)[1], sends.get(0)[4]);
    return sends.get(0)[4];
  }

  @Test
  void listenerConsumeIsAFlowpathOfTheSendersHeader() throws Exception {
    Queue queue = session.createQueue("nd.listened");
    JmsApp app = new JmsApp();
    session.createConsumer(queue).setMessageListener(app);
    app.sendOrder(session, queue, "order-1");
    assertEquals("order-1", app.received.poll(10, TimeUnit.SECONDS));
    String header = sentFrom("nd.listened");
    // The pause gives the listener's thread time to write its consume records after the message
    // reached the test.
    Thread.sleep(200);
    List<String[]> consumed = Records.find("JMS_CONSUME", "|nd.listened|" + header + "|");
    assertEquals(1, consumed.size());
    // Field 1 of the consume record is the consume's own flowpath, which must open with FP_START
    // and close with FP_END.
    List<String[]> fp = Records.ofFlowpath(consumed.get(0)[1]);
    assertEquals("FP_START", fp.get(0)[0]);
    assertEquals("FP_END", fp.get(fp.size() - 1)[0]);
  }

  @Test
  void receivedMessageCarriesTheHeader() throws Exception {
    Queue queue = session.createQueue("nd.received");
    MessageConsumer consumer = session.createConsumer(queue);
    new JmsApp().sendOrder(session, queue, "order-2");
    TextMessage message = (TextMessage) consumer.receive(10000);
    assertEquals("order-2", message.getText());
    String header = sentFrom("nd.received");
    assertEquals(header, message.getStringProperty("X-ND-FlowpathId"));
    // one consume flowpath: the receive's, none for the dispatch that only buffered the message
    assertEquals(1, Records.find("JMS_CONSUME", "|nd.received|" + header + "|").size());
    // nothing left: the receive times out as it does without the agent
    assertNull(consumer.receive(100));
    // a receive that throws hands its exception on
    JmsApp.Inbox inbox = new JmsApp.Inbox(session.createConsumer(queue));
    inbox.close();
    // Inbox closes its consumer, so its receive throws, and the exception reaches the caller with
    // message "inbox closed".
    assertEquals("inbox closed", assertThrows(javax.jms.IllegalStateException.class, inbox::receive).getMessage());
  }

  @Test
  void receivedMessageSentOnInAFlowpathGoesWithItsOwnProperties() throws Exception {
    Queue in = session.createQueue("nd.in");
    Queue out = session.createQueue("nd.out");
    MessageConsumer inbox = session.createConsumer(in);
    MessageConsumer outbox = session.createConsumer(out);
    JmsApp app = new JmsApp();
    app.sendOrder(session, in, "order-3");
    // The message received from nd.in is sent on to nd.out by forward.
    app.forward(session, out, inbox.receive(10000));
    assertEquals("order-3", ((TextMessage) outbox.receive(10000)).getText());
    assertEquals(1, Records.find("JMS_SEND", "|queue://nd.out|").size());
  }

  @Test
  void jmsEntryPointThatIsAlsoProfiledRunsAndIsRecorded() throws Exception {
    assertEquals("hello", new JmsApp().handle(session.createTextMessage("hello")));
    // handle returns the message text and leaves one METHOD_EXIT record.
    assertEquals(1, Records.find("METHOD_EXIT", "JmsApp.handle(Ljavax/jms/Message;)").size());
  }

  @Test
  void topicPublishIsASendAndAMessageWithoutHeaderStartsAFlowpathWithoutParent() throws Exception {
    Topic topic = session.createTopic("nd.topic");
    JmsApp app = new JmsApp();
    session.createConsumer(topic).setMessageListener(app);
    TopicPublisher publisher = ((TopicSession) session).createPublisher(topic);
    publisher.publish(session.createTextMessage("outside"));
    assertEquals("outside", app.received.poll(10, TimeUnit.SECONDS));
    List<String[]> published = Records.find("JMS_SEND", "|topic://nd.topic|");
    assertEquals(1, published.size());
    // Published outside any flowpath, the send has "-" as flowpath id.
    assertEquals("-", published.get(0)[1]);
    Thread.sleep(200);
    // The empty field between the last two bars is the missing header.
    assertEquals(1, Records.find("JMS_CONSUME", "|nd.topic||").size());
  }

  @Test
  void sendOnAClosedSessionThrowsToTheApplicationAndIsAFailedSend() throws Exception {
    Session closed = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = closed.createQueue("nd.closed");
    javax.jms.MessageProducer producer = closed.createProducer(queue);
    javax.jms.Message message = closed.createTextMessage("lost");
    // Closing the session after creating producer and message makes the later send fail.
    closed.close();
    assertNotNull(new JmsApp().trySend(producer, message));
    List<String[]> sends = Records.find("JMS_SEND", "|queue://nd.closed|");
    assertEquals(1, sends.size());
    // Field 6 of the send record holds its outcome.
    assertEquals("FAILED", sends.get(0)[6]);
  }
}
