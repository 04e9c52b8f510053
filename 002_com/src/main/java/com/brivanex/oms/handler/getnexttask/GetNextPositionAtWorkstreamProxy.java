/*
 * Calls the database function OM_HANDLER_PKG.get_next_pos_at_workstream through a
 * CallableStatement to find the next process position in an order's workstream. Callers run the
 * execute method inherited from CallableProxy and then read the getters. The three overrides
 * supply the statement text, bind and register the parameters, and copy the outputs into fields.
 * The output getters return meaningful values only after the statement has run.
 */
package com.brivanex.oms.handler.getnexttask;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class GetNextPositionAtWorkstreamProxy extends CallableProxy {

	/**
	 * Position 1 receives the function result, and positions 2 to 7 are its six arguments,
	 * numbered by the constants below.
	 */
	private static String SQL = "begin ? := OM_HANDLER_PKG.get_next_pos_at_workstream(?, ?, ?, ?, ?, ?); end;";

	// input and output params
	private static final int _RETURN_CODE = 1;
	private static final int _ORDER_ID = 2;
	private static final int _ORDER_HIST_ID = 3;
	private static final int _PROCESS_ID = 4;
	private static final int _POSITION_ID = 5;
	private static final int _STATE_ID = 6;
	private static final int _USER_NAME = 7;

	// inputs
	private long orderID;
	private final long orderHistID;
	private long parentHistID;

	// outputs
	private long processID;
	private long processPosID;
	private long stateID;
	private String userName;
	private long returnCode;

	public GetNextPositionAtWorkstreamProxy(long orderID, long orderHistID, long parentHistID) throws SQLException {
		this.orderID = orderID;
		this.orderHistID = orderHistID;
		this.parentHistID = parentHistID;

	}

	@Override
	protected String formSQL() {
		return SQL;
	}

	@Override
	public void prepareStatement(CallableStatement stmt) throws SQLException {
		// Order id is bound as input only. Order history id is both bound and registered as
		// output, so it is an IN OUT argument. Positions 4 to 7 are outputs only.
		stmt.setLong(_ORDER_ID, orderID);
		stmt.setLong(_ORDER_HIST_ID, orderHistID);

		stmt.registerOutParameter(_RETURN_CODE, Types.INTEGER);
		stmt.registerOutParameter(_ORDER_HIST_ID, Types.INTEGER);
		stmt.registerOutParameter(_PROCESS_ID, Types.INTEGER);
		stmt.registerOutParameter(_POSITION_ID, Types.INTEGER);
		stmt.registerOutParameter(_STATE_ID, Types.INTEGER);
		stmt.registerOutParameter(_USER_NAME, Types.VARCHAR);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement stmt) throws SQLException {
		// Outputs registered as INTEGER are read with getLong, which relies on standard JDBC
		// numeric conversion. The method returns null because the call yields only scalar outputs.
		returnCode = stmt.getLong(_RETURN_CODE);

		processID = stmt.getLong(_PROCESS_ID);
		processPosID = stmt.getLong(_POSITION_ID);

		stateID = stmt.getLong(_STATE_ID);
		userName = stmt.getString(_USER_NAME);

		return null;
	}

	// setters and getters

	public void setOrderID(long orderID) {
		this.orderID = orderID;
	}

	/**
	 * The function's return value, not a separate output, is exposed as the new history id.
	 */
	public long getNewHistID() {
		return returnCode;
	}

	public void setParentHistID(long parentHistID) {
		this.parentHistID = parentHistID;
	}

	public long getParentHistID() {
		return parentHistID;
	}

	public long getOrderHistID() {
		return orderHistID;
	}

	public long getProcessID() {
		return processID;
	}

	public long getProcessPositionID() {
		return processPosID;
	}

	public long getStateID() {
		return stateID;
	}

	public String getUserName() {
		return userName;
	}
}
