package com.dorrerio.ndutils.tracePointLogging;

/** One configured trace point: a line of a method. */
public class TracePoint {
  public final String fqm;
  public final int line;

  public TracePoint(String fqm, int line) {
    this.fqm = fqm;
    this.line = line;
  }
}
