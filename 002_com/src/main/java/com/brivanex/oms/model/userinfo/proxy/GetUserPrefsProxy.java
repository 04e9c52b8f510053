/*
 * Selects every om_user_preferences row for one user by matching the lowercased name against
 * LOWER(USERNAME). The fixed query has one placeholder, which prepareStatement fills.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class GetUserPrefsProxy extends PreparedProxy
{
    private static final String SQL = "select * from om_user_preferences where LOWER(USERNAME) = ?";
    
    private static final int _USER = 1;
    
    private final String userName;
    
    public GetUserPrefsProxy(String user)
    {
        // A null user throws NullPointerException here.
        this.userName = user.toLowerCase();
    }
    
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
        ps.setString(_USER, this.userName);
    }

    protected String formSQL()
    {
        return SQL;
    }
}
