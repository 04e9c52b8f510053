/*
 * Inserts one row into OM_USER_ORD_LIST_COLUMN by binding ten stored values to a VALUES list with
 * no column names. The constructor only records its arguments, and prepareStatement maps each one
 * to its parameter index, sending SQL NULL when no sort value is given. formSQL and getSQLString
 * return the same INSERT.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class InsertUserListColumnProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "INSERT INTO OM_USER_ORD_LIST_COLUMN VALUES(?,?,?,?,?,?,?,?,?,?)";
    private static final int _USER = 1;
    private static final int _CLASS = 2;
    private static final int _CID = 3;
    private static final int _POSITION = 4;
    private static final int _PATH = 5;
    private static final int _SORT = 6;
    private static final int _DIRECTION = 7;
    /**
     * Indexes 9 and 10 put prefId before width, the reverse of the constructor's argument order,
     * so binding follows these constants and not the argument positions.
     */
    private static final int _CART_ID = 8;
    private static final int _PREF_ID = 9;
    private static final int _WIDTH = 10;

    private final String userName;
    private final String className;
    private final int cId;
    private final int position;
    private final String path;
    /**
     * This is Integer rather than int so that an absent sort can be held as null.
     */
    private final Integer sort;
    private final String direction;
    private final long cartId;
    private final long prefId;
    private final String width;

    public InsertUserListColumnProxy(String user, String className, int cId, int position, String path, Integer sort,
                                     String direction, long cartId, String width, long prefId) {
        this.userName = user;
        this.className = className;
        this.cId = cId;
        this.position = position;
        this.path = path;
        this.sort = sort;
        this.direction = direction;
        this.cartId = cartId;
        this.width = width;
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
        statement.setInt(_CID, cId);
        statement.setInt(_POSITION, position);
        statement.setString(_PATH, path);
        // A null sort is bound with setNull and Types.INTEGER because setInt cannot take null. For
        // example, sort = 2 binds 2, while sort = null binds SQL NULL into the sixth parameter.
        if (sort == null) {
            statement.setNull(_SORT, Types.INTEGER);
        } else {
            statement.setInt(_SORT, sort.intValue());
        }
        statement.setString(_DIRECTION, direction);
        statement.setLong(_CART_ID, cartId);
        statement.setLong(_PREF_ID, prefId);
        statement.setString(_WIDTH, width);
    }
    @Override
    public String getSQLString() {
        return SQL;
    }
}
