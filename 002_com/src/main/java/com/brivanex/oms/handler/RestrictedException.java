/*
 * OMS exception with code 419 and the caller's message.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class RestrictedException extends OMSException {
    public RestrictedException(String msg) {
        super(419, msg);
    }
}
