/*
 * Order exclusion OMSException that takes only a message and passes no error code.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class OrderExclusionException extends OMSException {

    private static final long serialVersionUID = 1L;

    public OrderExclusionException(final String msg) {
        super(msg);
    }

}
