package com.dorrerio.it.app;

/** Built through a constructor that calls this(...); main builds seven and exits (heap profiler totals). */
public class Crate {
  public Crate() {
    this(1);
  }

  public Crate(int size) {
  }

  public static void main(String[] args) {
    for (int i = 0; i < 7; i++)
      new Crate();
  }
}
