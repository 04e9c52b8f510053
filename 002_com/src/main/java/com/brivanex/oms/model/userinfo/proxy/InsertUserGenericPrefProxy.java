/*
 * Writes one row to OM_USER_GENERIC_PREFERENCE from five values held in final fields. The
 * constructor records user, class name, state id, usage and preference id, and prepareStatement
 * binds them in that order to an INSERT with no column list. formSQL and getSQLString both return
 * that INSERT.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertUserGenericPrefProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "insert into OM_USER_GENERIC_PREFERENCE values(?,?,?,?,?)";
    /**
     * Each index equals the position of its ? marker, which, with no column list, is also the
     * table's column order. Adding a column means adding a marker and renumbering.
     */
    private static final int _USER = 1;
    private static final int _CLASS = 2;
    private static final int _STATE_ID = 3;
    private static final int _USAGE = 4;
    private static final int _PREF_ID = 5;

    private final String userName;
    private final String className;
    private final long stateId;
    private final String usage;
    private final long prefId;

    public InsertUserGenericPrefProxy(String user, String className, long stateId, String usage, long prefId) {
        super();
        this.userName = user;
        this.className = className;
        this.stateId = stateId;
        this.usage = usage;
        this.prefId = prefId;
    }

    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setString(_USER, userName);
        statement.setString(_CLASS, className);
        statement.setLong(_STATE_ID, stateId);
        statement.setString(_USAGE, usage);
        statement.setLong(_PREF_ID, prefId);
    }

    @Override
    public String getSQLString() {
        return SQL;
    }
}
