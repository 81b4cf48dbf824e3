package com.dorrerio.ndutils;

/** More of the runtime that the injected code calls: callouts, hand-offs and the transaction context. */
public class NDSysEx {

  /** The application's logger type for trace points: SLF4J, LOGBACK, LOG4J, LOG4J2 or OTHER. */
  public static String getLoggerType() {
    return NDSettings.get("loggerType", "OTHER");
  }
}
