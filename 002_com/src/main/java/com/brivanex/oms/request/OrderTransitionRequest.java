/*
 * Abstract base for requests aimed at one order, holding its order ID and order history ID as Long
 * parameters; unlike the report base it does not override isReadOnly.
 */
package com.brivanex.oms.request;

public abstract class OrderTransitionRequest extends BaseRequest {

	public OrderTransitionRequest(String requestName, int clientType, String userID) {
		super(requestName, userID, clientType);
	}

	public void setOrderID(long id) {
		setParameter(ORDER_ID, new Long(id));
	}

	public long getOrderID() throws BadParameterException {
		return getParameterAsLong(ORDER_ID);
	}

	public void setOrderHistID(long id) {
		setParameter(ORDER_HIST_ID, new Long(id));
	}

	public long getOrderHistID() throws BadParameterException {
		return getParameterAsLong(ORDER_HIST_ID);
	}

}
