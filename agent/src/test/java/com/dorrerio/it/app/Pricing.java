package com.dorrerio.it.app;

/** An interface that it.properties targets: its methods are profiled in the classes that implement it. */
public interface Pricing {
  /**
   * Shop implements this, so its price is profiled through the interface.
   */
  int price(String item);
}
