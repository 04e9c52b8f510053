/*
 * Deletes one om_user_preferences row by PREFERENCE_ID. formSQL and getSQLString both return the
 * same fixed statement, and prepareStatement binds the constructor's id into its single
 * placeholder.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Used to delete a preference.
 */
public class DeletePrefProxy extends PreparedProxy implements UpdateUserInfoProxy
{
    private static final String SQL = "delete om_user_preferences where PREFERENCE_ID=?";
    
    /**
     * JDBC parameter index of the only placeholder, PREFERENCE_ID.
     */
    private static final int _PREF_ID = 1;
    
    private final long prefId;
    
    public DeletePrefProxy(long prefId)
    {
        this.prefId = prefId;
    }
    
    protected String formSQL()
    {
        return SQL;
    }
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
        ps.setLong(_PREF_ID, prefId);
    }
    
    public String getSQLString(){
        return SQL;
    }
}
