/*
 * Registers a notification by mnemonic through a PL/SQL function call whose result fills the first
 * placeholder. The call binds the mnemonic, a fixed pooler id and the cartridge id, which defaults
 * to 1.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RegisterNotificationProxy extends CallableProxy {

    private static String SQL = "BEGIN ?:=OM_EVENT_PKG.REGISTER_EVENT(?,?,?); END;";
    //arguments indexes
    private static final int _RC = 1;
    private static final int _NOTIFICATION_MNEMONIC = 2;
    private static final int _POOLER_ID = 3;
    private static final int _CARTRIDGE_ID = 4;
    private String notificationMnemonic;
    private long cartridgeId=1l;

    public void setNotificationMnemonic(String notificationMnemonic) {
        this.notificationMnemonic = notificationMnemonic;
    }

    public void setCartridgeId(long cartridgeId) {
        this.cartridgeId = cartridgeId;
    }

    protected String formSQL() {
        return SQL;
    }

    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setString(_NOTIFICATION_MNEMONIC, notificationMnemonic);
        // The pooler id is always bound as 1, and no setter changes it.
        statement.setLong(_POOLER_ID, 1);
        statement.setLong(_CARTRIDGE_ID, cartridgeId);
        // Index 1 is the function's return slot, so it is registered as an INTEGER out parameter
        // rather than bound as input.
        statement.registerOutParameter(_RC, java.sql.Types.INTEGER);
    }

    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        return null;
    }
}
