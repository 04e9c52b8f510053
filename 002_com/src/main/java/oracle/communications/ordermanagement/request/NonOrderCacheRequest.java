package oracle.communications.ordermanagement.request;

/**
 * Used to identify all request classes that do not involve the allocation of an order in a given cache.
 */
public interface NonOrderCacheRequest{

}
