package com.dorrerio.ndutils;

/** Run state of the agent: the test run id from the settings, and whether instrumentation is running. */
public class Server {
  public static String TestRunIDValue = "0";
  public static boolean InstrumentationBusy = false;
  public static boolean isToRedefine = false;
}
