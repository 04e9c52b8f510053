/*
 * OMS exception with code 120, the same code the template not-found exception uses.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class OrderViewNotFoundException extends OMSException {
	private static final long serialVersionUID = -3751074488720144257L;

	public OrderViewNotFoundException(String msg) {
        super(120, msg);
    }
}
