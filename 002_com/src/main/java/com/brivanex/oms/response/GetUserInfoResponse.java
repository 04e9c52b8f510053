/*
 * Base response describing a user: the name, stored under USER_ID, plus raw Sets of work groups
 * and flexible headers.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.Set;

public class GetUserInfoResponse extends BaseResponse
{
    public GetUserInfoResponse() { super("GET_USER_INFO_RESPONSE"); }
    
    /**
     * The user name goes under the key USER_ID, the same key ListStatesNStatusesResponse uses for
     * its user.
     */
    public void setUserName(String userName) { setParameter("USER_ID",userName); }
    public String getUserName() throws BadParameterException { return getParameterAsString("USER_ID"); }
    
    public void setWorkGroups(Set workGroups) { setParameter("WORK_GROUPS_SET",workGroups); }
    public Set getWorkGroups() throws BadParameterException { return getParameterAsSet("WORK_GROUPS_SET"); }
    
    public void setFlexibleHeaders(Set flexHeaders) { setParameter("FLEXIBLE_HEADERS_SET",flexHeaders); }
    public Set getFlexibleHeaders() throws BadParameterException { return getParameterAsSet("FLEXIBLE_HEADERS_SET"); }
}
