/*
 * Registers an order notification event for one order type, order source and milestone. It binds
 * their metadata ids, a fixed pooler id of 1, the cartridge id and a notification view id into a
 * PL/SQL call whose fifth argument is a package constant rather than a placeholder.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.model.MetaDataManager;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RegisterOrderNotificationProxy extends CallableProxy {

    private static String notifSQL =
        "BEGIN OM_EVENT_PKG.REGISTER_EVENT(?,?,?,?,om_const_pkg.v_notif_dispatch_event,?,?); END;";
    private String mileStone;
    private long orderSource;
    private long orderType;
    private long cartridgeId = 1l;
    private long notifViewId;
    //arguments indexes
    private static final int _ORDER_TYPE_ID = 1;
    private static final int _ORDER_SOURCE_ID = 2;
    private static final int _EVENT_TYPE = 3;
    private static final int _POOLER_ID = 4;
    private static final int _CARTRIDGE_ID = 5;
    /**
     * Index 6 is the sixth placeholder but the seventh argument, because the constant sits between
     * the cartridge id and the view id.
     */
    private static final int _NOTIF_VIEW_ID = 6;

    public void setOrderType(String orderType) {
        // Resolves the name to its id with the cartridge id current at the time of the call, so
        // setCartridgeId must come first or the default cartridge 1 is used.
        this.orderType = MetaDataManager.getMetaData().getOrderType(orderType, cartridgeId).getID();
    }

    public void setOrderSource(String orderSource) {
        this.orderSource =
            MetaDataManager.getMetaData().getOrderSource(orderSource, cartridgeId).getID();
    }

    public void setMilestone(char mileStone) {
        this.mileStone = String.valueOf(mileStone);
    }

    public void setCartridgeId(long cartridgeId) {
        this.cartridgeId = cartridgeId;
    }

    public void setNotifViewId(long notifViewId) {
        this.notifViewId = notifViewId;
    }

    protected String formSQL() {
        return notifSQL;
    }

    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(_ORDER_TYPE_ID, orderType);
        statement.setLong(_ORDER_SOURCE_ID, orderSource);
        // setMilestone must be called before this, or the null milestone fails here. The single
        // character is upper-cased, so 'c' binds as "C".
        statement.setString(_EVENT_TYPE, mileStone.toUpperCase());
        statement.setLong(_POOLER_ID, 1l);
        statement.setLong(_CARTRIDGE_ID, cartridgeId);
        statement.setLong(_NOTIF_VIEW_ID, notifViewId);
    }

    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        return null;
    }
}
