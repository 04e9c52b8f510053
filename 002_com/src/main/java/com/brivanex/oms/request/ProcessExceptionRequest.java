/*
 * Request, sent under PROCESS_EXCEPTION_REQUEST, that carries an order ID and an order history ID
 * as Long parameters; the four-argument constructor sets both in one step.
 */
package com.brivanex.oms.request;

public class ProcessExceptionRequest extends BaseRequest {

	public ProcessExceptionRequest(int clientType, String userID) {
		super(PROCESS_EXCEPTION_REQUEST, userID, clientType);
	}

	public ProcessExceptionRequest(int clientType, String userID, long orderID, long orderHistoryID ) {
		// Chains to the two-argument constructor so the request name and user are set before the
		// IDs are stored.
		this (clientType, userID);
		setOrderID(orderID);
		setOrderHistID(orderHistoryID);		
	}
	
	public void setOrderID(long orderID) {
		setParameter(ORDER_ID, orderID);		
	}
	
	public long getOrderID() throws BadParameterException {
		return getParameterAsLong(ORDER_ID);
	}
	
	public void setOrderHistID(long orderHistID) {
		setParameter(ORDER_HIST_ID, orderHistID);
	}
	
	public long getOrderHistID() throws BadParameterException {
		return getParameterAsLong(ORDER_HIST_ID);
	}
}
