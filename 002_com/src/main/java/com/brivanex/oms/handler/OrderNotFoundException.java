/*
 * OMSException with code 110, thrown when an order is not found, built with or without a cause.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * Exception thrown when the order is not found.
 */
public class OrderNotFoundException extends OMSException {

    private static final long serialVersionUID = -6070877319072451358L;

    public OrderNotFoundException(final String msg) {
        super(110, msg);
    }

    public OrderNotFoundException(final String msg, final Throwable cause) {
        super(110, msg, cause);
    }
}
