/*
 * OMSException with code 251 for an invalid transition, with a message.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class InvalidTransitionException extends OMSException {
    public InvalidTransitionException(final String msg) {
        super(251, msg);
    }
}
