/*
 * Raised when a template cannot be found, as an OMSException with code 120.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * OMS exception
 */
public class OrderTemplateNotFoundException extends OMSException {
    public OrderTemplateNotFoundException(String msg) {
        super(120, msg);
    }
}
