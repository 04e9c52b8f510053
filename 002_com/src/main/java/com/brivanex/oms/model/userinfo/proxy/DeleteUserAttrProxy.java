/*
 * Deletes a user's rows from om_user_attributes in one of three shapes, chosen by which
 * constructor ran: by preference id only, by attribute class and mnemonic id only, or by all
 * three. formSQL and getSQLString pick the statement from which fields are null. prepareStatement
 * binds values to match that statement's placeholder layout, so the null checks in these methods
 * must stay in step.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Used to delete attributes in om_user_attributes table
*/
public class DeleteUserAttrProxy extends PreparedProxy implements UpdateUserInfoProxy
{
    private static final String SQL = "DELETE om_user_attributes WHERE LOWER(USERNAME) =? and PREFERENCE_ID=?";
    private static final String SQL1 = "DELETE om_user_attributes WHERE LOWER(USERNAME) =? AND ATTR_MNEMONIC_CLASS = ? AND ATTR_MNEMONIC_ID=?";
    private static final String SQL2 = "DELETE om_user_attributes WHERE LOWER(USERNAME) =? AND ATTR_MNEMONIC_CLASS = ? AND ATTR_MNEMONIC_ID=? and PREFERENCE_ID=?";

    /**
     * Indexes overlap because only one statement is used at a time. Index 2 is PREFERENCE_ID in
     * SQL, but ATTR_MNEMONIC_CLASS in SQL1 and SQL2, where the preference id moves to index 4.
     */
    private static final int _USER = 1;
    private static final int _PREF_ID = 2;
    private static final int _CLASS = 2;
    private static final int _MNEMONIC_ID = 3;
    private static final int _PREF_ID_2 = 4;

    private final String userName;
    private final Long prefId;
    private final String className;
    private final Long mnemonicId;
    
    public DeleteUserAttrProxy(String user, String className, long mnemonicId, long prefId)
    {
        this.userName = user.toLowerCase();
        this.className = className;
        this.mnemonicId = new Long(mnemonicId);
        this.prefId = new Long(prefId);
    }
    
    public DeleteUserAttrProxy(String user, String className, long mnemonicId)
    {
        this.userName = user.toLowerCase();
        this.className = className;
        this.mnemonicId = new Long(mnemonicId);
        this.prefId = null;
    }

    public DeleteUserAttrProxy(String user, long prefId)
    {
        this.userName = user.toLowerCase();
        this.prefId = new Long(prefId);
        this.className = null;
        this.mnemonicId = null;
    }
    
    protected String formSQL()
    {
    	// A null prefId means the class-and-mnemonic constructor ran, so SQL1 with three
    	// placeholders is used. Otherwise a missing class and mnemonic selects SQL, and anything
    	// else selects SQL2.
    	if(this.prefId == null)
        	return SQL1;
        else
        {
        	if((this.className == null) && (this.mnemonicId == null))
        		return SQL;
        	else
        		return SQL2;
        }
    }
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
        ps.setString(_USER, this.userName);
        // Example: new DeleteUserAttrProxy("Bob", 5) binds "bob" at 1 and 5 at 2. The
        // four-argument constructor binds the user, class and mnemonic at 1 to 3, then the
        // preference id at 4.
        if((this.className == null) && (this.mnemonicId == null))
        {
            if (this.prefId != null)
                ps.setLong(_PREF_ID, this.prefId.longValue());
        }
        else
        {
            ps.setString(_CLASS, this.className);
            ps.setLong(_MNEMONIC_ID, this.mnemonicId.longValue());
            if (this.prefId != null)
                ps.setLong(_PREF_ID_2, this.prefId.longValue());
        }
    }
    
    public String getSQLString(){
        if(this.prefId == null)
        	return SQL1;
        else
        {
        	if((this.className == null) && (this.mnemonicId == null))
        		return SQL;
        	else
        		return SQL2;
        }
    }
}
