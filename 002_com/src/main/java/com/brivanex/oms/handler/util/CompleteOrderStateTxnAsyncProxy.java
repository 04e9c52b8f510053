/*
 * Completes an order's state transaction and checks its jeopardy timers in one anonymous PL/SQL
 * block with seven placeholders. prepareStatement binds the order id twice and registers the
 * outputs. retrieveOutputValues stores the two state ids, the timer array and the checked state,
 * so the getters only hold results once the statement has run.
 */
package com.brivanex.oms.handler.util;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;

public class CompleteOrderStateTxnAsyncProxy extends
		AbstractOrderJeopardyCheckProxy {

	/**
	 * Placeholders one to three belong to the state procedure, four receives the jeopardy
	 * function's result, and five to seven are that function's arguments.
	 */
	private static final String SQL = "begin OM_HANDLER_PKG"
			+ ".complete_order_state_txn_async(?, ?, ?);" + " ? := "
			+ "om_order_jeopardy_pkg" + ".check_order_jeopardy_timer("
			+ "?,?,?); end;";

	long orderId;
	private short orderStateId;
	private short targetOrderStateId;

	/**
	 * Constant order must match placeholder order because bindPosition is ordinal plus one; for
	 * example ORDER_JEOPARDY_TIMERS has ordinal 3 and binds to placeholder 4, the function result.
	 */
	private enum Params {
		ORDERS_SEQ_ID, ORDER_STATE_ID, TARGET_ORDER_STATE_ID, ORDER_JEOPARDY_TIMERS, ORDER_JEOPARDY_TIMER_ORDER_ID, ORDER_JEOPARDY_TIMER_TO_STATE, ORDER_JEOPARDY_TIMER_CHECKS;

		int bindPosition() {
			return ordinal() + 1;
		}
	}

	@Override
	protected void prepareStatement(CallableStatement statement)
			throws SQLException {
		statement.setLong(Params.ORDERS_SEQ_ID.bindPosition(), getOrderId());
		statement.registerOutParameter(Params.ORDER_STATE_ID.bindPosition(),
				Types.INTEGER);
		statement.registerOutParameter(
				Params.TARGET_ORDER_STATE_ID.bindPosition(), Types.INTEGER);
		statement.registerOutParameter(
				Params.ORDER_JEOPARDY_TIMERS.bindPosition(), Types.ARRAY,
				"OM_T_ORDER_JEOPARDY_TIMERS");
		statement.setLong(Params.ORDER_JEOPARDY_TIMER_ORDER_ID.bindPosition(),
				getOrderId());
		// Binding -1 and then registering the same position as an output makes placeholder six an
		// in/out parameter, which retrieveOutputValues reads back as a long.
		statement.setLong(Params.ORDER_JEOPARDY_TIMER_TO_STATE.bindPosition(),
				-1);
		statement.registerOutParameter(
				Params.ORDER_JEOPARDY_TIMER_TO_STATE.bindPosition(),
				Types.INTEGER);
		// Placeholder seven always receives an object; when no checks have been set, the dummy
		// data from the base class fills it.
		if (getOrderJeopardyTimerChecksSQLData() == null) {
			statement.setObject(
					Params.ORDER_JEOPARDY_TIMER_CHECKS.bindPosition(),
					getDummyOrderJeopardyTimerChecksSQLData());
		} else {
			statement.setObject(
					Params.ORDER_JEOPARDY_TIMER_CHECKS.bindPosition(),
					getOrderJeopardyTimerChecksSQLData());
		}
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement)
			throws SQLException {
		
		setOrderJeopardyTimersSQLData(statement.getArray(Params.ORDER_JEOPARDY_TIMERS.bindPosition()));
		// Both states are registered as INTEGER but read with getShort, so they must fit the short
		// range.
		orderStateId = statement.getShort(Params.ORDER_STATE_ID.bindPosition());
		targetOrderStateId = statement.getShort(Params.TARGET_ORDER_STATE_ID
				.bindPosition());
		setOrderStateCheckedByJeopardyTimer(statement.getLong(Params.ORDER_JEOPARDY_TIMER_TO_STATE.bindPosition()));
		return null;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public short getOrderStateId() {
		return orderStateId;
	}

	public short getTargetOrderStateId() {
		return targetOrderStateId;
	}

	protected long getOrderId() {
		return orderId;
	}
}
