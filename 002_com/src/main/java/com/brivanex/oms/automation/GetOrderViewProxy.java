/*
 * Calls the GET_WORKGROUP_ORDER_VIEW stored procedure for one order and user and returns the
 * cursor it opens as a ResultSet. Parameter 1 is the cursor, registered as an out parameter, while
 * 2 and 3 take the order id and user name. The index constants must match the procedure's argument
 * order.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;

public class GetOrderViewProxy extends CallableProxy {
    private static String SQL = 
        "BEGIN " +
        "OM_ORD_INST_PKG.GET_WORKGROUP_ORDER_VIEW(?,?,?); " +
        "END;";

    private final long  orderID;
    private final String userName;

    private static final int _CURSOR      = 1;
    private static final int _ORDER_ID    = 2;
    private static final int _USER_NAME   = 3;

    public GetOrderViewProxy (long orderID, String userName) {
        this.userName = userName;
        this.orderID  = orderID;
    }

    @Override
    protected String formSQL () {
        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement statement)
    throws SQLException {
        statement.setLong(_ORDER_ID, orderID);
        statement.setString(_USER_NAME, userName);
        statement.registerOutParameter(_CURSOR, OracleTypes.CURSOR);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement)
    throws SQLException {
        // Reads back the out cursor registered in prepareStatement.
        return (ResultSet)statement.getObject(_CURSOR);
    }
}
