/*
 * Selects the generic mnemonics that match the user's 'worklist_filter_execmode' generic
 * preferences for the given ids.
 */
package com.brivanex.oms.model.userinfo.proxy;

public class GetGenericMnemonicProxy extends GetUserInfoPrefSetProxy 
{
    private static final String SQL = "select mnemonic from om_generic_mnemonic where (class,id) in ((select class,id from OM_USER_GENERIC_PREFERENCE where CLASS = 'worklist_filter_execmode' AND LOWER(USERNAME) = ? AND PREFERENCE_ID IN ";

    public GetGenericMnemonicProxy(String user, String ids) 
    {
        super(user.toLowerCase(), ids);
    }

    protected String formSQL()
    {
        // formSqlString appends the "(?,...)" list. The two closing brackets then end the subquery
        // and the outer IN list opened by "in ((".
        return formSqlString(SQL)+"))";
    }
}
