/*
 * Sets DEFAULT_PREF to 'N' on every om_user_preferences row of one user except the row whose
 * PREFERENCE_ID is given. The id is bound first and the lowercased user name second.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UnsetOtherPrefsProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "update om_user_preferences set DEFAULT_PREF ='N' WHERE PREFERENCE_ID != ? AND LOWER(USERNAME) = ?";
    private static final int _NAME_ID = 1;
    private static final int _USER = 2;
    private final long nameId;
    private final String userName;

    public UnsetOtherPrefsProxy(long nameId, String user) {
        super();
        this.nameId = nameId;
        // This is lowercased to match LOWER(USERNAME). For id 7 and user 'ABC', the update clears
        // every default of 'abc' other than preference 7.
        this.userName = user.toLowerCase();
    }

    protected String formSQL() {
        return SQL;
    }
    
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setLong(_NAME_ID, nameId);
        statement.setString(_USER, userName);
    }
    public String getSQLString() {
        return SQL;
    }
}
