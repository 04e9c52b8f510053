/*
 * Calls a stored procedure that returns an order's data history as a cursor, passing the order id,
 * a set of node ids and an integer flag. The node ids become an array parameter once, at
 * construction. retrieveOutputValues hands the cursor back as the result set.
 */
package com.brivanex.oms.handler.orderdatahistory;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.util.LongArrayCustomDatum;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import oracle.jdbc.OracleTypes;

public class OrderDataHistoryProxy extends CallableProxy {

	private static final String SQL = 
		"BEGIN OM_HANDLER_PKG.GET_DATA_HIST(?,?,?,?);END;";

	/**
	 * Placeholder positions in SQL: the cursor output comes first, ahead of the three inputs.
	 */
	private static final int _CURSOR = 1;
	private static final int _ORDER_ID = 2;
	private static final int NODE_ID_LIST = 3;
	private static final int _SHOW_ALL_DATAHISTORY_NODES = 4;
	
	private final long orderID;
	private final LongArrayCustomDatum nodeIds;
	private final int showAllDataHistoryNodes;

	public OrderDataHistoryProxy(long orderID, Set<Long> nodeIds, 
			int showAllDataHistoryNodes) {
		super();
		this.orderID = orderID;
		// Copies the set into an array in the set's iteration order; a null set fails here, and an
		// empty set gives an empty array.
		Long[] array = new Long[nodeIds.size()];
		nodeIds.toArray(array);
		this.nodeIds = new LongArrayCustomDatum(array);
		this.showAllDataHistoryNodes = showAllDataHistoryNodes;
	}

	/* (non-Javadoc)
	 * @see com.brivanex.oms.dataaccesslayer.CallableProxy#formSQL()
	 */
	@Override
	protected String formSQL() {
		return SQL;
	}

	/**
	 * Prepare statement for execution.
	 * @param statement the statement to prepare.
	 * @throws SQLException if a database access error occurs.
	 */
	@Override
	public void prepareStatement(CallableStatement statement) throws SQLException{
		statement.setLong(_ORDER_ID, orderID);
		statement.setObject(NODE_ID_LIST, nodeIds);
		statement.setInt(_SHOW_ALL_DATAHISTORY_NODES, showAllDataHistoryNodes);
		statement.registerOutParameter(_CURSOR, OracleTypes.CURSOR);
	} 

	/* (non-Javadoc)
	 * @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(java.sql.CallableStatement)
	 */
	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		return (ResultSet) statement.getObject(_CURSOR);
	} 
}
