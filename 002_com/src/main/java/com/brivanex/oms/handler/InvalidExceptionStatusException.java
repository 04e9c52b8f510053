/*
 * OMSException with code 256 for an invalid exception status, taking a message only.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class InvalidExceptionStatusException extends OMSException {
    public InvalidExceptionStatusException(final String msg) {
        super(256, msg);
    }
}
