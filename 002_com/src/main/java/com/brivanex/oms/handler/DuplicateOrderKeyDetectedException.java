package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * this exception is thrown if the key of an order is already stored in the index.
 */
public class DuplicateOrderKeyDetectedException extends OMSException {
    public DuplicateOrderKeyDetectedException(final long orderID) {
        // Code 431 is shared with MultiInstanceNodeDetected(long, String).
        super(431, "Duplicate order key detected for order:" + orderID);
    }
}
