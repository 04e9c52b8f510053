/*
 * Selects a user's order-list column rows for the given preference ids. The join to OM_CARTRIDGE
 * returns only rows whose cartridge has status 'VALID'.
 */
package com.brivanex.oms.model.userinfo.proxy;

public class GetUserListColumnProxy extends GetUserInfoPrefSetProxy 
{
    private static final String SQL = "select a.* from OM_USER_ORD_LIST_COLUMN a, OM_CARTRIDGE b where LOWER(a.USERNAME) = ? and a.cartridge_id = b.cartridge_id and b.status = 'VALID' AND a.preference_id in ";
    
    public GetUserListColumnProxy(String user, String ids) 
    {
        super(user.toLowerCase(), ids);
    }

    protected String formSQL()
    {
        return formSqlString(SQL);
    }
}
