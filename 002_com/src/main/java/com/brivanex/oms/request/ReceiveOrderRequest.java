/*
 * Order transition request sent under RECEIVE_ORDER_REQUEST that adds nothing to
 * OrderTransitionRequest.
 */
package com.brivanex.oms.request;

public class ReceiveOrderRequest extends OrderTransitionRequest {

	public ReceiveOrderRequest(int clientType, String userID) {
		super(RECEIVE_ORDER_REQUEST, clientType, userID);
	}

}
