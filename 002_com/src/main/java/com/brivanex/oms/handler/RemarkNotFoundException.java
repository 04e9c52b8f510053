/*
 * OMS exception with code 160 and the caller's message.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class RemarkNotFoundException extends OMSException {
    public RemarkNotFoundException(String msg) {
        super(160, msg);
    }
}
