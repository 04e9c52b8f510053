/*
 * OrderUpdateFailedException subtype carrying only a message and an optional cause, so callers can
 * catch this case apart from other update failures.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.handler.OrderUpdateFailedException;

public class FoundRemovedJBossNodeInHierarchyException extends OrderUpdateFailedException {
	private static final long serialVersionUID = 1063564910226840613L;

	public FoundRemovedJBossNodeInHierarchyException(String msg) {
		super(msg);
	}

	public FoundRemovedJBossNodeInHierarchyException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
