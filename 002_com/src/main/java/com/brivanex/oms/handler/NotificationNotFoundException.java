package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

/**
 * Exception thrown if one references a nonexisting notification.
 */
public class NotificationNotFoundException extends OMSException {
    public NotificationNotFoundException(final String msg) {
        // Error code 190.
        super(190, msg);
    }
}
