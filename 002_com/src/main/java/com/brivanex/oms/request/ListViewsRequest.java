/*
 * A read-only request for listing views, optionally narrowed by order source, order type and a set
 * of cartridges, each kept as a request parameter under its own key and read back by the matching
 * typed getter.
 */
package com.brivanex.oms.request;

import java.util.Set;

public class ListViewsRequest extends BaseRequest {
	
	/**
	 * The client type comes first here but is passed after the user ID to the parent.
	 */
	public ListViewsRequest(int clientType, String userID) {
    	super(RequestNameKeys.LIST_VIEWS_REQUEST, userID, clientType);
    }
    
    public void setOrderSource(String orderSource) {
    	setParameter("ORDER_SOURCE", orderSource);
    }
    
    public String getOrderSource() throws  BadParameterException {
    	return getParameterAsString("ORDER_SOURCE");
    }
    
    public void setOrderType(String orderType) {
    	setParameter("ORDER_TYPE", orderType);
    }
    
    public String getOrderType() throws BadParameterException  {
    	return getParameterAsString("ORDER_TYPE");
    }
    
    public void setCartridges(Set cartridges) {
    	setParameter("CARTRIDGES", cartridges);
    }
    
    public Set getCartridges() throws BadParameterException {
    	return getParameterAsSet("CARTRIDGES");
    }
    
    public boolean isReadOnly() {
    	return true;
    }
    
}
