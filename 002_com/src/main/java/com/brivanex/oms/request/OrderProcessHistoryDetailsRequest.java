package com.brivanex.oms.request;

/**
 * Fetches process-history details for an order and one compensation ID.
 */
public class OrderProcessHistoryDetailsRequest extends BaseRequest {
	
	private static final long serialVersionUID = 0L;

	public OrderProcessHistoryDetailsRequest(int clientType, String userID) {
		super(RequestNameKeys.ORDER_PROCESS_HISTORY_DETAILS_REQUEST, userID, clientType);
	}
	
	public void setOrderID (long id) { 
		setParameter("ORDER_ID", new Long (id)); 
	}
	
	public long getOrderID() throws BadParameterException {
		return getParameterAsLong("ORDER_ID");
	}
	
	/**
	 * Sets the compensation order ID for which compensation details need to be retrieved
	 */
	public void setCompensationID (long id) {
		// Stored under "COMPENSATION_ORDER_ID", which getCompensationID reads back.
		setParameter("COMPENSATION_ORDER_ID", new Long(id));
	}
	
	/**
	 * Retrieves the current ID of the compensation steps for which details need to be fetched
	 * @throws BadParameterException
	 */
	public long getCompensationID() throws BadParameterException {
		return getParameterAsLong("COMPENSATION_ORDER_ID");
	}
	
	public boolean isReadOnly() {
		return true;
	}
	
}
