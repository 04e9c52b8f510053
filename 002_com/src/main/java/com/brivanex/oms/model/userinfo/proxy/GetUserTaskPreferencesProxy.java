/*
 * Selects a user's task-preference rows for the given preference ids. The join to OM_CARTRIDGE
 * returns only those whose cartridge status is 'VALID'.
 */
package com.brivanex.oms.model.userinfo.proxy;

public class GetUserTaskPreferencesProxy extends GetUserInfoPrefSetProxy 
{
    private static final String SQL = "select a.* from OM_USER_TASK_PREFERENCE a, OM_CARTRIDGE b where a.cartridge_id = b.cartridge_id and b.status = 'VALID' and LOWER(a.USERNAME) = ? AND a.PREFERENCE_ID IN ";
    
    public GetUserTaskPreferencesProxy(String user, String ids) 
    {
        super(user.toLowerCase(), ids);
    }
    
    protected String formSQL()
    {
        return formSqlString(SQL);
    }
}
