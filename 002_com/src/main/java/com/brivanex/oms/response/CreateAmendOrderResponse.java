/*
 * Order-processing response with no parameters of its own beyond its type name.
 */
package com.brivanex.oms.response;

public class CreateAmendOrderResponse extends OrderProcessingResponse  {

    public CreateAmendOrderResponse() { super( "CREATE_AMEND_ORDER_RESPONSE" ); }
    
}
