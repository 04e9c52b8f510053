/*
 * Calls the pending orders stored procedure with the type, source, namespace and cartridge filters
 * and a summary level, and returns its output cursor as a ResultSet; formSQL gives the call text,
 * prepareStatement binds the six parameters, and retrieveOutputValues reads the cursor.
 */
package com.brivanex.oms.handler.reports;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Implements functionality that is unique for the PendingOrdersReport use case.
 * @see com.brivanex.oms.handler.reports.PendingOrderReportHandlerEJB
 */ 

public class PendingOrderReportProxy extends CallableProxy {

    /**
     * Placeholder 1 is the output cursor and 2 to 6 are the inputs, matching the constants below.
     */
    private static String SQL = "begin OM_REPORT_PKG.get_pending_orders(?, ?, ?, ?, ?, ?); end;";
    private static final int _CURSOR = 1;
    private static final int _TYPE_MNEMONIC = 2;
    private static final int _SOURCE_MNEMONIC = 3;
    private static final int _SUMMARY_LEVEL = 4;
    private static final int _NAMESPACE_MNEMONIC = 5;
    private static final int _CARTRIDGE_ID = 6;
    
    private String orderTypeMnemonic = null;
    private String orderSourceMnemonic = null;
    private int summaryLevel = 0;
    private String namespaceMnemonic = null;
    /**
     * -1 means no cartridge filter and is bound as NULL.
     */
    private long cartridgeID = -1;
    

    /**
     * This constructor leaves namespaceMnemonic null and cartridgeID -1, so both are sent as SQL
     * NULL.
     */
    public PendingOrderReportProxy(String orderTypeMnemonic, String orderSourceMnemonic, int summaryLevel) {
        this.orderTypeMnemonic = orderTypeMnemonic;
        this.orderSourceMnemonic = orderSourceMnemonic;
        this.summaryLevel = summaryLevel;
    }
    
    public PendingOrderReportProxy(String orderTypeMnemonic, String orderSourceMnemonic, int summaryLevel, String namespaceMnemonic, long cartridgeID) {
        this.orderTypeMnemonic = orderTypeMnemonic;
        this.orderSourceMnemonic = orderSourceMnemonic;
        this.summaryLevel = summaryLevel;
        this.namespaceMnemonic = namespaceMnemonic;
        this.cartridgeID = cartridgeID;
    }
        
    /**
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#formSQL()
     */
    protected String formSQL() {
        return SQL;
    }
    
    /**
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#prepareStatement(CallableStatement)
     */
    public void prepareStatement(CallableStatement statement) throws SQLException {
        // Each absent filter is bound as a typed NULL rather than skipped, since every input
        // placeholder must have a value before execution.
        if (orderTypeMnemonic == null) {
            statement.setNull(_TYPE_MNEMONIC, Types.VARCHAR);
        } else {
            statement.setString(_TYPE_MNEMONIC, orderTypeMnemonic);
        }
        if (orderSourceMnemonic == null) {
            statement.setNull(_SOURCE_MNEMONIC, Types.VARCHAR);
        } else {
            statement.setString(_SOURCE_MNEMONIC, orderSourceMnemonic);
        }
        if(cartridgeID == -1) {
            statement.setNull(_CARTRIDGE_ID, Types.NUMERIC);
        }
        else {
            statement.setLong(_CARTRIDGE_ID, cartridgeID);
        }
        if (namespaceMnemonic == null) {
            statement.setNull(_NAMESPACE_MNEMONIC, Types.VARCHAR);
        }
        else {
            statement.setString(_NAMESPACE_MNEMONIC, namespaceMnemonic);
        }
        // The int summary level is widened to long for binding; the handler passes 0, 1 or 2.
        statement.setLong(_SUMMARY_LEVEL, summaryLevel);
        // The cursor must be registered as an OUT parameter so retrieveOutputValues can fetch it
        // with getObject as a ResultSet.
        statement.registerOutParameter(_CURSOR, oracle.jdbc.OracleTypes.CURSOR);
    }

    /**
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(CallableStatement)
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement)  throws SQLException {
        return (ResultSet) statement.getObject(_CURSOR);
    }
}
