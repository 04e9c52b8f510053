/*
 * Order transition request named ACCEPT_ORDER_REQUEST; the superclass takes client type before
 * user ID.
 */
package com.brivanex.oms.request;

public class AcceptOrderRequest extends OrderTransitionRequest {

	public AcceptOrderRequest(int clientType, String userID) {
		super(RequestNameKeys.ACCEPT_ORDER_REQUEST, clientType, userID);
	}

}
