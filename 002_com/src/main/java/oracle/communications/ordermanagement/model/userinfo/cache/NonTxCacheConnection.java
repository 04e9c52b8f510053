package oracle.communications.ordermanagement.model.userinfo.cache;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements access to the coherence cache in non transactional mode, it provides methods to insert,update
 * objects, and utility methods.
 * 
 */
public final class NonTxCacheConnection implements CacheConnection {
  /** Full class name, which is used for logging purpose */
  public final static String FULL_NAME = NonTxCacheConnection.class.getPackage().getName()
      + ".NonTxCacheConnection";

  /** Logger */
  private static Log LOG = LogFactory.getLog(FULL_NAME);
  /** cluster cache id/name */
  private final String cacheId;
  /*
   * NamedCache shared by all instances of this class. It is stored in the atomic reference to ensure that in
   * multithreads environment each thread see last published value.
   */
  private static AtomicReference<NamedCache> NTX_NAMED_CACHE = new AtomicReference<NamedCache>();

  /**
   * Construct an instance of {@link NonTxCacheConnection} for a given cache ID.
   * 
   * @param cacheId Cache ID.
   */
  public NonTxCacheConnection(String cacheId) {
    // The ID is used only when the shared cache is missing or inactive; an active cache is reused
    // even if it was made for another ID.
    this.cacheId = cacheId;
  }

  /**
   * Return the named cache. The stored cache is used while it is active.
   * 
   * @return {@link NamedCache}
   */
  private NamedCache getCache() {
    // The cache is shared by all connections, so one inactive cache makes every connection fetch a
    // new one.
    NamedCache cache = NTX_NAMED_CACHE.get();
    // if the stored cache is missing or inactive then get a new one, otherwise return the stored one
    return (cache != null && cache.isActive()) ? cache : getCacheFromFactory(cache);
  }

  /**
   * Return cache from Coherence Factory and store it in NTX_NAMED_CACHE.
   * 
   * @return {@link NamedCache}
   */
  private NamedCache getCacheFromFactory(NamedCache oldCache) {
    NamedCache cache = CacheFactory.getCache(cacheId);
    // Only replaces the stored cache if no other thread did so first; the stored winner is
    // returned, which can differ from the one fetched here.
    NTX_NAMED_CACHE.compareAndSet(oldCache, cache);
    return NTX_NAMED_CACHE.get();
  }

  /**
   * Safe to call any number of times; it does nothing.
   */
  @Override
  public void close() {
    // nothing to close in non transactional mode, the cache is released by release().
  }

  /**
   * Return object assigned to key.
   * 
   * @param key Key
   * @return the cached value, or null if none
   */
  @Override
  public Object get(Object key) {

    return getCache().get(key);
  }

  /**
   * Insert a new object to the cache; delegates to {@link #update(Object, Object)}.
   * 
   * @param key Key
   * @param value Value
   */
  @Override
  public void insert(Object key, Object value) {
    // Insert and update behave the same: a put that overwrites any existing value.
    update(key, value);
  }

  /**
   * Update the cache.
   * 
   * @param key Key
   * @param value Value
   */
  @Override
  public void update(Object key, Object value) {

    NamedCache cache = getCache();
    cache.put(key, value);
  }

  @Override
  public void release() {
    try {
      NamedCache cache = NTX_NAMED_CACHE.get();
      if (cache != null) {
        // Only the thread whose compare-and-set clears the reference releases the cache, so a
        // cache is released at most once here.
        if (NTX_NAMED_CACHE.compareAndSet(cache, null)) {
          CacheFactory.releaseCache(cache);
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug(FULL_NAME + " released.");
      }
    } catch (Exception e) {
      // Failures are logged and not rethrown, so release never fails for the caller.
      LOG.warn(e);
    }
  }
}
