/*
 * Holds the shared state of stored-procedure proxies that read order history: the order and
 * history ids given at construction, plus view, source and type ids and a data cursor that
 * subclasses fill from output parameters. getFalloutIndexesList returns an empty list unless a
 * subclass overrides it.
 */
package com.brivanex.oms.handler.orderdatahistory;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

public abstract class AbstractOrderHOPProxy extends CallableProxy {

	private long orderId;
	private long histId;
	private long viewId;
	private long orderSourceId;
	private long orderTypeId;
	
	/**
	 * Null until a subclass sets it after execution.
	 */
	private ResultSet dataResultSet = null;

	/**
	 * The _dummy constant takes ordinal 0, so each real parameter's ordinal equals its 1-based
	 * JDBC index; for example, ORDER_ID is 1.
	 */
	protected enum Params {
		_dummy,  
		ORDER_ID,
		HIST_ID,
		SOURCE_ID,
		ORDER_TYPE_ID,
		VIEW_ID,
		DATA_CURSOR;
	}
	
	public AbstractOrderHOPProxy(long orderId, long histId) {
		super();
		setOrderId(orderId);
		setHistId(histId);
	}

	private void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public long getOrderId() {
		return orderId;
	}

	protected void setHistId(long histId) {
		this.histId = histId;
	}

	public long getHistId() {
		return histId;
	}

	protected void setViewId(long orderviewId) {
		this.viewId = orderviewId;
	}

	public long getViewId() {
		return viewId;
	}

	protected void setOrderSourceId(long orderSourceId) {
		this.orderSourceId = orderSourceId;
	}

	public long getOrderSourceId() {
		return orderSourceId;
	}

	protected void setOrderTypeId(long orderTypeId) {
		this.orderTypeId = orderTypeId;
	}

	public long getOrderTypeId() {
		return orderTypeId;
	}
	
	protected void setDataResultSet(ResultSet dataResultSet) {
		this.dataResultSet = dataResultSet;
	}

	public ResultSet getDataResultSet() {
		return dataResultSet;
	}

	public List<Long> getFalloutIndexesList() {
		return Collections.emptyList();
	}

}
