/*
 * A read-only request that lists order states and statuses, holding the order ID and the order
 * history ID as boxed Long parameters that the typed getters read back.
 */
package com.brivanex.oms.request;

public class ListStatesNStatusesRequest extends BaseRequest {
	
	public ListStatesNStatusesRequest(String userID, int clientType) {
		super(RequestNameKeys.LIST_STATES_N_STATUSES_REQUEST, userID, clientType);
	}
	
	/**
	 * Lets subclasses reuse the ORDER_ID and ORDER_HIST_ID parameters while sending their own
	 * request name.
	 */
	protected ListStatesNStatusesRequest(String requsetName, String userID, int clientType) {
		super(requsetName, userID, clientType);
	}
	

	public void setOrderID(long id) {
		setParameter("ORDER_ID", new Long(id));
	}
	
	public long getOrderID() throws BadParameterException {
		return getParameterAsLong("ORDER_ID");
	}
	
	public void setOrderHistID(long id) {
		setParameter("ORDER_HIST_ID", new Long(id));
	}
	
	public long getOrderHistID() throws BadParameterException {
		return getParameterAsLong("ORDER_HIST_ID");
	}
	
	public boolean isReadOnly() {
		return true;
	}
}
