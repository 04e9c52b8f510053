/*
 * Calls the stored function OM_REM_ATTACH_PKG.ADD_REMARK through a callable block. It binds the
 * order ID, order history ID, user and remark as inputs and registers the function result as the
 * output parameter at index 1. retrieveOutputValues stores that result as the remark ID, so
 * getRemarkID returns 0 until it has run.
 */
package com.brivanex.oms.handler.addremark;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Proxy is used to add remark text into database and get the new remark id.
 * Stored function is: OM_REM_ATTACH_PKG.ADD_REMARK(ORDER_ID, ORDER_HIST_ID, USER, REMARK).
 */
public class AddRemarkProxy extends CallableProxy {
    /**
     * The first placeholder receives the function's return value, which is the new remark ID.
     */
    private static final String SQL = "BEGIN ? := OM_REM_ATTACH_PKG.ADD_REMARK(?, ?, ?, ?); END;";
    
    // output parameters
    private long remarkID;
    
    // input parameters
    private final long orderID;     //2
    private final long orderHistID; //3
    private final String user;      //4
    private final String remark;    //5
    
    private static final int REMARK_ID = 1;
    private static final int ORDER_ID = 2;
    private static final int ORDER_HIST_ID = 3;
    private static final int USER = 4;
    private static final int REMARK = 5;
    
    public AddRemarkProxy(long orderID, long orderHistID, String user, String remark) {
        this.orderID = orderID;        
        this.orderHistID = orderHistID;
        this.user = user;
        this.remark = remark;
    }
    
    @Override
    protected String formSQL() {
        return SQL;
    }

    /**
     * registers input and output mappings
     */
    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(ORDER_ID, orderID);
        statement.setLong(ORDER_HIST_ID, orderHistID);
        statement.setString(USER, user);

        // A null, empty or whitespace-only remark is sent as a single space, e.g. "   " becomes "
        // "; any other text is sent as it is, without trimming.
        String remarkText = remark;
        if (remarkText == null || remarkText.trim().equals(""))
            remarkText = " ";
        statement.setString(REMARK, remarkText);
        // The result is registered as INTEGER but read with getLong.
        statement.registerOutParameter(REMARK_ID, Types.INTEGER);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // Stores the remark ID; nothing is returned as a result set.
        remarkID = statement.getLong(REMARK_ID);
        return null;
    }

    public long getRemarkID() {
        return remarkID;
    }
}
