/*
 * Abstract base for order comparison errors: subclasses choose the code, and the message always
 * starts with both order IDs, optionally followed by extra text.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * Common exception for the order comparison operations;
 */
public abstract class OrderComparisonException extends OMSException {

    protected OrderComparisonException(final int code, final long sourceOrderID, final long targetOrderID) {
        super(code, orderInfoString(sourceOrderID, targetOrderID));
    }

    protected OrderComparisonException(final int code, final long sourceOrderID, final long targetOrderID, final String message) {
        super(code, orderInfoString(sourceOrderID, targetOrderID) + message);
    }

    private static String orderInfoString(final long sourceOrderID, final long targetOrderID) {
        // Example: IDs 5 and 7 give " sourceOrderID[5] targetOrderID[7] ", and the trailing space
        // separates any appended message.
        return " sourceOrderID[" + sourceOrderID + "] targetOrderID[" + targetOrderID + "] ";
    }

}
