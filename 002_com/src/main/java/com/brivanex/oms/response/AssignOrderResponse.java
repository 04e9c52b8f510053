/*
 * Assign-order result that only passes its response name to OrderTransitionResponse.
 */
package com.brivanex.oms.response;

public class AssignOrderResponse extends OrderTransitionResponse {

	public AssignOrderResponse() {
		super("ASSIGN_ORDER_RESPONSE");
	
	}

}
