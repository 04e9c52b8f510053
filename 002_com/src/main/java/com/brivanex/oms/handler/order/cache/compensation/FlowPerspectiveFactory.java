/*
 * Builds and loads a FlowPerpective through a FlowHistoryPerspectiveProxy created for the given
 * order and compensation ids.
 */
package com.brivanex.oms.handler.order.cache.compensation;

public class FlowPerspectiveFactory {
	public static FlowPerpective createFlowPerspective(final long orderId,final long compensationId) {
		return FlowPerpective.newInstance(new FlowHistoryPerspectiveProxy(orderId, compensationId));
	}
}
