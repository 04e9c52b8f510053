/*
 * Inserts one OM_USER_TASK_PREFERENCE row holding a user, an id, a type, a cart id and a
 * preference id. The constructor captures the five values and prepareStatement binds them to the
 * five ? markers of an INSERT that lists no columns. formSQL and getSQLString share that text.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertUserTaskPrefProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "insert into OM_USER_TASK_PREFERENCE values(?,?,?,?,?)";
    /**
     * With no column list, indexes 1 to 5 must follow both the marker order and the table's column
     * order.
     */
    private static final int _USER = 1;
    private static final int _TID = 2;
    private static final int _TYPE = 3;
    private static final int _CART_ID = 4;
    private static final int _PREF_ID = 5;

    private final String userName;
    private final long tId;
    private final String type;
    private final long cartId;
    private final long prefId;

    public InsertUserTaskPrefProxy(String user, long tId, String type, long cartId, long prefId) {
        super();
        this.userName = user;
        this.tId = tId;
        this.type = type;
        this.cartId = cartId;
        this.prefId = prefId;
    }

    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setString(_USER, userName);
        statement.setLong(_TID, tId);
        statement.setString(_TYPE, type);
        statement.setLong(_CART_ID, cartId);
        statement.setLong(_PREF_ID, prefId);
    }

    @Override
    public String getSQLString() {
        return SQL;
    }
}
