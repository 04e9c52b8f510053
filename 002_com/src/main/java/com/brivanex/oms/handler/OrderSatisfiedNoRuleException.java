/*
 * OMSException with code 130, built from a message only.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class OrderSatisfiedNoRuleException extends OMSException {
    public OrderSatisfiedNoRuleException(final String msg) {
        super(130, msg);
    }
}
