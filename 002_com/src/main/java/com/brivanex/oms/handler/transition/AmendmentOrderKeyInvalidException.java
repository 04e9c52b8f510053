/*
 * Signals a rejected amendment order key, carrying OMS error code 441 and the caller's message.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.OMSException;

/**
 * OMSException to denote invalid order key.
 */
public class AmendmentOrderKeyInvalidException extends OMSException {

    private static final long serialVersionUID = 1L;

    public AmendmentOrderKeyInvalidException(String msg) {
        super(441, msg);
    }

}
