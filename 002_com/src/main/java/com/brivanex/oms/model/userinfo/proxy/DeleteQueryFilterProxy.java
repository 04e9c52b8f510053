/*
 * Deletes a user's query-filter rows for one preference, matching the user name without regard to
 * case. The constructor lowercases the name so it can be compared with LOWER(USERNAME), and
 * prepareStatement then binds the name and the id into the two placeholders of the fixed
 * statement.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteQueryFilterProxy extends PreparedProxy implements UpdateUserInfoProxy 
{
    private static final String SQL = "DELETE om_user_query_filters WHERE LOWER(USERNAME) =? AND PREFERENCE_ID=?";
    
    private static final int _USER = 1;
    private static final int _PREF_ID = 2;
    
    private final String userName;
    private final Long prefId;
    
    public DeleteQueryFilterProxy(String user, long prefId)
    {
        // A null user throws NullPointerException here, before any statement is built.
        this.userName = user.toLowerCase();
        this.prefId = prefId;
    }

    protected String formSQL()
    {
        return SQL;
    }
    
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
        ps.setString(_USER, this.userName);
        ps.setLong(_PREF_ID, this.prefId);
    }

    public String getSQLString(){
        return SQL;
    }
}
