/*
 * Read-only request, sent under REASON_REQUEST, whose constructor requires the order ID and stores
 * it as a Long under ORDER_ID.
 */
package com.brivanex.oms.request;

public class ReasonRequest extends BaseRequest {

	public ReasonRequest(int clientType, String userID, long orderID) {
		super(REASON_REQUEST, userID, clientType);
		setOrderID(orderID);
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
