/*
 * Selects a user's OM_USER_GENERIC_PREFERENCE rows whose PREFERENCE_ID is in the given id string,
 * with the placeholder list and bindings taken from the parent.
 */
package com.brivanex.oms.model.userinfo.proxy;

public class GetUserGenericPrefSetProxy extends GetUserInfoPrefSetProxy
{
    private static final String SQL = "select * from OM_USER_GENERIC_PREFERENCE where LOWER(USERNAME) = ? AND PREFERENCE_ID IN ";
    
    public GetUserGenericPrefSetProxy(String user, String ids)
    {
        super(user.toLowerCase(), ids);
    }
    
    protected String formSQL()
    {
        return formSqlString(SQL);
    }
}
