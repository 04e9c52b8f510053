/*
 * Event object whose source is the DataInstance that changed, handed to DataInstanceListener
 * callbacks.
 */
package com.brivanex.oms.model.order;

import java.util.EventObject;

/**
 * Instance event.
 * @see com.brivanex.oms.model.order.DataInstanceListener
 */
public class DataInstanceEvent extends EventObject
{
	private static final long serialVersionUID = -6632254771953646597L;

	/**
     * Constructor.
     * @param source 
     */    
    public DataInstanceEvent(DataInstance source)
    {
        // getSource() returns this instance, typed as Object.
        super(source);
    }    
    
    
}
