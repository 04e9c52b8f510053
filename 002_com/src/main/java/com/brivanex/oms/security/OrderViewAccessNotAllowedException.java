/*
 * Checked exception thrown by OrderViewAccessProvider methods when the user may not view an order;
 * both constructors keep the message and the cause.
 */
package com.brivanex.oms.security;

public class OrderViewAccessNotAllowedException extends Exception {
	
	private static final long serialVersionUID = 4967336921312788180L;

	public OrderViewAccessNotAllowedException(String msg, Throwable cause)
	{
        super(msg, cause);
    }
	
    public OrderViewAccessNotAllowedException(String msg, Exception x)
    {
        super(msg, x);
    }
    
}
