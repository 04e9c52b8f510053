/*
 * Deletes the user's preference-attribute rows whose preference class, preference usage and
 * attribute class are fixed in the SQL as 'worklist_filter', 'style' and 'color'. That leaves only
 * the user name, preference id and USAGE as parameters, which prepareStatement fills in that
 * order.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

//Used to delete the color style attribute of a worklist filter preference.
public class DeleteUserPrefAttrProxy extends PreparedProxy implements UpdateUserInfoProxy
{
    
    private static final String SQL = "DELETE OM_USER_PREF_ATTRIBUTE WHERE LOWER(USERNAME) =? AND PREFERENCE_CLASS = 'worklist_filter' AND PREFERENCE_ID=? AND PREFERENCE_USAGE='style' and ATTR_MNEMONIC_CLASS = 'color' AND USAGE = ?";
    
    private static final int _USER = 1;
    private static final int _PREF_ID = 2;
    private static final int _USAGE = 3;
    
    private final String userName;
    private final long prefId;
    private final String usage;
    
    /**
     * The second argument is stored as prefId and bound to PREFERENCE_ID. The user name is
     * lowercased to match LOWER(USERNAME).
     */
    public DeleteUserPrefAttrProxy(String user, long cId, String usage)
    {
        this.userName = user.toLowerCase();
        this.prefId = cId;
        this.usage = usage;
    }
    
    protected String formSQL()
    {
        return SQL;
    }
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
    	ps.setString(_USER, this.userName);
    	ps.setLong(_PREF_ID, this.prefId);
    	ps.setString(_USAGE, this.usage);   	    
    }
    
    public String getSQLString(){
        return SQL;
    }
}
