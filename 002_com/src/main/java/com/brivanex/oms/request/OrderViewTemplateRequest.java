/*
 * Read-only request carrying the inputs for an order view template lookup. These are a
 * request-type code, order and history IDs, order source and type strings, a view ID, a task
 * mnemonic and a cartridge ID, each kept in the inherited parameter store. The class stores
 * whatever is set and does not check that the filled fields fit the chosen request type.
 */
package com.brivanex.oms.request;

public class OrderViewTemplateRequest extends BaseRequest {
	
	/**
	 * Request-type codes 1 to 4, declared long to match setRequestType, which itself accepts any
	 * long.
	 */
	public static final long BY_ORDERID_HISTID = 1;
	
	public static final long BY_SOURCE_N_TYPE = 2;
	
	public static final long BY_SOURCE_N_TYPE_VIEWID = 3;
	
	public static final long BY_SOURCE_N_TYPE_TASKMNEMONIC = 4;
		
	public OrderViewTemplateRequest(int clientType, String userID) {
		super(ORDER_VIEW_TEMPLATE_REQUEST, userID, clientType);
	}
	
	public void setRequestType(long reqType) {
		// The key is a literal rather than a ParameterKeys constant, so getRequestType must use
		// the identical string; the long is autoboxed to Long.
		setParameter("VIEWTEMP_REQUEST_TYPE", reqType);
	}
	
	public long getRequestType() throws BadParameterException {
		return getParameterAsLong("VIEWTEMP_REQUEST_TYPE");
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
	
	public void setOrderSource(String orderSource) {
		setParameter(ORDER_SOURCE, orderSource);
	}
	
	public String getOrderSource() throws BadParameterException {
		return getParameterAsString(ORDER_SOURCE);
	}
	
	public void setOrderType(String orderType) {
		setParameter(ORDER_TYPE, orderType);
	}

	public String getOrderType() throws BadParameterException {
		return getParameterAsString(ORDER_TYPE);
	}

	public void setViewID(long viewID) {
		setParameter(ORDER_VIEW_ID, viewID);
	}

	public long getViewID() throws BadParameterException {
		return getParameterAsLong(ORDER_VIEW_ID);
	}

	public void setTaskMnemonic(String taskMnemonic) {
		setParameter(TASK_MNEMONIC, taskMnemonic);
	}

	public String getTaskMnemonic() throws BadParameterException {
		return getParameterAsString(TASK_MNEMONIC);
	}	
	
	public void setCartridgeID(long id) {
		setParameter(CARTRIDGE_ID, new Long(id));
	}

	public long getCartridgeID() throws BadParameterException {
		return getParameterAsLong(CARTRIDGE_ID);
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}

}
