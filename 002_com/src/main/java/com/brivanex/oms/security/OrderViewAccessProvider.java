package com.brivanex.oms.security;

import java.util.Collection;

/**
 * Callback that decides whether the current user may view orders. Denial is shown by throwing, or,
 * for summaries, by leaving the order's id out of the result.
 */
public interface OrderViewAccessProvider extends Callback {
		
	/**
	 * call the order view provider to see if the user has access to a view of an order
	 */
	public void checkOrderAccess(
			String orderId,
			String cartridgeName,
			String cartridgeVersion,
			String orderType,
			String orderSource,
			String orderState,
			String targetOrderState)
    throws OrderViewAccessNotAllowedException;

	/**
	 * call the order view provider to see if the user has access to one or more summary views of orders - order summaries are provided in the callback
	 * this method returns a collection of orderIds for orders from orderSummaries which the current user has access to view
	 */
	public Collection<String> checkOrderSummaryAccess(
			UserSummaryInfo userSummaryInfo,
			Collection<OrderSummaryInfo> orderSummaries)
	throws OrderViewAccessNotAllowedException;
}
