/*
 * Deletes one entry from a user's order-list column table, identified by user name, class, column
 * id and preference id. The user name is lowercased on construction so it matches LOWER(USERNAME).
 * prepareStatement binds the four values in the order the fixed SQL lists its placeholders.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Used to delete a user list column.
 */
public class DeleteUserListColumnProxy extends PreparedProxy implements UpdateUserInfoProxy
{
    private static final String SQL = "DELETE OM_USER_ORD_LIST_COLUMN WHERE LOWER(USERNAME)=? AND class=? AND id=? and PREFERENCE_ID=?";
    
    private static final int _USER = 1;
    private static final int _CLASS = 2;
    /**
     * Index of the id column's placeholder; cId is the value bound there.
     */
    private static final int _CID = 3;
    private static final int _PREF_ID = 4;
    
    private final String userName;
    private final String className;
    private final long cId;
    private final long prefId;
    
    public DeleteUserListColumnProxy(String user, String className, long cId, long prefId)
    {
        // A null user throws NullPointerException here.
        this.userName = user.toLowerCase();
        this.className = className;
        this.cId = cId;
        this.prefId = prefId;
    }
    
    protected String formSQL()
    {
        return SQL;
    }
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
        ps.setString(_USER, this.userName);
        ps.setString(_CLASS, this.className);
        ps.setLong(_CID, this.cId);
        ps.setLong(_PREF_ID, this.prefId);
    }
    
    public String getSQLString(){
        return SQL;
    }
}
