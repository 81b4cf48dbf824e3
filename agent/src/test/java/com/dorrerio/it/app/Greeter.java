/*
 * A typed actor that answers each String message by adding "hello " plus the text to a static
 * queue, and throws on the text "fail" instead.
 */
package com.dorrerio.it.app;

import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A typed actor whose greet method it.properties profiles; the message "fail" throws. */
public class Greeter extends AbstractBehavior<String> {
  /**
   * Static, so every Greeter instance adds to one queue, from which a reader can take the
   * greetings in the order they were made.
   */
  public static final BlockingQueue<String> greeted = new LinkedBlockingQueue<String>();

  public static Behavior<String> create() {
    // Behaviors.setup defers construction until the actor starts and hands the constructor its
    // ActorContext.
    return Behaviors.setup(Greeter::new);
  }

  private Greeter(ActorContext<String> context) {
    super(context);
  }

  @Override
  public Receive<String> createReceive() {
    // Only String messages are routed to onText.
    return newReceiveBuilder().onMessage(String.class, this::onText).build();
  }

  private Behavior<String> onText(String text) {
    if (text.equals("fail"))
      throw new IllegalStateException("fail");
    greeted.add(greet(text));
    // Returning this keeps the same behavior for the next message.
    return this;
  }

  public String greet(String name) {
    return "hello " + name;
  }
}
