/*
 * Raised to report a not-found condition, as an OMSException with code 100 and the caller's
 * message.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class OrderSourceNTypeNotFoundException extends OMSException {
    public OrderSourceNTypeNotFoundException(String msg) {
        super(100, msg);
    }
}
