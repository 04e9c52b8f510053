/*
 * Clears a flag in om_user_attributes. Rows for the given user, mnemonic class and mnemonic id
 * whose value is 'Y' are updated to 'N', and rows that are already 'N' are left untouched. The
 * user name is lowercased once in the constructor to match the LOWER(USERNAME) comparison.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SetDefaultQueryProxy extends PreparedProxy implements UpdateUserInfoProxy {
    private static final String SQL = "UPDATE om_user_attributes SET value = 'N' " + 
        "WHERE LOWER(USERNAME) = ? AND attr_mnemonic_class = ? AND attr_mnemonic_id = ? AND value = 'Y'";
    private static final int _USER = 1;
    private static final int _MNEMONIC_CLASS = 2;
    private static final int _MNEMONIC_ID = 3;
    
    private final String userName;
    private final String mnemonicClass;
    private final int defaultQueryMnemonicId;
    
    public SetDefaultQueryProxy(String user, String mnemonicClass, int defaultQueryMnemonicId) {
        // Lowercasing here pairs with LOWER(USERNAME) in the WHERE clause, so 'ABC' and 'abc'
        // reach the same rows. A null user throws NullPointerException at this point.
        this.userName = user.toLowerCase();
        this.mnemonicClass = mnemonicClass;
        this.defaultQueryMnemonicId = defaultQueryMnemonicId;
    }
    
    protected String formSQL() {
        return SQL;
    }
    
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        statement.setString(_USER, userName);
        statement.setString(_MNEMONIC_CLASS, mnemonicClass);
        statement.setInt(_MNEMONIC_ID, defaultQueryMnemonicId);
    }
    
    public String getSQLString() {
        return SQL;
    }

}
