/*
 * Inserts one OM_USER_PREF_ATTRIBUTE row in which only the user, preference id, mnemonic id and
 * ground value vary. The other columns are literals fixed in the SQL text: 'worklist_filter',
 * 'style', 'color' and -1. The constructor stores the four values and prepareStatement binds them.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertUserPrefAttrProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL =
            "INSERT INTO OM_USER_PREF_ATTRIBUTE VALUES(?,'worklist_filter',?,'style','color',?,?, -1)";
    /**
     * Indexes count only the ? markers, not the literals. The second marker sits in the table's
     * third column, so _PREF_ID is 2.
     */
    private static final int _USER = 1;
    private static final int _PREF_ID = 2;
    private static final int _MNEMONIC_ID = 3;
    private static final int _GROUND = 4;

    private final String userName;
    private final long prefId;
    private final long mnemonicId;
    private final String ground;

    public InsertUserPrefAttrProxy(String user, long prefId, long mnemonicId, String ground) {
        super();
        this.userName = user;
        this.prefId = prefId;
        this.mnemonicId = mnemonicId;
        this.ground = ground;
    }

    protected String formSQL() {
        return SQL;
    }

    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setString(_USER, userName);
        statement.setLong(_PREF_ID, prefId);
        statement.setLong(_MNEMONIC_ID, mnemonicId);
        statement.setString(_GROUND, ground);
    }
    
    public String getSQLString() {
        return SQL;
    }
}
