package com.dorrerio.it.app;

/**
 * Built through a constructor that calls this(...), or as the subclass Big; main builds seven Crates and five Bigs and
 * exits (heap profiler totals).
 */
public class Crate {
  public Crate() {
    // Delegates through this(1), so each Crate runs two constructors for one allocation.
    this(1);
  }

  public Crate(int size) {
  }

  public static class Big extends Crate {
    public Big() {
      // Big reaches Crate(int) through super, not through this(...).
      super(2);
    }
  }

  public static void main(String[] args) {
    for (int i = 0; i < 7; i++)
      new Crate();
    for (int i = 0; i < 5; i++)
      new Big();
  }
}
