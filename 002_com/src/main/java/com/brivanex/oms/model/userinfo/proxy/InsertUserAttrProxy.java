/*
 * Adds a single row to om_user_attributes. The six values captured by the constructor are bound in
 * order to the six ? markers of an INSERT with no column list, so their order must follow the
 * table's columns. The same SQL constant serves formSQL for preparing and getSQLString for
 * reporting.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertUserAttrProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "insert into om_user_attributes  values(?,?,?,?,?,?)";
    /**
     * Indexes 1 to 6 match the ? markers from left to right, and the last two carry the cart and
     * preference ids.
     */
    private static final int _USER = 1;
    private static final int _CLASS = 2;
    private static final int _MNEMONIC_ID = 3;
    private static final int _VALUE = 4;
    private static final int _CART_ID = 5;
    private static final int _PREF_ID = 6;

    private final String userName;
    private final String className;
    /**
     * mnemonicId and prefId are boxed but always come from long constructor arguments, so unboxing
     * them in prepareStatement cannot meet null.
     */
    private final Long mnemonicId;
    private final String value;
    private final long cartId;
    private final Long prefId;

    public InsertUserAttrProxy(String user, String className, long mnemonicId, String value, long cartId, long prefId) {
        super();
        this.userName = user;
        this.className = className;
        this.mnemonicId = mnemonicId;
        this.value = value;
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
        statement.setString(_CLASS, className);
        statement.setLong(_MNEMONIC_ID, mnemonicId);
        statement.setString(_VALUE, value);
        statement.setLong(_CART_ID, cartId);
        statement.setLong(_PREF_ID, prefId);
    }

    @Override
    public String getSQLString() {
        return SQL;
    }
}
