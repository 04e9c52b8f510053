package com.brivanex.oms.handler.order.cache.jboss;

import org.jboss.cache.CacheException;

/**
 * Cache failure raised when a node that an update expects is not in the order cache.
 */
public class NodeNotFoundException extends CacheException {
	/**
	 * Fixed so serialized instances stay compatible when the class is rebuilt.
	 */
	private static final long serialVersionUID = -2385019203950624516L;

	public NodeNotFoundException(String msg) {
		super(msg);
	}
}
