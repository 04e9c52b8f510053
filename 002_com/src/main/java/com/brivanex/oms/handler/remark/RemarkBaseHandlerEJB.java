/*
 * Base for remark handlers. getRequestParameters reads the order id, history id and user from a
 * RemarkBaseRequest and builds the shared RemarkHelper, so subclasses must call it before they use
 * remarkHelper; each subclass names its action through getAction.
 */
package com.brivanex.oms.handler.remark;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.RemarkBaseRequest;
import com.brivanex.oms.request.Request;

public abstract class RemarkBaseHandlerEJB extends AbstractHandlerEJB {
    protected RemarkHelper remarkHelper;
    
    protected void getRequestParameters(Request request) 
        throws BadParameterException, OMSException {
        
        RemarkBaseRequest remarkRequest = (RemarkBaseRequest)request;
        
        long orderID = remarkRequest.getOrderID();
        long orderHistoryID = remarkRequest.getOrderHistID();
        String user = remarkRequest.getUserID();
        remarkHelper = new RemarkHelper(getMetaData(), orderID,
                                        orderHistoryID, user);
    }
    
    protected abstract String getAction();
}
