/*
 * Holds an order ID, boxed under ORDER_ID by setOrderID and read back as a Long; getOrderID throws
 * BadParameterException if it was never set.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

public class AddOrderThreadResponse extends BaseResponse {

	public AddOrderThreadResponse() {
		super("ADD_ORDER_THREAD_RESPONSE");        
	}

	public void setOrderID(long id) {
		setParameter( "ORDER_ID", new Long(id) );        
	}
	
	/**
	 * @return Long
	 * @see #setOrderID(long)
	 */
	public Long getOrderID() throws BadParameterException {
		return getParameterAsLong("ORDER_ID");
	}
}
