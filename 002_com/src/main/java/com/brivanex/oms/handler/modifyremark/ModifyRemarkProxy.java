package com.brivanex.oms.handler.modifyremark;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ModifyRemarkProxy extends CallableProxy
{

    private static final String SQL =
	"BEGIN OM_REM_ATTACH_PKG.UPDATE_REMARK(?,?,?,?,?,?); END;";

    /**
     * order ID for order under which remark should be modified.
     */
    private long orderID;

    /**
     * order_hist_id for current order version.
     */
    private long orderHistID;

    /**
     * remark ID that should be modified.
     */
    private long remarkID;

    /**
     * remark text.
     */
    private String remark;

    /**
     * user that makes modification.
     */
    private String user;

    /**
     * interval of time while remark can be modified after it is created.
     */
    private double changeInterval;

    public ModifyRemarkProxy(long orderID, long orderHistID, long remarkID, String remark,
	String user, double changeInterval)
    {
	this.orderID = orderID;
	this.orderHistID = orderHistID;
	this.remarkID = remarkID;
	this.remark = remark;
	this.user = user;
	this.changeInterval = changeInterval;
    }

    protected String formSQL()
    {
	return SQL;
    }

    public void prepareStatement(CallableStatement stmt) throws SQLException
    {
	stmt.setLong(ORDER_ID, orderID);
	stmt.setLong(ORDER_HIST_ID, orderHistID);
	stmt.setLong(REMARK_ID, remarkID);
	String remarkText = remark;
	// A null, empty or whitespace-only remark is sent as a single space, so the procedure never
	// receives an empty text.
	if (remarkText == null || remarkText.trim().equals(""))
	{
	    remarkText = " ";
	}
	stmt.setString(REMARK, remarkText);
	stmt.setString(USER, user);
	// Passed unchanged to the procedure, which decides how long after creation the remark may
	// still be changed.
	stmt.setDouble(CHANGE_INTERVAL, changeInterval);
    }

    protected ResultSet retrieveOutputValues(CallableStatement stmt) throws SQLException
    {
	return null;
    }

    /**
     * Bind positions for the six placeholders in SQL, in call order.
     */
    private static final int ORDER_ID = 1;

    private static final int ORDER_HIST_ID = 2;

    private static final int REMARK_ID = 3;

    private static final int REMARK = 4;

    private static final int USER = 5;

    private static final int CHANGE_INTERVAL = 6;
}
