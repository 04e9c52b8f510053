/*
 * OMSException with code 200 for invalid order data, built with an optional cause.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class OrderDataInvalidException extends OMSException {

    public OrderDataInvalidException(final String message) {
        super(200, message);
    }

    public OrderDataInvalidException(final String message, final Throwable cause) {
        super(200, message, cause);
    }
}
