package com.brivanex.oms.model.userinfo.proxy;

/**
* Returns a list of all user query filters for a given set of preferences
* 
*/
public class GetUserQueryFilterSetProxy extends GetUserInfoPrefSetProxy
{
    private static final String SQL = "select * from OM_USER_QUERY_FILTERS where LOWER(USERNAME) = ? AND PREFERENCE_ID IN ";
    
    public GetUserQueryFilterSetProxy(String user, String ids)
    {
        super(user.toLowerCase(), ids);
    }
    
    protected String formSQL()
    {
        // The ORDER BY is appended after the closing parenthesis of the IN list, so rows come back
        // ordered by position and then by mnemonic id.
        return formSqlString(SQL) + " order by position, attr_mnemonic_id";
    }
}
