/*
 * Marks one om_user_preferences row as default by setting default_pref to 'Y' for the bound
 * preference id. The user is not part of the WHERE clause, so any row with that id is updated.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdatePrefProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "update om_user_preferences set default_pref = 'Y' where preference_id = ?";
    private static final int _PREF_ID = 1;
    private final long prefId;

    public UpdatePrefProxy(long prefId) {
        super();
        this.prefId = prefId;
    }

    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setLong(_PREF_ID, prefId);
    }

    @Override
    public String getSQLString() {
        return SQL;
    }
}
