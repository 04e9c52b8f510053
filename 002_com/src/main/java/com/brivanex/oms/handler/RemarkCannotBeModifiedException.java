/*
 * Raised when a remark cannot be modified, as an OMSException with code 260.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class RemarkCannotBeModifiedException extends OMSException {
    public RemarkCannotBeModifiedException(String msg) {
        super(260, msg);
    }
}
