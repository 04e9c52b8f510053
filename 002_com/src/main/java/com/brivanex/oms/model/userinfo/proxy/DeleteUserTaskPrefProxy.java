/*
 * Deletes a user's task-preference rows for one preference id. The constructor lowercases the user
 * name so it equals LOWER(USERNAME) in the fixed statement, which both formSQL and getSQLString
 * return. prepareStatement binds the name at 1 and the id at 2.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteUserTaskPrefProxy extends PreparedProxy implements UpdateUserInfoProxy
{
    private static final String SQL = "delete OM_USER_TASK_PREFERENCE where LOWER(USERNAME)=? and PREFERENCE_ID=?";
    
    private static final int _USER = 1;
    private static final int _PREF_ID = 2;
    
    private final String userName;
    private final long prefId;
    
    public DeleteUserTaskPrefProxy(String user, long prefId)
    {
        // A null user throws NullPointerException before any statement exists.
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
