package com.brivanex.oms.response;

/**
 * Adds no accessors; all parameters come from OrderProcessingResponse.
 */
public class CreateAmendOrderResponse extends OrderProcessingResponse  {

    public CreateAmendOrderResponse() { super( "COPY_ORDER_RESPONSE" ); }
    
}
