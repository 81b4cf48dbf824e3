/*
 * A small JMS application: it sends text messages through a producer made for each call, forwards
 * messages it has received, reads the text of a message, and collects listener deliveries in a
 * queue. The methods share no JMS objects, since each one works only on the session, producer or
 * message it is handed. The only shared state is received, which onMessage fills and a test
 * drains. Inbox wraps a broker consumer and passes every call through to it, adding a closed flag
 * that only the no-argument receive checks.
 */
package com.dorrerio.it.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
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
   * Unbounded and thread-safe, so onMessage can add from the provider's delivery thread while a
   * test waits on it with poll or take.
   */
  public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

  public void sendOrder(Session session, Queue queue, String text) throws JMSException {
    // A fresh producer is made and closed per call, so nothing carries over from one send to the
    // next.
    MessageProducer producer = session.createProducer(queue);
    producer.send(session.createTextMessage(text));
    producer.close();
  }

  /** Sends a message that was received on to another queue. */
  public void forward(Session session, Queue queue, Message message) throws JMSException {
    MessageProducer producer = session.createProducer(queue);
    producer.send(message);
    producer.close();
  }

  public String handle(Message message) throws JMSException {
    // Only text messages are expected; any other kind fails the cast with a ClassCastException
    // rather than a JMSException.
    return ((TextMessage) message).getText();
  }

  /** Sends, and hands back the exception the send threw, if any. */
  public JMSException trySend(MessageProducer producer, Message message) {
    // A null result means the send succeeded. Only JMSException is caught, so runtime exceptions
    // from the producer still propagate.
    try {
      producer.send(message);
      return null;
    } catch (JMSException e) {
      return e;
    }
  }

  /** A consumer of the application's own (jmsConsumerClasses) in front of the broker's: a closed one refuses to receive. */
  public static class Inbox implements MessageConsumer {
    final MessageConsumer consumer;
    /**
     * Set only by close; receive(timeout) and receiveNoWait do not look at it and go straight to
     * the wrapped consumer.
     */
    boolean closed;

    public Inbox(MessageConsumer consumer) {
      this.consumer = consumer;
    }

    public Message receive() throws JMSException {
      if (closed)
        throw new javax.jms.IllegalStateException("inbox closed");
      return consumer.receive();
    }

    public Message receive(long timeout) throws JMSException {
      return consumer.receive(timeout);
    }

    public Message receiveNoWait() throws JMSException {
      return consumer.receiveNoWait();
    }

    public String getMessageSelector() throws JMSException {
      return consumer.getMessageSelector();
    }

    public MessageListener getMessageListener() throws JMSException {
      return consumer.getMessageListener();
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
      consumer.setMessageListener(listener);
    }

    public void close() throws JMSException {
      // The flag is set before delegating, so receive() is refused afterwards even if the wrapped
      // close throws.
      closed = true;
      consumer.close();
    }
  }

  @Override
  public void onMessage(Message message) {
    try {
      received.add(((TextMessage) message).getText());
    } catch (JMSException e) {
      // onMessage cannot declare JMSException, so a failure to read the text is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    }
  }
}
