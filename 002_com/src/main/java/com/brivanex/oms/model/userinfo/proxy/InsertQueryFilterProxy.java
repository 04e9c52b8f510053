/*
 * Inserts one row into om_user_query_filters by binding seven captured values to a VALUES list
 * that names no columns, so the binding order must match the table's own column order. The
 * constructor stores the values once and prepareStatement writes them. formSQL and getSQLString
 * hand out the same SQL.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertQueryFilterProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "insert into om_user_query_filters  values(?,?,?,?,?,?,?)";
    /**
     * Indexes 1 to 7 are the positions of the seven ? markers. Because the INSERT lists no
     * columns, they also track the table's column order.
     */
    private static final int _USER = 1;
    private static final int _CLASS = 2;
    private static final int _MNEMONIC_ID = 3;
    private static final int _VALUE = 4;
    private static final int _CART_ID = 5;
    private static final int _PREF_ID = 6;
    private static final int _POSITION = 7;

    private final String userName;
    private final String className;
    /**
     * The boxed fields are filled from the constructor's long parameters by autoboxing, so they
     * are never null and setLong can unbox them in prepareStatement.
     */
    private final Long mnemonicId;
    private final String value;
    private final long cartId;
    private final Long prefId;
    private final int position;

    public InsertQueryFilterProxy(String user, String className, long mnemonicId, String value, long cartId,
                                  long prefId, int position) {
        super();
        this.userName = user;
        this.className = className;
        this.mnemonicId = mnemonicId;
        this.value = value;
        this.cartId = cartId;
        this.prefId = prefId;
        this.position = position;
    }

    protected String formSQL() {
        return SQL;
    }

    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setString(_USER, userName);
        statement.setString(_CLASS, className);
        statement.setLong(_MNEMONIC_ID, mnemonicId);
        statement.setString(_VALUE, value);
        statement.setLong(_CART_ID, cartId);
        statement.setLong(_PREF_ID, prefId);
        statement.setLong(_POSITION, position);
    }
    public String getSQLString() {
        return SQL;
    }
}
