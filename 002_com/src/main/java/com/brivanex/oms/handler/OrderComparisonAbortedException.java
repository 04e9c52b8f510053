/*
 * OMSException with code 432 for an aborted order comparison, built with or without a causing
 * exception.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class OrderComparisonAbortedException extends OMSException{
    private static final long serialVersionUID = 78946892347892L;

    
    public OrderComparisonAbortedException(String message){
        super(432, message);
    }

    public OrderComparisonAbortedException(String message, Exception e){
        super(432, message, e);
    }
}
