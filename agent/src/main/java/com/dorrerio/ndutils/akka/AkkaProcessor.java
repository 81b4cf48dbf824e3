package com.dorrerio.ndutils.akka;

import com.dorrerio.ndutils.NDSys;

/** Akka typed actors: each message that an actor receives is a flowpath named after the actor. */
public class AkkaProcessor {

  public static void actorInvocation(String actorName, Object context, Object message) {
    NDSys.startFlowpath("Akka:" + actorName, null);
    NDSys.writeRecord("ACTOR_MESSAGE", actorName, message == null ? "" : message.getClass().getName());
  }
}
