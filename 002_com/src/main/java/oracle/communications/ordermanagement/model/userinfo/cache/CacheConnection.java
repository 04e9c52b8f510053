package oracle.communications.ordermanagement.model.userinfo.cache;

/**
 * An interface for caching operations on the client.
 */
public interface CacheConnection {

    /**
     * Get an object from the cache.
     * @param key the object key
     * @return the object stored with the given key.
     */
    Object get(Object key);

    /**
     * Update the given object with the given key.
     * @param key the object key
     * @param value the value.
     */
    void update(Object key, Object value);

    /**
     * Insert an object with the given key in the cache.
     * @param key the object key
     * @param value the value of the object.
     */
    void insert(Object key, Object value);

    /**
     * Closes the connection to the cache.
     */
    void close();

    /**
     * Release the connection to the cache. This can be overridden to do behavior like return the
     * connection to a connection pool.
     */
    void release();

}
