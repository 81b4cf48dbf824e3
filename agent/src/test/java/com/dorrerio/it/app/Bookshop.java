package com.dorrerio.it.app;

/** Implements the targeted interface through its super class. */
public class Bookshop extends Shop {
  private final String name = "books";

  @Override
  public int price(String item) {
    // One call runs this override and the super class's price.
    return 2 * super.price(item);
  }
}
