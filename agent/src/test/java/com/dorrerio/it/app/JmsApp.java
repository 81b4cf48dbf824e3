package com.dorrerio.it.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Sends in a flowpath (sendOrder and forward are generic entry points in it.properties) and listens; handle is a JMS
 * entry point that is also profiled.
 */
public class JmsApp implements MessageListener {
  /**
   * Received text collects here for callers to take.
   */
  public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

  public void sendOrder(Session session, Queue queue, String text) throws JMSException {
    MessageProducer producer = session.createProducer(queue);
    producer.send(session.createTextMessage(text));
    // The producer is closed on every call, so each send uses a fresh producer.
    producer.close();
  }

  /** Sends a message that was received on to another queue. */
  public void forward(Session session, Queue queue, Message message) throws JMSException {
    MessageProducer producer = session.createProducer(queue);
    // The received message object itself is sent on. It is not copied into a new message.
    producer.send(message);
    producer.close();
  }

  public String handle(Message message) throws JMSException {
    // A message that is not a TextMessage throws ClassCastException.
    return ((TextMessage) message).getText();
  }

  /** Sends, and hands back the exception the send threw, if any. */
  public JMSException trySend(MessageProducer producer, Message message) {
    try {
      producer.send(message);
      // null means the send went through.
      return null;
    } catch (JMSException e) {
      // The exception is handed back, not thrown, so the caller can inspect it.
      return e;
    }
  }

  @Override
  public void onMessage(Message message) {
    try {
      received.add(((TextMessage) message).getText());
    } catch (JMSException e) {
      // onMessage cannot throw checked exceptions, so the JMSException is wrapped.
      throw new IllegalStateException(e);
    }
  }
}
