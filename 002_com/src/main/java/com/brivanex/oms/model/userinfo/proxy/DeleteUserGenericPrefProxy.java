/*
 * Deletes a user's generic-preference rows for one class and usage, optionally narrowed to a
 * single preference id. The three-argument constructor leaves prefId null, which makes formSQL and
 * getSQLString return the three-placeholder SQL1 and makes prepareStatement skip index 4. The
 * four-argument constructor selects SQL and binds all four values. The user name is lowercased in
 * the constructor to match LOWER(USERNAME).
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Used to delete a user generic preference.
*/
public class DeleteUserGenericPrefProxy extends PreparedProxy implements UpdateUserInfoProxy
{
    private static final String SQL = "delete OM_USER_GENERIC_PREFERENCE where LOWER(USERNAME)=? AND class=? AND PREFERENCE_USAGE=? and PREFERENCE_ID=?";
    private static final String SQL1 = "DELETE OM_USER_GENERIC_PREFERENCE WHERE LOWER(USERNAME) = ? AND CLASS = ? AND PREFERENCE_USAGE = ?";

    private static final int _USER = 1;
    private static final int _CLASS = 2;
    private static final int _USAGE = 3;
    private static final int _PREF_ID = 4;

    private final String userName;
    private final String className;
    private final String usage;
    /**
     * Boxed so that null can mark the variant with no preference-id filter; any long value counts
     * as a real filter.
     */
    private final Long prefId;
    
    public DeleteUserGenericPrefProxy(String user, String className, String usage)
    {
        this.userName = user.toLowerCase();
        this.className = className;
        this.usage = usage;
        this.prefId = null;
    }
    
    public DeleteUserGenericPrefProxy(String user, String className, String usage, long prefId)
    {
        this.userName = user.toLowerCase();
        this.className = className;
        this.usage = usage;
        this.prefId = new Long(prefId);
    }

    protected String formSQL()
    {
        if (this.prefId == null)
        {
            return SQL1;
        }
        else
        {
        	return SQL;
        }
    }
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
        ps.setString(_USER, this.userName);
        ps.setString(_CLASS, this.className);
        ps.setString(_USAGE, this.usage);
        // SQL1 has no fourth placeholder, and JDBC rejects binding to an index with no marker by
        // throwing SQLException. This check must therefore mirror the one in formSQL.
        if (this.prefId != null)
        {
            ps.setLong(_PREF_ID, this.prefId.longValue());
        }
    }
    
    public String getSQLString(){
        if (this.prefId == null)
        {
            return SQL1;
        }
        else
        {
            return SQL;
        }
    }
}
