package com.brivanex.oms.model.order;

import com.brivanex.oms.OMSException;

/**
 * Keeps the old class name.
 * @deprecated use oracle.communications.ordermanagement.model.order.CompensationType instead
 * 
 */
@Deprecated
public class CompensationType extends oracle.communications.ordermanagement.model.order.CompensationType
{
	public CompensationType(String dbValue) throws OMSException
    {
		// The value is passed unchanged to the parent constructor, which may throw OMSException.
		super(dbValue);
    }
}
