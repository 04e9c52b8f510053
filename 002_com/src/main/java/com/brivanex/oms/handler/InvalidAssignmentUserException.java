/*
 * OMSException with code 253 for an invalid assignment user, taking a message only.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class InvalidAssignmentUserException extends OMSException {
    public InvalidAssignmentUserException(final String msg) {
        super(253, msg);
    }
}
