/*
 * Calls the stored procedure OM_ORCHESTRATION_PKG.LOCK_ORCH_PLAN with an order id and a lock
 * timeout fixed at construction, binding both in prepareStatement and reading no output back.
 */
package com.brivanex.oms.handler.lock;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LockOrchestrationPlanProxy extends CallableProxy
{
	private static String SQL = "begin OM_ORCHESTRATION_PKG.LOCK_ORCH_PLAN(?,?); end;";

	/**
	 * The dummy constant takes ordinal 0, so ORDER_ID and LOCKTIMEOUT have ordinals 1 and 2,
	 * matching JDBC's 1-based parameter indexes; reordering the constants would bind values to the
	 * wrong placeholders.
	 */
	private static enum PARAMETERS { dummy, ORDER_ID, LOCKTIMEOUT	};

	private final long orderID;
	private final long lockTimeout;

	public LockOrchestrationPlanProxy(long orderId, long lockTimeout)
	{
		this.orderID=orderId;
		this.lockTimeout=lockTimeout;
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException
	{
		statement.setLong(PARAMETERS.ORDER_ID.ordinal(), getOrderID());
		statement.setLong(PARAMETERS.LOCKTIMEOUT.ordinal(), getLockTimeout());
	}

	private final long getOrderID() {
		return orderID;
	}

	private final long getLockTimeout(){
		return lockTimeout;
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}


}
