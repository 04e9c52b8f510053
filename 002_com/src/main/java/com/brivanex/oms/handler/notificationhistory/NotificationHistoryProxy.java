/*
 * Wraps a stored procedure call that takes an order ID and a notification ID and returns a cursor
 * of history rows plus a reference string. prepareStatement binds the inputs and registers both
 * outputs before execution; retrieveOutputValues then stores the reference and hands back the
 * cursor.
 */
package com.brivanex.oms.handler.notificationhistory;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NotificationHistoryProxy extends CallableProxy
{

    /**
     * SQL text for getting notification history.
     */
    private static final String SQL =
	"BEGIN OM_NOTIF_PKG.GET_NOTIF_HISTORY(?, ?, ?, ?);  END;";

    private final long orderID;

    private final long notifID;

    /**
     * Stays empty until retrieveOutputValues runs after execution.
     */
    private String reference = "";

    public NotificationHistoryProxy(long orderID, long notifID)
    {
	this.orderID = orderID;
	this.notifID = notifID;
    }

    protected String formSQL()
    {
	return SQL;
    }

    public void prepareStatement(CallableStatement stmt) throws SQLException
    {
	stmt.setLong(_ORDER_ID, orderID);
	stmt.setLong(_NOTIF_ID, notifID);
	stmt.registerOutParameter(_CURSOR, OracleTypes.CURSOR);
	stmt.registerOutParameter(_REFERENCE_NUMBER, Types.VARCHAR);
    }

    protected ResultSet retrieveOutputValues(CallableStatement stmt) throws SQLException
    {
	//assuming cursor is at position 1
	reference = stmt.getString(_REFERENCE_NUMBER);
	return (ResultSet) stmt.getObject(_CURSOR);
    }

    public String getReference()
    {
	return reference;
    }

    /**
     * These indexes follow the placeholder order in SQL: cursor out, order ID, notification ID,
     * reference out.
     */
    private static final int _CURSOR = 1;

    private static final int _ORDER_ID = 2;

    private static final int _NOTIF_ID = 3;

    private static final int _REFERENCE_NUMBER = 4;

}
