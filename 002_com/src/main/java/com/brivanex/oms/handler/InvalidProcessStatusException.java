/*
 * OMSException with code 255 for an invalid process status, taking a message only.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class InvalidProcessStatusException extends OMSException {
    public InvalidProcessStatusException(final String msg) {
        super(255, msg);
    }
}
