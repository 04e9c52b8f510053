/*
 * Signals an order cache concurrency problem; it adds no state and passes message and cause to the
 * cache exception base, which reports code 500.
 */
package oracle.communications.ordermanagement.handler.order.cache;

/**
 * Identifies a cache related concurrency issue
 */
public class OrderCacheConcurrencyException extends OrderCacheException {
	private static final long serialVersionUID = 6158407816647943251L;

	public OrderCacheConcurrencyException(String msg) {
		super(msg);
	}
	
	public OrderCacheConcurrencyException(String msg, Throwable t) {
		super(msg, t);
	}
}
