package com.dorrerio.ndutils.tracePointLogging;

/** Name and kind (1 argument, 3 local, 5 field) of a value a trace point captures. */
public class VarDetail {
  String name;
  int type;

  public void setName(String name) {
    this.name = name;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String toString() {
    return (type == 1 ? "arg " : type == 3 ? "local " : "field ") + name;
  }
}
