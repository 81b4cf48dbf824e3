package com.dorrerio.ndutils.sourcecode;

/** A field, argument or local of a class's meta-data: its name and type. */
public class VariableDetails {
  String name, type;

  public void setName(String name) {
    this.name = name;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String toString() {
    return type + " " + name;
  }
}
