/*
 * OMSException with code 418, raised when a conditional transition's condition is not satisfied.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class ConditionalTransitionNotSatisfiedException extends OMSException {
    public ConditionalTransitionNotSatisfiedException(final String msg) {
        super(418, msg);
    }
}
