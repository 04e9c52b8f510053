package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * this exception is thrown if the key of an order could not be found.
 */
public class OrderKeyNotFoundException extends OMSException {

    public OrderKeyNotFoundException(long orderId) {
        // Code 434, e.g. order 42 gives "No key found for order 42. ..."
        super(434, String.format("No key found for order %d. The order will not be in the system, if this exception occured during order creation.", orderId));
    }
}
