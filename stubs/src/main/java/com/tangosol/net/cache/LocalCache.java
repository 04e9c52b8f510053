// Stand-in for the cache grid's LocalCache: an in-memory map of at most a given number of entries
// (the least recently used entry is evicted first, whatever eviction type is set), whose entries
// expire after the cache's default delay or after a delay given per put. A put with delay 0 takes
// the default; a negative delay never expires.
package com.tangosol.net.cache;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LocalCache<K, V> extends AbstractMap<K, V> {

  private final int units;

  private final long expiryDelay;

  private int evictionType;

  private final LinkedHashMap<K, TimedValue<V>> entries = new LinkedHashMap<K, TimedValue<V>>(16, 0.75f, true);

  /** units is the largest number of entries kept; 0 or less keeps any number. */
  public LocalCache(int units) {
    this(units, 0);
  }

  /** expiryMillis is the default time an entry is kept; 0 or less keeps entries until removed. */
  public LocalCache(int units, int expiryMillis) {
    this.units = units;
    this.expiryDelay = expiryMillis;
  }

  /** Recorded only: this stand-in always evicts the least recently used entry. */
  public synchronized void setEvictionType(int evictionType) {
    this.evictionType = evictionType;
  }

  @Override
  public synchronized V get(Object key) {
    TimedValue<V> entry = liveEntry(key);
    return entry == null ? null : entry.value;
  }

  @Override
  public synchronized boolean containsKey(Object key) {
    return liveEntry(key) != null;
  }

  @Override
  public V put(K key, V value) {
    return put(key, value, 0L);
  }

  public synchronized V put(K key, V value, long expiryMillis) {
    long now = System.currentTimeMillis();
    long expiresAt;
    if (expiryMillis > 0) {
      expiresAt = now + expiryMillis;
    } else if (expiryMillis == 0 && expiryDelay > 0) {
      expiresAt = now + expiryDelay;
    } else {
      expiresAt = Long.MAX_VALUE;
    }
    TimedValue<V> old = entries.put(key, new TimedValue<V>(value, expiresAt));
    if (units > 0) {
      Iterator<K> eldest = entries.keySet().iterator();
      // This evicts only down to units. The cache grid's LocalCache prunes further, to its
      // low-units level, which is by default three quarters of units.
      while (entries.size() > units && eldest.hasNext()) {
        eldest.next();
        eldest.remove();
      }
    }
    return old == null || old.expiresAt <= now ? null : old.value;
  }

  @Override
  public synchronized V remove(Object key) {
    TimedValue<V> old = entries.remove(key);
    return old == null || old.expiresAt <= System.currentTimeMillis() ? null : old.value;
  }

  @Override
  public synchronized void clear() {
    entries.clear();
  }

  @Override
  public synchronized int size() {
    removeExpired();
    return entries.size();
  }

  /** A snapshot of the entries that have not expired. */
  @Override
  public synchronized Set<Map.Entry<K, V>> entrySet() {
    removeExpired();
    Map<K, V> snapshot = new LinkedHashMap<K, V>();
    for (Map.Entry<K, TimedValue<V>> entry : entries.entrySet()) {
      snapshot.put(entry.getKey(), entry.getValue().value);
    }
    return snapshot.entrySet();
  }

  private TimedValue<V> liveEntry(Object key) {
    TimedValue<V> entry = entries.get(key);
    if (entry != null && entry.expiresAt <= System.currentTimeMillis()) {
      entries.remove(key);
      return null;
    }
    return entry;
  }

  private void removeExpired() {
    long now = System.currentTimeMillis();
    entries.values().removeIf(entry -> entry.expiresAt <= now);
  }

  private static final class TimedValue<V> {

    final V value;

    final long expiresAt;

    TimedValue(V value, long expiresAt) {
      this.value = value;
      this.expiresAt = expiresAt;
    }
  }
}
