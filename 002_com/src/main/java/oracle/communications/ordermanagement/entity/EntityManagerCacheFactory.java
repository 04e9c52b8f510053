/*
 * Exposes two static ThreadLocalMap caches from String keys to Long values, looked up by name, and
 * clears both together.
 */
package oracle.communications.ordermanagement.entity;

import java.util.Map;

import oracle.communications.ordermanagement.util.ThreadLocalMap;

public class EntityManagerCacheFactory {
    private static final ThreadLocalMap<String, Long> assetExternalId2IdCache = new ThreadLocalMap<>();
    private static final ThreadLocalMap<String, Long> revisionedAssetCache = new ThreadLocalMap<>();

    /**
     * Matches the name exactly and case-sensitively; any other string returns null, and a null
     * name throws NullPointerException from the string switch.
     */
    public static Map<String, Long> getCahce(String cacheName) {
        switch (cacheName) {
            case "assetExternalId2IdCache":
                return assetExternalId2IdCache;
            case "revisionedAssetCache":
                return revisionedAssetCache;
            default:
                return null;
        }
    }

    public static void clearThreadLocalCache() {
        assetExternalId2IdCache.clear();
        revisionedAssetCache.clear();
    }
}
