/*
 * Selects a user's multi-query preference rows whose PREFERENCE_ID is among the given ids, using
 * the parent's placeholder list and bindings.
 */
package com.brivanex.oms.model.userinfo.proxy;

public class GetMultiQueryPrefProxy extends GetUserInfoPrefSetProxy 
{
    private static final String SQL = "select * from OM_USER_MULTIQUERY_PREFERENCE where LOWER(USERNAME) = ? AND PREFERENCE_ID IN ";
    
    public GetMultiQueryPrefProxy(String user, String ids) 
    {
        super(user.toLowerCase(), ids);
    }
    
    protected String formSQL()
    {
        return formSqlString(SQL);
    }
}
