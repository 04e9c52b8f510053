/*
 * Wraps OM_ORD_INST_PKG.Get_Order_View, binding a view ID, order type ID and order source ID and
 * returning the view as a ResultSet read from the ref cursor in OUT parameter 1.
 */
package com.brivanex.oms.handler.ordertemplate;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;

public class OrderTemplateByViewIdProxy extends CallableProxy {
    
    private static String SQL = "begin OM_ORD_INST_PKG.Get_Order_View(?, ?, ?, ?); end;";
    /**
     * Positions follow the four placeholders in SQL: the cursor first, then the three inputs.
     */
    private static final int _VIEW_CURSOR = 1;
    private static final int _VIEW_ID = 2;
    private static final int _TYPE_ID = 3;
    private static final int _SOURCE_ID = 4;
    
    private long viewID, orderTypeID, orderSourceID;
    
    public OrderTemplateByViewIdProxy(long viewID, long orderTypeID,
            long orderSourceID) {
        super();
        this.viewID = viewID;
        this.orderTypeID = orderTypeID;
        this.orderSourceID = orderSourceID;
    }
    
	@Override
	protected String formSQL() {
		return SQL;
	}

	/**
	 * Reads the fields at binding time, so values changed through the setters before binding are
	 * the ones sent.
	 */
	@Override
	public void prepareStatement(CallableStatement statement) throws SQLException {
		statement.registerOutParameter(_VIEW_CURSOR,OracleTypes.CURSOR);
		statement.setLong(_VIEW_ID, viewID);
		statement.setLong(_TYPE_ID, orderTypeID);
		statement.setLong(_SOURCE_ID, orderSourceID);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
		return (ResultSet)statement.getObject(_VIEW_CURSOR);
	}

	public void setViewID(long viewID) {
		this.viewID = viewID;
	}

	public long getViewID() {
		return viewID;
	}

	public void setOrderTypeID(long orderTypeID) {
		this.orderTypeID = orderTypeID;
	}

	public long getOrderTypeID() {
		return orderTypeID;
	}

	public void setOrderSourceID(long orderSourceID) {
		this.orderSourceID = orderSourceID;
	}

	public long getOrderSourceID() {
		return orderSourceID;
	}

}
