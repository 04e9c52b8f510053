/*
 * Order transition request named ASSIGN_ORDER_REQUEST that also carries the user the order is
 * assigned to.
 */
package com.brivanex.oms.request;

public class AssignOrderRequest extends OrderTransitionRequest {

	public AssignOrderRequest(int clientType, String userID) {
		super(RequestNameKeys.ASSIGN_ORDER_REQUEST, clientType, userID);
	}
    
    /**
     * Uses its own key, apart from USER_ID, so the requester and the assignee stay separate.
     */
    public void setAssignedToUserID(String userID) {
        setParameter("ASSIGNED_TO_USER_ID", userID);
    }

    public String getAssignedToUserID() throws BadParameterException {
        return getParameterAsString("ASSIGNED_TO_USER_ID");
    }
    
}
