/*
 * A read-only request for an order's data history, where the order ID is the base key and an order
 * history ID, a view chosen by ID or mnemonic, field path lists, a field path filter map and field
 * path values narrow the result. Each value is a named request parameter read back by a typed
 * getter, and the has methods let a caller test for the optional ones before reading them.
 */
package com.brivanex.oms.request;

import java.util.List;
import java.util.Map;

public class OrderDataHistoryRequest extends BaseRequest {
	
	public OrderDataHistoryRequest(int clientType, String userID) {
		super(RequestNameKeys.ORDER_DATA_HISTORY_REQUEST, userID, clientType);
		// Defaults to showing all data history nodes, so isShowAllDataHistory returns true unless
		// a caller later sets false.
		setShowAllDataHistory(true);
	}
	
	public void setOrderID(long id){
		setParameter("ORDER_ID", new Long(id));
	}
	
	public long getOrderID() throws BadParameterException {
		return getParameterAsLong("ORDER_ID");
	}
	
	public void setOrderHistID(long id){
		setParameter("ORDER_HIST_ID", new Long(id));
	}
	
	public long getOrderHistID() throws BadParameterException {
		return getParameterAsLong("ORDER_HIST_ID");
	}
	
	public boolean hasOrderHistID () {
		return hasParameter("ORDER_HIST_ID");
	}
	
	/**
	 * The ID is autoboxed to Long under ORDER_VIEW_ID.
	 */
	public void setViewID(long id){
		setParameter("ORDER_VIEW_ID", id);
	}
	
	public long getViewID() throws BadParameterException {
		return getParameterAsLong("ORDER_VIEW_ID");
	}
	
	public boolean hasViewID () {
		return hasParameter("ORDER_VIEW_ID");
	}
	
	public void setFieldPathList(List fieldPathList) {    	
    	setParameter("FIELD_PATH_LIST", fieldPathList);
	}
	
	public List getFieldPathList() throws BadParameterException {
    	return getParameterAsList("FIELD_PATH_LIST");
	}
	
	/**
	 * Stored under FIELD_PATH_MAP, the key getFieldPathFilter reads; the key name differs from the
	 * method name.
	 */
	public void setFieldPathFilter(Map fieldPathFilter) {    	
    	setParameter("FIELD_PATH_MAP", fieldPathFilter);
	}
	
	public Map getFieldPathFilter() throws BadParameterException {
    	return getParameterAsMap("FIELD_PATH_MAP");
	}
	
	public void setFieldPathValueList(List values) {    	
    	setParameter("FIELD_PATH_VALUE_LIST", values);
	}
	
	public List getFieldPathValueList() throws BadParameterException {
    	return getParameterAsList("FIELD_PATH_VALUE_LIST");
	}
	
	public void setViewMnemonic(String mnemonic) {
		setParameter("ORDER_VIEW_MNEMONIC", mnemonic);
	}
	
	public String getViewMnemonic() throws BadParameterException {
		return getParameterAsString("ORDER_VIEW_MNEMONIC");
	}
	
	public boolean hasViewMnemonic() {
		return hasParameter("ORDER_VIEW_MNEMONIC");
	}
	
	public void setShowAllDataHistory (boolean showAllDataHistory) {
		setParameter("SHOW_ALL_DATAHISTORY_NODES", showAllDataHistory);
	}
	
	public boolean isShowAllDataHistory() throws BadParameterException{
		return getParameterAsBoolean("SHOW_ALL_DATAHISTORY_NODES");	
	}	
	
	public boolean isReadOnly() {
		return true;
	}
}
