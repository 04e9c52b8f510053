// Part of the one-member stand-in for the cache grid: a handle on a named cache. The content lives
// in a Store kept by CacheFactory under the cache name, so a released handle's data and locks
// stay for the next handle.
package com.tangosol.net;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.tangosol.net.cache.LocalCache;

final class LocalNamedCache extends AbstractMap<Object, Object> implements NamedCache<Object, Object> {

  private final String name;

  private final Store store;

  private final Service cacheService;

  private volatile boolean active = true;

  LocalNamedCache(String name, Store store, Service cacheService) {
    this.name = name;
    this.store = store;
    this.cacheService = cacheService;
  }

  @Override
  public Object get(Object key) {
    return store.data.get(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return store.data.containsKey(key);
  }

  @Override
  public Object put(Object key, Object value) {
    return store.data.put(key, value);
  }

  @Override
  public Object put(Object key, Object value, long expiryMillis) {
    return store.data.put(key, value, expiryMillis);
  }

  @Override
  public Object remove(Object key) {
    return store.data.remove(key);
  }

  @Override
  public void clear() {
    store.data.clear();
  }

  @Override
  public int size() {
    return store.data.size();
  }

  @Override
  public Set<Map.Entry<Object, Object>> entrySet() {
    return store.data.entrySet();
  }

  @Override
  public boolean lock(Object key) {
    return store.lock(key, -1L);
  }

  @Override
  public boolean lock(Object key, long waitMillis) {
    return store.lock(key, waitMillis);
  }

  @Override
  public boolean unlock(Object key) {
    return store.unlock(key);
  }

  @Override
  public boolean isActive() {
    return active;
  }

  @Override
  public void release() {
    active = false;
    CacheFactory.forget(name, this);
  }

  void deactivate() {
    active = false;
  }

  @Override
  public Service getCacheService() {
    return cacheService;
  }

  /** The content of one named cache and the locks held on its keys. */
  static final class Store {

    final LocalCache<Object, Object> data = new LocalCache<Object, Object>(0);

    private final Map<Object, Holder> locks = new HashMap<Object, Holder>();

    synchronized boolean lock(Object key, long waitMillis) {
      Thread current = Thread.currentThread();
      long deadline = System.currentTimeMillis() + waitMillis;
      while (true) {
        Holder holder = locks.get(key);
        if (holder == null) {
          locks.put(key, new Holder(current));
          return true;
        }
        if (holder.owner == current) {
          holder.count++;
          return true;
        }
        try {
          if (waitMillis < 0) {
            wait();
          } else {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
              return false;
            }
            wait(remaining);
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return false;
        }
      }
    }

    synchronized boolean unlock(Object key) {
      Holder holder = locks.get(key);
      if (holder == null || holder.owner != Thread.currentThread()) {
        return false;
      }
      if (--holder.count == 0) {
        locks.remove(key);
        notifyAll();
      }
      return true;
    }
  }

  private static final class Holder {

    final Thread owner;

    int count = 1;

    Holder(Thread owner) {
      this.owner = owner;
    }
  }
}
