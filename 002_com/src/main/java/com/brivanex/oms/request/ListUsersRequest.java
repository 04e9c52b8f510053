/*
 * A read-only user-listing request with no parameters; its constructor takes the client type
 * before the user ID.
 */
package com.brivanex.oms.request;

public class ListUsersRequest extends BaseRequest {
	
	public ListUsersRequest(int clientType, String userID) {
		super(RequestNameKeys.LIST_USERS_REQUEST, userID, clientType);
	}

	public boolean isReadOnly() {
		return true;
	}
	
}
