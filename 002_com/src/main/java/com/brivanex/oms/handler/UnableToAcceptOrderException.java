/*
 * OMS exception with code 252 and the caller's message.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class UnableToAcceptOrderException extends OMSException {
    public UnableToAcceptOrderException(String msg) {
        super(252, msg);
    }
}
