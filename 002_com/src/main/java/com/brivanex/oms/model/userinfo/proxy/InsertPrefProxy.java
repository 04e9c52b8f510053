/*
 * Binds one new row for OM_USER_PREFERENCES. The constructor captures the preference id, name,
 * user and scope, and prepareStatement copies them into the four placeholders of a fixed INSERT.
 * That INSERT always writes the literal 'N' to DEFAULT_PREF and ACTION. formSQL and getSQLString
 * return the same text, so the statement that is prepared and the one that is reported match.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertPrefProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "INSERT INTO OM_USER_PREFERENCES (PREFERENCE_ID,PREFERENCE_NAME,USERNAME,SCOPE,DEFAULT_PREF, ACTION) VALUES (?,?,?,?,'N','N')";

    /**
     * Parameter indexes 1 to 4 follow the order of the four ? markers in SQL, so reordering the
     * column list requires renumbering these constants.
     */
    private static final int _NAME_ID = 1;
    private static final int _PREF = 2;
    private static final int _USER = 3;
    private static final int _SCOPE = 4;

    private final long nameId;
    private final String prefName;
    private final String userName;
    private final String scopeStr;

    public InsertPrefProxy(long nameId, String prefName, String user, String scopeStr) {
        super ();
        this.nameId = nameId;
        this.prefName = prefName;
        this.userName = user;
        this.scopeStr = scopeStr;
    }

    protected String formSQL() {
        return SQL;
    }

    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setLong(_NAME_ID, nameId);
        statement.setString(_PREF, prefName);
        statement.setString(_USER, userName);
        statement.setString(_SCOPE, scopeStr);
    }

    public String getSQLString() {
        return SQL;
    }
}
