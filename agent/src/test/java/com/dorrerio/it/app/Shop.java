/*
 * Plain methods with fixed arithmetic, so instrumentation tests can predict their results. For
 * example, checkout("a", 4) allocates one Item and returns 12, tax(25) returns 2, price("pen")
 * returns 3, total(7) returns 14, and refuse always throws.
 */
package com.dorrerio.it.app;

/** Business transactions, a trace point (line 12), meta-data, source capture, heap profiling and interface targeting. */
public class Shop implements Pricing {
  public static class Item {
    public Item() {
    }
  }

  public int checkout(String customer, int count) {
    int total = count * 3;
    new Item();
    return total;
  }

  public static int tax(int amount) {
    // Integer division truncates toward zero, so any amount from 0 to 9 gives 0.
    return amount / 10;
  }

  public int discount() {
    return 5;
  }

  public void refuse() {
    throw new IllegalArgumentException("refused");
  }

  @Override
  public int price(String item) {
    return item.length();
  }

  public long total(long amount) {
    long sum = amount * 2;
    return sum;
  }
  /** A value: boxes with the same label are equal. */
  public static class Box {
    final String label;

    public Box(String label) {
      this.label = label;
    }

    @Override
    public boolean equals(Object o) {
      // equals and hashCode both use only label, so equal boxes hash alike and collapse to one
      // entry in a hash set or map key.
      return o instanceof Box && ((Box) o).label.equals(label);
    }

    @Override
    public int hashCode() {
      return label.hashCode();
    }
  }
}
