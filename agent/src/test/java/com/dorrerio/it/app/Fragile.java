package com.dorrerio.it.app;

/** A Runnable that it.properties names, whose hashCode fails the agent's entry call that is handed it. */
public class Fragile implements Runnable {
  public boolean ran;

  @Override
  public int hashCode() {
    // Any hash-based use of this object throws, such as a HashMap key lookup.
    throw new IllegalStateException("no hash");
  }

  @Override
  public boolean equals(Object o) {
    // Equality is by identity, so it never needs hashCode.
    return o == this;
  }

  @Override
  public void run() {
    ran = true;
  }
}
