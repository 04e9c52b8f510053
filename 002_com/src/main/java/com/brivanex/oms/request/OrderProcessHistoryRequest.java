/*
 * A read-only request for an order's process history; its one parameter is the order ID, boxed as
 * a Long under ORDER_ID and read back by getOrderID.
 */
package com.brivanex.oms.request;

public class OrderProcessHistoryRequest extends BaseRequest
{
	
	public OrderProcessHistoryRequest(int clientType, String userID ) {
		super( RequestNameKeys.ORDER_PROCESS_HISTORY_REQUEST, userID, clientType );
	}

	public void setOrderID(long id)
	{
		setParameter("ORDER_ID", new Long(id));
	}
	
	public long getOrderID() throws BadParameterException
	{
		return getParameterAsLong("ORDER_ID");
	}
	
	public boolean isReadOnly() {
		return true;
	}
	
}
