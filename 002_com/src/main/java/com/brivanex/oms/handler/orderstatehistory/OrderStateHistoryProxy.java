/*
 * Wraps the OM_WF_API.GET_ORDER_STATE_HISTORY call for one order: the order ID is bound to
 * parameter 2, and the history comes back as a ref cursor from OUT parameter 1, returned as a
 * ResultSet that the caller closes.
 */
package com.brivanex.oms.handler.orderstatehistory;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;

public class OrderStateHistoryProxy extends CallableProxy {

	
	  private static final String SQL = 
		  "BEGIN OM_WF_API.GET_ORDER_STATE_HISTORY(?, ?); "
		  + " END;";
	  
	  private final long orderID;
	  
	  /**
	   * Positions follow the placeholder order in SQL: the cursor comes first, then the order ID.
	   */
	  private static final int _CURSOR = 1;
	  private static final int _ORDER_ID = 2;
	  public OrderStateHistoryProxy(long orderID) {
		super();
		this.orderID = orderID;
	}
	@Override
	protected String formSQL() {
		return SQL;
	}
	@Override
	public void prepareStatement(CallableStatement statement)
			throws SQLException {
		statement.setLong(_ORDER_ID, orderID);
	    statement.registerOutParameter(_CURSOR, OracleTypes.CURSOR);
	}
	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {
		return (ResultSet) statement.getObject(_CURSOR);
	}
	  
}
