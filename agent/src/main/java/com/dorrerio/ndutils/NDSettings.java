/*
 * Holds the settings in one Properties object that load replaces whole. Every getter reads trimmed
 * values and falls back to the default it is given.
 */
package com.dorrerio.ndutils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The agent's settings: one key=value file, named by the agent argument.
 * Lists are comma separated (method descriptors hold ';').
 */
public class NDSettings {

  public static final NDSettings ndBCISettings = new NDSettings();
  static Properties props = new Properties();

  public static void load(String file) throws Exception {
    Properties p = new Properties();
    // A null or empty file name loads nothing, so every getter returns its default.
    if (file != null && file.length() > 0) {
      InputStream in = new FileInputStream(file);
      try {
        p.load(in);
      } finally {
        in.close();
      }
    }
    // The new properties are swapped in only after a full read, so a read that throws leaves the
    // earlier settings in place.
    props = p;
  }

  public static String get(String key, String def) {
    String v = props.getProperty(key);
    return v == null ? def : v.trim();
  }

  public static int getInt(String key, int def) {
    try {
      // A value that is not a number, such as "2x", gives def instead of throwing.
      return Integer.parseInt(get(key, "" + def));
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public static boolean getBool(String key, boolean def) {
    // Any value other than "true", in any letter case, reads as false.
    return Boolean.parseBoolean(get(key, "" + def));
  }

  /** Comma separated list: the defaults first, then what the settings add. */
  public static List<String> getList(String key, String... defaults) {
    List<String> list = new ArrayList<String>();
    for (String d : defaults)
      list.add(d);
    // Blank entries are dropped: "a,,b " gives a and b after the defaults.
    for (String s : get(key, "").split(","))
      if (s.trim().length() > 0)
        list.add(s.trim());
    return list;
  }

  public boolean isEnableJsrInlinerForAll() {
    return getBool("enableJsrInlinerForAll", false);
  }

  public boolean isEnableComputeFrame() {
    return getBool("enableComputeFrame", true);
  }

  public boolean isEnableCheckAdapter() {
    return getBool("enableCheckAdapter", false);
  }

  public int getRemoveSafetyNetMode() {
    return getInt("removeSafetyNetMode", 2);
  }
}
