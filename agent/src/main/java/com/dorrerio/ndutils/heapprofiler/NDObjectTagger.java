/*
 * Numbers each tagged object from a shared counter, in a map keyed by weak references that are
 * queued once their objects are collected. Every setTag first purges the entries of collected
 * objects, then stores the new tag.
 */
package com.dorrerio.ndutils.heapprofiler;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tags sampled objects with a sequence number, held weakly so that the tag dies with the object. Each object is its own
 * key, by identity: the application's equals and hashCode are not called (its fields may not be set yet).
 */
public class NDObjectTagger {

  static final Map<Key, Long> tags = new ConcurrentHashMap<Key, Long>();
  static final ReferenceQueue<Object> collected = new ReferenceQueue<Object>();
  static final AtomicLong seq = new AtomicLong();

  static final class Key extends WeakReference<Object> {
    final int hash;

    Key(Object obj) {
      super(obj, collected);
      // The identity hash is taken while the referent is still reachable, so the key's hash stays
      // fixed after the referent is cleared.
      hash = System.identityHashCode(obj);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object other) {
      // other == this lets a cleared key, whose get() is null, still match itself, which is how
      // the purge removes it.
      return other == this || (other instanceof Key && ((Key) other).get() != null && ((Key) other).get() == get());
    }
  }

  public static void setTag(Object obj) {
    for (Reference<?> ref; (ref = collected.poll()) != null;)
      tags.remove(ref);
    // Tagging the same object again builds a key equal to the existing one, so the put replaces
    // that object's number rather than adding an entry.
    tags.put(new Key(obj), seq.incrementAndGet());
  }
}
