/*
 * Hands out method ids in discovery order. A new name is appended to the parallel lists methods
 * and flags, so its id is its index into both, and AddDelay is told of the new id. Every method is
 * synchronized over the lists and map.
 */
package com.dorrerio.ndutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Method ids: each method the adapters wrap gets one at discovery; records carry it. */
public class NDMethodManager {

  public static final byte FLAG_INSTRUMENTED = 1;
  public static final byte FLAG_MONITORED = 2;

  static final List<String> methods = new ArrayList<String>();
  static final List<Byte> flags = new ArrayList<Byte>();
  static final Map<String, Integer> ids = new HashMap<String, Integer>();

  public static byte genMethodFlag(String fqm, boolean isInstrumented) {
    return isInstrumented ? FLAG_INSTRUMENTED : FLAG_MONITORED;
  }

  public static synchronized int addMethodAtMethodDiscovery(String fqm, byte flag) {
    Integer id = ids.get(fqm);
    if (id == null) {
      id = methods.size();
      methods.add(fqm);
      flags.add(flag);
      ids.put(fqm, id);
      AddDelay.onMethodDiscovered(fqm, id);
    } else if (flag != 0) {
      flags.set(id, flag);
    }
    return id;
  }

  public static synchronized String getMethodName(int id) {
    return id >= 0 && id < methods.size() ? methods.get(id) : "?";
  }
}
