/*
 * Base response carrying one raw List of users under USERS_LIST, read back through
 * getParameterAsList.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.List;

public class ListUsersResponse extends BaseResponse {
	public ListUsersResponse() {
		super( "LIST_USERS_RESPONSE" );
	}
	
	public void setUsersList(List usersList) {
		setParameter("USERS_LIST", usersList);
	}
	
	public List getUsersList() throws BadParameterException {
		return getParameterAsList("USERS_LIST");
	}
}
