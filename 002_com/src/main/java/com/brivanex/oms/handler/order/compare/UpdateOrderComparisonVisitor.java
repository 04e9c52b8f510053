/*
 * Comparison visitor that also returns the order node modifications it accumulated.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.request.OrderNodeModification;

import java.util.List;

public interface UpdateOrderComparisonVisitor extends OrderComparisonVisitor {

	List<OrderNodeModification> getOrderDataUpdates();

}
