/*
 * Read-only request, sent under REMARK_REQUEST, whose constructor takes the order ID and stores it
 * as a Long under ORDER_ID.
 */
package com.brivanex.oms.request;

public class RemarkRequest extends BaseRequest {

	public RemarkRequest(int clientType, String userID, long orderID) {
		super(REMARK_REQUEST, userID, clientType);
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
