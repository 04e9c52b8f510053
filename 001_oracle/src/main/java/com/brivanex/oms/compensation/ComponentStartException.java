/*
 * Raised when an order component cannot be started. Both constructors pass the same numeric code
 * to OMSException, and the single-argument form uses an empty message.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.OMSException;

public class ComponentStartException extends OMSException {
	private static final long serialVersionUID = -7199142461623656454L;

	public ComponentStartException(Throwable ex) {
		super(443, "", ex);
	}

	public ComponentStartException(String msg, Throwable ex) {
		super(443, msg, ex);
	}
}
