/*
 * Creates cache connections; each call returns a new NonTxCacheConnection bound to the given cache
 * ID.
 */
package oracle.communications.ordermanagement.model.userinfo.cache;

public final class CacheConnectionFactory {

    public static final String DEFAULT_CACHE_TYPE = "near";

    private CacheConnectionFactory() {

    }

    public static CacheConnection createCacheConnection(final String cacheId) {
        return new NonTxCacheConnection(cacheId);
    }

}
