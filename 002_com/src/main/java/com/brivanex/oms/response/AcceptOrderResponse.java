/*
 * Accept-order result that only passes its response name to OrderTransitionResponse.
 */
package com.brivanex.oms.response;

public class AcceptOrderResponse extends OrderTransitionResponse {

	public AcceptOrderResponse() {
		super("ACCEPT_ORDER_RESPONSE");
	
	}

}
