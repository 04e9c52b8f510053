/*
 * Calls the stored procedure OM_REM_ATTACH_PKG.GET_REMARKS for one order, binding the order id as
 * input and receiving a remark cursor and an order reference string as outputs.
 * retrieveOutputValues saves the reference before returning the cursor, so getReference returns
 * null until that method has run.
 */
package com.brivanex.oms.handler.viewremark;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class ViewRemarkProxy extends CallableProxy {
	private static final String SQL = "BEGIN OM_REM_ATTACH_PKG.GET_REMARKS(?,?,?); END;";
	private final long orderID;
    private String reference;
    /**
     * Placeholder positions in the call text: cursor first, order id second, reference third.
     */
    private static final int REMARK_CURSOR = 1;
    private static final int ORDER_ID = 2;
    private static final int REFERENCE = 3;
    
	public ViewRemarkProxy(long orderID) {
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
		statement.setLong(ORDER_ID, orderID);
		statement.registerOutParameter(REMARK_CURSOR, OracleTypes.CURSOR);
		statement.registerOutParameter(REFERENCE, Types.VARCHAR);
	}

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        reference = statement.getString(REFERENCE);
        return (ResultSet)statement.getObject(REMARK_CURSOR);
    }

    public String getReference() {
        return reference;
    }
}
