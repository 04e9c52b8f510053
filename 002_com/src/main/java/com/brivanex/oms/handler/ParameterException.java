/*
 * OMS exception with code 302 that carries the caller's message, optionally together with the
 * cause that triggered it.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class ParameterException extends OMSException {
	private static final long serialVersionUID = 936738132961244244L;

	public ParameterException(String message) {
        super(302, message);
    }

    public ParameterException(String message, Throwable cause) {
        super(302, message, cause);
    }
}
