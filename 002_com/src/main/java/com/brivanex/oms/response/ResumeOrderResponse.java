/*
 * An order-transition response whose only difference is the fixed name RESUME_ORDER_RESPONSE.
 */
package com.brivanex.oms.response;

public class ResumeOrderResponse extends OrderTransitionResponse {

    public ResumeOrderResponse() {
        super("RESUME_ORDER_RESPONSE");
    }
}
