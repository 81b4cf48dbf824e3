package com.dorrerio.it;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Reads the records that the agent attached to this JVM writes (it.properties names the file). */
public class Records {

  public static final Path DATA = Paths.get("target/it-data.log");

  /** Records of a kind whose line holds the text, as field arrays: kind, flowpath, thread, own fields. */
  public static List<String[]> find(String kind, String text) throws Exception {
    List<String[]> found = new ArrayList<String[]>();
    // The whole file is read again on each call, so records written since are seen. kind plus "|"
    // keeps "HEAP" from matching "HEAP_SAMPLE".
    for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8))
      if (line.startsWith(kind + "|") && line.contains(text))
        found.add(line.split("\\|", -1));
    return found;
  }

  /** All records of a flowpath. */
  public static List<String[]> ofFlowpath(String fp) throws Exception {
    List<String[]> found = new ArrayList<String[]>();
    for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
      String[] f = line.split("\\|", -1);
      // Lines with no flowpath field are skipped.
      if (f.length > 1 && f[1].equals(fp))
        found.add(f);
    }
    return found;
  }

  /** Runs the code with one setting changed in the agent's settings, then puts it back. */
  public static void withSetting(String key, String value, Callable<?> code) throws Exception {
    // The agent's private static properties are changed in place, so the running agent sees the
    // new value.
    java.lang.reflect.Field field = com.dorrerio.ndutils.NDSettings.class.getDeclaredField("props");
    field.setAccessible(true);
    java.util.Properties props = (java.util.Properties) field.get(null);
    String old = props.getProperty(key);
    props.setProperty(key, value);
    try {
      code.call();
    } finally {
      // A key that was absent before is removed, not set to null.
      if (old == null)
        props.remove(key);
      else
        props.setProperty(key, old);
    }
  }
}
