/*
 * Read-only request, sent under the ORDER_STATE_HISTORY_REQUEST name, that carries one order ID
 * stored as a Long under ORDER_ID.
 */
package com.brivanex.oms.request;

public class OrderStateHistoryRequest extends BaseRequest {

	private static final long serialVersionUID = -1609392056039521494L;


	public OrderStateHistoryRequest(int clientType, String userID) {
		super(ORDER_STATE_HISTORY_REQUEST, userID, clientType);
	}

	public void setOrderID(long id) {
		setParameter(ORDER_ID, new Long(id));
	}

	public long getOrderID() throws BadParameterException {
		return getParameterAsLong(ORDER_ID);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
