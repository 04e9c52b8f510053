/*
 * Calls OM_HANDLER_PKG.LOCK_ROOT_ORDER_PROCESS for one order id, binding it as the sole parameter
 * and returning no output values.
 */
package com.brivanex.oms.handler.lock;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LockRootProcessProxy extends CallableProxy {
	
	private static String SQL = "begin OM_HANDLER_PKG.LOCK_ROOT_ORDER_PROCESS(?); end;";

	// parameter indexes
	private final static int _ORDER_ID = 1;

	/**
	 * Mutable through setOrderID; prepareStatement binds whatever value is current when the
	 * statement is prepared, not necessarily the one given to the constructor.
	 */
	private long orderID;

	public LockRootProcessProxy(long orderID) {
		super();
		setOrderID(orderID);
	}

	@Override
	protected String formSQL() {
		return SQL;
	}

	@Override
	public void prepareStatement(CallableStatement statement) throws SQLException {		
		statement.setLong(_ORDER_ID, getOrderID());
	}

	/**
	 @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(CallableStatement)
	 */
	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException 
	{
		return null;
	}

	public void setOrderID(long orderID) {
		this.orderID = orderID;
	}

	public long getOrderID() {
		return orderID;
	}

}
