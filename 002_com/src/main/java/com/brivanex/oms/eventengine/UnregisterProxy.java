/*
 * Unregisters events in one of two forms, chosen by constructor. One form uses a mnemonic and
 * cartridge id. The other uses an order source, order type and event type with a cartridge id, and
 * resolves the source and type to metadata ids at construction. isSingleArg records the form, and
 * formSQL and prepareStatement both branch on it, so the SQL text and the bound indexes agree.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.model.MetaDataManager;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UnregisterProxy extends CallableProxy {

    private static String SQL_1_ARG = "BEGIN OM_EVENT_PKG.UNREGISTER_EVENT(?,?); END;";
    private static String notifSQL_3_ARG =
        "BEGIN OM_EVENT_PKG.UNREGISTER_EVENT(?,?,?,om_const_pkg.v_notif_dispatch_event,?); END;";
    //arguments indexes
    public static final int AUTOMATION_TYPE = 0;
    private static final int _MNEMONIC = 1;
    /**
     * _MNEMONIC and _ORDER_TYPE share index 1 because each belongs to a different SQL form. In the
     * order form the fourth argument is a package constant, so the cartridge id is the fourth
     * placeholder.
     */
    private static final int _ORDER_TYPE = 1;
    private static final int _ORDER_SOURCE = 2;
    private static final int _EVENT_TYPE = 3;
    private static final int _CARTRIDGE_ID = 4;
    private String mnemonic;
    private long order_source;
    private long order_type;
    private String event_type;
    private final boolean isSingleArg;
    private long cartridgeId=1;

    public UnregisterProxy(String mnemonic, long cartridgeId) {
        this.mnemonic = mnemonic;
        this.cartridgeId = cartridgeId;
        this.isSingleArg = true;
    }

    public UnregisterProxy(String order_source, String order_type, char event_type,
                           int notif_type,long cartridgeId) {
        // These lookups take only the name, not cartridgeId, and they run when the object is
        // constructed.
        this.order_source =
                MetaDataManager.getMetaData().getOrderSource(order_source).getID();
        this.order_type = MetaDataManager.getMetaData().getOrderType(order_type).getID();
        this.event_type = String.valueOf(event_type);
        this.cartridgeId = cartridgeId;
        this.isSingleArg = false;
    }

    protected String formSQL() {
        if (isSingleArg)
            return SQL_1_ARG;
        else
            return notifSQL_3_ARG;
    }

    public void prepareStatement(CallableStatement statement) throws SQLException {
        if (isSingleArg) {
            statement.setString(_MNEMONIC, mnemonic);
            statement.setLong(2, cartridgeId);
        } else {
            statement.setLong(_ORDER_SOURCE, order_source);
            statement.setLong(_ORDER_TYPE, order_type);
            statement.setString(_EVENT_TYPE, event_type);
            statement.setLong(_CARTRIDGE_ID, cartridgeId);
        }
    }

    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        return null;
    }

    protected boolean shouldLog(int sqlErrorCode) {
        // SQL error code 20051 is never logged, and every other code is left to the parent's
        // decision.
        if (sqlErrorCode == 20051)
            return false;
        return super.shouldLog(sqlErrorCode);
    }
}
