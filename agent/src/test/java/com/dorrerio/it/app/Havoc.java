package com.dorrerio.it.app;

/** A Runnable that it.properties names: its run method makes an outbound call that failure injection breaks. */
public class Havoc implements Runnable {
  public boolean ran;

  @Override
  public void run() {
    // Setting ran is the only effect visible to the caller.
    ran = true;
  }
}
