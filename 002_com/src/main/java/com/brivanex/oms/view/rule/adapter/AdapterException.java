package com.brivanex.oms.view.rule.adapter;

/**
 * Wraps the failure of an external instance adapter; the cause carries the actual reason.
 */
public class AdapterException extends Exception {

	private static final long serialVersionUID = 3127598446281376554L;

	/**
	 * With only a cause, getMessage returns the cause's toString.
	 */
	public AdapterException(Throwable cause) {
		super(cause);
	}
}
