/*
 * Selects every OM_USER_PREF_ATTRIBUTE row for one user by comparing the lowercased name with
 * LOWER(USERNAME). prepareStatement binds that name into the single placeholder of the fixed
 * query.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class GetUserPrefAttrProxy extends PreparedProxy
{
    private static final String SQL = "select * from OM_USER_PREF_ATTRIBUTE where LOWER(USERNAME) = ?";
    
    private static final int _USER = 1;
    
    private final String userName;
    
    public GetUserPrefAttrProxy(String user)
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
