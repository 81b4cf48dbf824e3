package com.dorrerio.ndutils.heapprofiler;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Tags sampled objects with a sequence number, held weakly so that the tag dies with the object. */
public class NDObjectTagger {

  static final Map<Object, Long> tags = Collections.synchronizedMap(new WeakHashMap<Object, Long>());
  static final AtomicLong seq = new AtomicLong();

  public static void setTag(Object obj) {
    tags.put(obj, seq.incrementAndGet());
  }
}
