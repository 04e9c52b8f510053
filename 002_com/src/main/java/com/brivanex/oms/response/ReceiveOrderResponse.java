/*
 * Order transition response that names itself with RECEIVE_ORDER_RESPONSE and inherits the order
 * id and history id parameters.
 */
package com.brivanex.oms.response;

public class ReceiveOrderResponse extends OrderTransitionResponse
{
    public ReceiveOrderResponse()
    {
        super(ResponseNameKeys.RECEIVE_ORDER_RESPONSE);
    }
}
