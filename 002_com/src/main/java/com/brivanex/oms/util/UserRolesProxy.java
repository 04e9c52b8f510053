package com.brivanex.oms.util;

import com.brivanex.oms.dataaccesslayer.QueryProxy;

public class UserRolesProxy extends QueryProxy {


    private String mUserName = "";

    public UserRolesProxy(String userName) {

        mUserName = userName;
    }

    /**
     * A null user name becomes the literal text 'null', which will match a user with that name,
     * not SQL NULL.
     */
    protected String formSQL() throws Exception {
        // Single quotes are doubled so the user name stays inside the SQL literal
        return "select user_role from OM_USERS where USER_NAME='"
               + (mUserName == null ? null : mUserName.replace("'", "''")) + "'";
    }


}
