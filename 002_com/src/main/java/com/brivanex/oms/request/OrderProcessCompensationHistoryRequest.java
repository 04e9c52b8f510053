/*
 * A read-only request for an order's process compensation history, with the order ID boxed and
 * stored under ORDER_ID for getOrderID to read back.
 */
package com.brivanex.oms.request;

public class OrderProcessCompensationHistoryRequest extends BaseRequest {
	
	private static final long serialVersionUID = 0L;

	public OrderProcessCompensationHistoryRequest(int clientType, String userID) {
		super(RequestNameKeys.ORDER_PROCESS_COMPENSATION_HISTORY_REQUEST, userID, clientType);
	}
	
	public void setOrderID (long id) { 
		setParameter("ORDER_ID", new Long (id)); 
	}
	
	public long getOrderID() throws BadParameterException {
		return getParameterAsLong("ORDER_ID");
	}
	
	public boolean isReadOnly() {
		return true;
	}
	
}
