// Stand-in for the cache grid's CacheFactory, as a working one-member replacement: the cluster is
// this JVM alone, named caches are in-memory maps (LocalNamedCache) with expiry and key locks,
// and every service is a LocalService that runs invocations on this member.
package com.tangosol.net;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {

  private static final String CACHE_SERVICE_NAME = "LocalCacheService";

  private static final Map<String, LocalNamedCache.Store> STORES = new ConcurrentHashMap<String, LocalNamedCache.Store>();

  private static final Map<String, LocalNamedCache> CACHES = new ConcurrentHashMap<String, LocalNamedCache>();

  private static final Map<String, LocalService> SERVICES = new ConcurrentHashMap<String, LocalService>();

  private static Cluster cluster;

  private CacheFactory() {
  }

  /** Joins the cluster, which here is made of this JVM's member only. */
  public static synchronized Cluster ensureCluster() {
    if (cluster == null) {
      final Member localMember = new LocalMember();
      cluster = new Cluster() {
        @Override
        public Member getLocalMember() {
          return localMember;
        }

        @Override
        public Set<Member> getMemberSet() {
          return Collections.singleton(localMember);
        }
      };
    }
    return cluster;
  }

  /** Returns the cache of that name, made empty on first use. */
  @SuppressWarnings("rawtypes")
  public static synchronized NamedCache getCache(String name) {
    LocalNamedCache cache = CACHES.get(name);
    if (cache == null) {
      LocalNamedCache.Store store = STORES.computeIfAbsent(name, n -> new LocalNamedCache.Store());
      cache = new LocalNamedCache(name, store, getService(CACHE_SERVICE_NAME));
      CACHES.put(name, cache);
    }
    return cache;
  }

  /** Returns the running service of that name; every service here can run invocations. */
  public static synchronized Service getService(String name) {
    final Cluster current = ensureCluster();
    return SERVICES.computeIfAbsent(name, n -> new LocalService(n, current));
  }

  @SuppressWarnings("rawtypes")
  public static void releaseCache(NamedCache cache) {
    cache.release();
  }

  static synchronized void forget(String name, LocalNamedCache cache) {
    CACHES.remove(name, cache);
  }

  /** Leaves the cluster: services stop, handles turn inactive and all cache content is dropped. */
  public static synchronized void shutdown() {
    for (LocalService service : SERVICES.values()) {
      service.shutdown();
    }
    SERVICES.clear();
    for (LocalNamedCache cache : CACHES.values()) {
      cache.deactivate();
    }
    CACHES.clear();
    STORES.clear();
    cluster = null;
  }
}
