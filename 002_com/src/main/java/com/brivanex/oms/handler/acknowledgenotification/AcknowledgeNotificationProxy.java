/*
 * Supplies CallableProxy with the call text and bindings for a database function that comments on
 * a notification. Each constructor field is bound as one input, and the function's return is
 * registered as the first parameter.
 */
package com.brivanex.oms.handler.acknowledgenotification;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class AcknowledgeNotificationProxy extends CallableProxy {
    private static final String SQL = "begin ? := OM_NOTIF_PKG.COMMENT_NOTIFICATION(?, ?, ?, ?, ?, ?, ?); end;";

    private final long notifID, orderID, orderHistID;
    private final String author, message;
    private final boolean deactivate;
    private final long notifHistID;

    /**
     * Ordinals map to JDBC's 1-based placeholders: _dummy takes 0, so RESULT is 1 (the "? :="
     * return) and NOTIF_HIST_ID is 8, matching the eight markers in SQL. Reordering or inserting a
     * constant shifts every binding.
     */
    private enum Params {
        _dummy, RESULT, NOTIF_ID, ORDER_ID, ORDER_HIST_ID, AUTHOR, MESSAGE, DEACTIVATE, NOTIF_HIST_ID
    }

    public AcknowledgeNotificationProxy(long notifID, long orderID, long orderHistID, String author, String message, boolean deactivate, long notifHistID) {
        this.notifID = notifID;
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.author = author;
        this.message = message;
        this.deactivate = deactivate;
        this.notifHistID = notifHistID;
    }

    protected String formSQL() {
        return SQL;
    }

    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(Params.NOTIF_ID.ordinal(), notifID);
        statement.setLong(Params.ORDER_ID.ordinal(), orderID);
        statement.setLong(Params.ORDER_HIST_ID.ordinal(), orderHistID);
        statement.setString(Params.AUTHOR.ordinal(), author);
        statement.setString(Params.MESSAGE.ordinal(), message);
        // The flag is sent as the text "Y" or "N", not as a SQL boolean.
        statement.setString(Params.DEACTIVATE.ordinal(), deactivate ? "Y" : "N");
        statement.setLong(Params.NOTIF_HIST_ID.ordinal(), notifHistID);
        statement.registerOutParameter(Params.RESULT.ordinal(), Types.LONGVARCHAR);
    }

    /**
     * The function's result is registered but not read here; returning null means no result set is
     * produced.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        return null;
    }

}
