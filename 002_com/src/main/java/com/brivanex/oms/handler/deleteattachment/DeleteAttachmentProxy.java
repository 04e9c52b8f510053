/*
 * Wraps the delete-attachment stored procedure. The constructor captures every input,
 * prepareStatement binds them by position, and retrieveOutputValues turns the single integer
 * output into a boolean. Positions 1 to 6 are inputs and 7 is the output, matching the seven
 * placeholders in the call text.
 */
package com.brivanex.oms.handler.deleteattachment;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DeleteAttachmentProxy extends CallableProxy
{
	private static final String SQL = "BEGIN OM_REM_ATTACH_PKG.DELETE_ATTACHMENT(?,?,?,?,?,?,?); END;";

	private final long attachmentID;
	private final String user;
	/**
	 * Holds days; DeleteAttachmentHandlerEJB passes a float, which is widened to double here.
	 */
	private final double changeInterval;
	private final long orderID;
	private final long histID;
	private final long remarkID;
	private boolean attachmentExists;

	/**
	 * Positional indexes into the call text; if the procedure's parameter order changes, these
	 * must change with it.
	 */
	private static final int ATTACHMENT_ID = 1;
	private static final int USER = 2;
	private static final int CHANGE_INTERVAL = 3;
	private static final int _ORDER_ID = 4;
	private static final int _ORDER_HIST_ID = 5;
	private static final int _REMARK_ID = 6;
	private static final int ATTACHMENT_EXISTS = 7;


	public DeleteAttachmentProxy(long attachmentID, String user, double changeInterval, long orderID, long histID, long remarkID)
	{
		this.attachmentID = attachmentID;
		this.user = user;
		this.changeInterval = changeInterval;
		this.orderID = orderID;
		this.histID = histID;
		this.remarkID = remarkID;
	}

	@Override
	protected String formSQL()
	{
		return SQL;
	}

	@Override
	public void prepareStatement(CallableStatement statement) throws SQLException
	{
		statement.setLong(ATTACHMENT_ID, attachmentID);
		statement.setString(USER, user);
		statement.setDouble(CHANGE_INTERVAL, changeInterval);
		statement.setLong(_ORDER_ID, orderID);
		statement.setLong(_ORDER_HIST_ID, histID);
		statement.setLong(_REMARK_ID, remarkID);

		statement.registerOutParameter(ATTACHMENT_EXISTS, Types.INTEGER);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
	{
		// Only 1 counts as existing; 0 or any other value gives false.
		if (statement.getInt(ATTACHMENT_EXISTS) == 1)
			attachmentExists = true;
		else
			attachmentExists = false;
		return null;
	}

	public  boolean getAttachmentExists()
	{
		// Stays false until the output value has been retrieved.
		return attachmentExists;
	}
}
