// Stand-in for the cache grid's NamedCache: a map shared under a name, with entries that can
// expire and keys that can be locked by a thread.
package com.tangosol.net;

import java.util.Map;

public interface NamedCache<K, V> extends Map<K, V> {

  /** expiryMillis: 0 keeps the cache's default, a negative value never expires. */
  V put(K key, V value, long expiryMillis);

  /** Waits until the current thread holds the lock on key. */
  boolean lock(Object key);

  /**
   * Tries to lock key for the current thread, waiting up to waitMillis (0: no wait, negative: no
   * limit); returns whether the lock was taken.
   */
  boolean lock(Object key, long waitMillis);

  /** Returns false when the current thread does not hold the lock on key. */
  boolean unlock(Object key);

  boolean isActive();

  /** Gives up this handle; the cache's content stays for the next getCache. */
  void release();

  Service getCacheService();
}
