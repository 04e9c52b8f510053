/*
 * Runs the order volume stored procedure for one time interval, one state ID and the optional
 * filters, and returns the cursor it opens as a ResultSet; formSQL supplies the call text,
 * prepareStatement sets the eight parameters and retrieveOutputValues reads the cursor back.
 */
package com.brivanex.oms.handler.reports;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Implements functionality that is unique for the OrderVolumeReport use case.
 * @see com.brivanex.oms.handler.reports.OrderVolumeReportHandlerEJB
 */ 

public class OrderVolumeReportProxy extends CallableProxy {

    /**
     * The eight placeholders are numbered in order; the constants below give each position, with
     * position 1 the output cursor.
     */
    private static String SQL = "begin OM_REPORT_PKG.get_order_volume(?, ?, ?, ?, ?, ?, ?, ?); end;";
    private static final int _CURSOR = 1;
    private static final int _FROM = 2;
    private static final int _TO = 3;
    private static final int _STATE_ID = 4;
    private static final int _ORDER_TYPE_MNEMONIC = 5;
    private static final int _ORDER_SOURCE_MNEMONIC = 6;
    private static final int _NAMESPACE_MNEMONIC = 7;
    private static final int _CARTRIDGE_ID = 8;
    
    private String orderTypeMnemonic = null;
    private String orderSourceMnemonic = null;
    private final long stateID;
    private final Timestamp from;
    private final Timestamp to;
    private String namespaceMnemonic = null;
    /**
     * -1 is the no-filter value; prepareStatement binds it as NULL.
     */
    private long cartridgeID = -1;
    
    
    public OrderVolumeReportProxy(String orderTypeMnemonic, String orderSourceMnemonic, long stateID, Timestamp from, Timestamp to, String namespaceMnemonic, long cartridgeID) {
        this.orderTypeMnemonic = orderTypeMnemonic;
        this.orderSourceMnemonic = orderSourceMnemonic;
        this.stateID = stateID;
        this.from = from;
        this.to = to;
        this.namespaceMnemonic = namespaceMnemonic;
        this.cartridgeID = cartridgeID;
    }
        
    protected String formSQL() {
        return SQL;
    }
    
    /**
     * Parameters are set by index, so the order of these calls does not matter. A null string
     * filter, or a cartridge ID of -1, is bound as a typed SQL NULL, so the procedure receives no
     * filter for it.
     */
    public void prepareStatement(CallableStatement statement) throws SQLException {
      if(orderTypeMnemonic != null)
          statement.setString(_ORDER_TYPE_MNEMONIC, orderTypeMnemonic);
      else
          statement.setNull(_ORDER_TYPE_MNEMONIC, Types.VARCHAR);
      if(orderSourceMnemonic !=  null)
          statement.setString(_ORDER_SOURCE_MNEMONIC, orderSourceMnemonic);
      else
          statement.setNull(_ORDER_SOURCE_MNEMONIC, Types.VARCHAR);
      statement.setLong(_STATE_ID, stateID);
      statement.setTimestamp(_FROM, from);
      statement.setTimestamp(_TO, to);
      if(cartridgeID ==  -1)
          statement.setNull(_CARTRIDGE_ID, Types.NUMERIC);
      else
          statement.setLong(_CARTRIDGE_ID, cartridgeID);
      if (namespaceMnemonic == null) 
          statement.setNull(_NAMESPACE_MNEMONIC, Types.VARCHAR);
      else
          statement.setString(_NAMESPACE_MNEMONIC, namespaceMnemonic);
      // Position 1 must be registered as an Oracle cursor so retrieveOutputValues can read it back
      // as a ResultSet.
      statement.registerOutParameter(_CURSOR, oracle.jdbc.OracleTypes.CURSOR);
    }

    protected ResultSet retrieveOutputValues(CallableStatement statement)  throws SQLException {
        return (ResultSet) statement.getObject(_CURSOR);
    }
           
}
