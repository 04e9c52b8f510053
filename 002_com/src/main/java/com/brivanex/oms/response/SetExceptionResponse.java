/*
 * Carries an order ID and an order history ID for a set-exception response, storing each as a
 * boxed Long parameter under ORDER_ID and ORDER_HIST_ID.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

public class SetExceptionResponse extends BaseResponse {

    public SetExceptionResponse() {
        super("SET_EXCEPTION_RESPONSE");
    }
    
    public void setOrderID(long orderID) {
        setParameter("ORDER_ID", new Long(orderID));
    }
    
    public Long getOrderID() throws BadParameterException {
        // Reads back through getParameterAsLong, so callers must handle the declared
        // BadParameterException.
        return getParameterAsLong("ORDER_ID");
    }
    
    public void setOrderHistID(long orderHistID) {
        setParameter("ORDER_HIST_ID", new Long(orderHistID));
    }
    
    public Long getOrderHistID() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }

}
