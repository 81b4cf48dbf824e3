package com.dorrerio.it.app;

/** Application methods that it.properties profiles, monitors, delays and makes fail. */
public class Profiled {
  public int work(int n) throws InterruptedException {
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
}
