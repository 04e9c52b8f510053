/*
 * Signals an internal failure through OMSException, with or without the cause that triggered it.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * Internal errors always carry OMS error code 500.
 */
public class InternalErrorException extends OMSException {

    private static final long serialVersionUID = 2617384310529658341L;

    public InternalErrorException(final String msg) {
        super(500, msg);
    }

    public InternalErrorException(final String msg, final Throwable cause) {
        super(500, msg, cause);
    }
}
