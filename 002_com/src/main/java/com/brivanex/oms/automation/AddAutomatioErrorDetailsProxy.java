/*
 * Adds an automation error record by calling the OM_AUTOMATION_PKG.add_automation_errors stored
 * procedure with five values fixed at construction. formSQL supplies the call block, and
 * prepareStatement binds the values in placeholder order. retrieveOutputValues returns null
 * because nothing is read back.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddAutomatioErrorDetailsProxy extends CallableProxy
{

    private static String SQL = "BEGIN OM_AUTOMATION_PKG.add_automation_errors(?,?,?,?,?); END;";
    
    private long orderId = -1;
    private long orderHistId = -1;
    private String reason = "";
    private String message = "";
    private long cartridgeId = -1;

    /**
     * The _dummy constant takes ordinal 0, so ORDER_ID has ordinal 1 and CARTRIDGE_ID has ordinal
     * 5, which matches JDBC's 1-based parameter indexes; reordering or removing constants would
     * shift every binding.
     */
    private enum Params
    {
        _dummy,
        ORDER_ID,
        ORDER_HIST_ID,
        REASON,
        MESSAGE,
        CARTRIDGE_ID

    }
    
    public AddAutomatioErrorDetailsProxy(long orderId , long orderHistId , String reason , String message, long cartridgeId)
    {
        this.orderId = orderId;
        this.orderHistId = orderHistId;
        this.reason = reason;
        this.message = message;
        this.cartridgeId = cartridgeId;
    }
    
    @Override
    protected String formSQL()
    {
        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException
    {
        // Each ordinal is the placeholder position, so orderId fills the first "?" and cartridgeId
        // fills the fifth.
        statement.setLong(Params.ORDER_ID.ordinal(), orderId);
        statement.setLong(Params.ORDER_HIST_ID.ordinal(), orderHistId);
        statement.setString(Params.REASON.ordinal(), reason);
        statement.setString(Params.MESSAGE.ordinal(), message);
        statement.setLong(Params.CARTRIDGE_ID.ordinal(), cartridgeId);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {
        return null;
    }

}
