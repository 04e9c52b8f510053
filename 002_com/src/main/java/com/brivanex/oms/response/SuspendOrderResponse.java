/*
 * An order-transition response whose only difference is the fixed name SUSPEND_ORDER_RESPONSE.
 */
package com.brivanex.oms.response;

public class SuspendOrderResponse extends OrderTransitionResponse {

    public SuspendOrderResponse() {
        super("SUSPEND_ORDER_RESPONSE");
    }

}
