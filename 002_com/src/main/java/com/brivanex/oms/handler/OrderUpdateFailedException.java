/*
 * OMS exception with code 232, built from a message alone or from a message together with its
 * underlying cause.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class OrderUpdateFailedException extends OMSException {
    public OrderUpdateFailedException(String msg) {
        super(232, msg);
    }

    public OrderUpdateFailedException(String msg, Throwable cause) {
        super(232, msg, cause);
    }
}
