/*
 * Report request for completed orders over a time window, whose FROM_TIME and TO_TIME timestamps
 * are stored here and read back by the getters, cast to Timestamp.
 */
package com.brivanex.oms.request;

import java.sql.Timestamp;

public class CompletedOrderRequest extends OrderReportRequest {
    public CompletedOrderRequest(int clientType, String userID){
        super(RequestNameKeys.COMPLETED_ORDER_REQUEST, clientType, userID);
    }
    
    public void setFrom(Timestamp from){
        setParameter("FROM_TIME", from);
    }   
    
    public Timestamp getFrom() throws BadParameterException{
        return((Timestamp)getParameter("FROM_TIME"));
    }   
    
    public void setTo(Timestamp to){
        setParameter("TO_TIME", to);
    }   
    public Timestamp getTo() throws BadParameterException{
        return((Timestamp)getParameter("TO_TIME"));
    }   
}
