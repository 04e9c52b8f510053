package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * There are two different ways to retrieve orders from the OMS Server:
 * 1. Using OrderID only
 * 2. Using OrderID and Domain Id
 * <p>
 * This Exception is thrown when both ways are used but the order ids are inconsistent
 */
public class DomainIdOrderIdMismatchException extends OMSException {
    /**
     * Uses the OMSException message-only constructor, so no specific error code is set here.
     */
    public DomainIdOrderIdMismatchException(final String msg) {
        super(msg);
    }
}
