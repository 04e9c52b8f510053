package oracle.communications.ordermanagement.handler.order.cache;

import com.brivanex.oms.OMSException;

/**
 * Should be the base class for all order cache related exceptions we throw.
 */
public class OrderCacheException extends OMSException {
	/**
	 * Base type for order cache errors; both constructors fix the status code at 500.
	 */
	private static final long serialVersionUID = -840620066254257528L;

	public OrderCacheException(String msg) {
		super(500, msg);
	}
	
	public OrderCacheException(String msg, Throwable t) {
		super(500, msg, t);
	}
}
