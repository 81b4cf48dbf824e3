package com.dorrerio.it.app;

/** Application methods that it.properties profiles, monitors, delays and makes fail; refuses, within and rejects are generic entry points. */
public class Profiled {
  public int work(int n) throws InterruptedException {
    // Sleeps n milliseconds and returns twice n: work(50) takes at least 50 ms and gives 100.
    Thread.sleep(n);
    return n * 2;
  }

  public int monitored() {
    return 7;
  }

  public void waits() {
  }

  public void hogs() {
  }

  public void fails() {
  }

  /** One exception instance for every call, as HotSpot throws a preallocated one from hot code. */
  public static final IllegalStateException REFUSED = new IllegalStateException("refused");

  public void refuses() {
    // The same instance on every call: its stack trace is the one filled in when it was created,
    // not where it is thrown.
    throw REFUSED;
  }

  /** A generic entry point: the work runs in its flowpath. */
  public void within(Runnable work) {
    work.run();
  }

  /** A generic entry point that throws a new exception on each call. */
  public void rejects() {
    throw new IllegalArgumentException("rejected");
  }
}
