/*
 * Calls a stored procedure with an order id and a compensation id and reads back one amendment id.
 * The history id passed to the base class is fixed at -1.
 */
package com.brivanex.oms.handler.orderdatahistory;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;

public class AmendmentHOPProxy extends AbstractOrderHOPProxy {
	private static final String SQL = 
		"BEGIN OM_ord_inst_pkg.get_amendment_hop(?,?,?);END;";

	private long compensationId;
	private long amendmentId;
	
	/**
	 * _dummy sits at ordinal 0, so ORDER_ID, COMPENSATION_ID and AMENDMENT_ID map to placeholders
	 * 1, 2 and 3 of SQL.
	 */
	private enum Params {  
		_dummy,
		ORDER_ID,
		COMPENSATION_ID,
		AMENDMENT_ID}
	
	public AmendmentHOPProxy(long orderId, long compensationId) {
		super(orderId, -1);
		setCompensationId(compensationId);
	}
	
	/* (non-Javadoc)
	 * @see com.brivanex.oms.dataaccesslayer.CallableProxy#prepareStatement(java.sql.CallableStatement)
	 */
	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException{
		statement.setLong(Params.ORDER_ID.ordinal(), getOrderId());
		statement.setLong(Params.COMPENSATION_ID.ordinal(), getCompensationId());
		// Registered as INTEGER but read with getLong in retrieveOutputValues.
		statement.registerOutParameter(Params.AMENDMENT_ID.ordinal(), OracleTypes.INTEGER); 
	}

	/* (non-Javadoc)
	 * @see com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(java.sql.CallableStatement)
	 */
	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		this.setAmendmentId(statement.getLong(Params.AMENDMENT_ID.ordinal()));
		// No cursor is registered, so there is no result set to hand back.
		return null;
	} 

	@Override
	protected String formSQL() {
		return SQL;
	}

	private void setCompensationId(long compensationId) {
		this.compensationId = compensationId;
	}

	private long getCompensationId() {
		return compensationId;
	}

	private void setAmendmentId(long amendmentId) {
		this.amendmentId = amendmentId;
	}

	public long getAmendmentId() {
		return amendmentId;
	}

}
