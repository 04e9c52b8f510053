/*
 * Wraps a call to the stored procedure om_user_privilege_pkg.remove_user as a CallableProxy. The
 * constructor keeps the user name, formSQL returns the fixed anonymous block, prepareStatement
 * binds the name to its only placeholder, and no output values are read back.
 */
package com.brivanex.oms.util;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represent db function
 *
 */
public class RemoveUser extends CallableProxy {



    private String userName = null;
    /**
     * Parameter index of the single ? in SQL; JDBC parameter indexes start at 1.
     */
    private static final int _USER_NAME = 1;

    private static String SQL =
            " begin om_user_privilege_pkg.remove_user(?); end;";

    public RemoveUser(String userName) {
        this.userName = userName;

    }

    protected String formSQL() throws Exception {
        return SQL;

    }

    protected void prepareStatement(CallableStatement statement)
            throws SQLException {
        statement.setString(_USER_NAME, userName);

    }

    protected ResultSet retrieveOutputValues(CallableStatement statement) {
        return null;
    }


}
