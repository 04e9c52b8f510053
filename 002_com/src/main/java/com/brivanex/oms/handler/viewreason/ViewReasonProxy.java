/*
 * Supplies the query for an order's state-change history: date, author, state id and reason text
 * of that order's rows whose state is one of eleven listed types. Rows come back only if the same
 * order also has at least one history row in the cancelling, cancelled, suspended, aborted or
 * waiting state, and they are sorted newest start date first. The statement text is built once
 * when the class loads; formSQL returns it and prepareStatement binds the order id.
 */
package com.brivanex.oms.handler.viewreason;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ViewReasonProxy extends PreparedProxy {
	private long orderID;
	
	private static final StringBuilder SQL = new StringBuilder()
		.append("SELECT ohos.ORD_TXN_START_DATE, ohos.ORD_TXN_AUTHOR, ohos.STATE_ID, ohos.ORD_TXN_REASON " +
		"FROM OM_HIST$ORDER_STATE ohos ")
		.append("where ohos.ORDER_SEQ_ID = ? AND ohos.STATE_ID in ")
		.append("(").append(OrderState.Type.NO_STATE.value())
		.append(",").append(OrderState.Type.NOT_STARTED.value())
		.append(",").append(OrderState.Type.SUSPENDED.value())
		.append(",").append(OrderState.Type.CANCELLED.value())
		.append(",").append(OrderState.Type.IN_PROGRESS.value())
		.append(",").append(OrderState.Type.AMENDING.value())
		.append(",").append(OrderState.Type.CANCELLING.value())
		.append(",").append(OrderState.Type.COMPLETED.value())
		.append(",").append(OrderState.Type.FAILED.value())
		.append(",").append(OrderState.Type.ABORTED.value())
		.append(",").append(OrderState.Type.WAITING.value()).append(")")
		.append(" AND EXISTS (SELECT 1 FROM OM_HIST$ORDER_STATE ohos1 where " + 
				"ohos1.ORDER_SEQ_ID = ohos.ORDER_SEQ_ID AND ohos1.STATE_ID in ")
		.append("(").append(OrderState.Type.CANCELLING.value())
		.append(",").append(OrderState.Type.CANCELLED.value())
		.append(",").append(OrderState.Type.SUSPENDED.value())
		.append(",").append(OrderState.Type.ABORTED.value())
		.append(",").append(OrderState.Type.WAITING.value()).append(")")
		.append(") ORDER BY ohos.ORD_TXN_START_DATE DESC");

	public ViewReasonProxy(long orderID) {
		super();
		this.orderID = orderID;
	}

	@Override
	public void prepareStatement(PreparedStatement statement)
			throws SQLException {
		// Index 1 is the only placeholder, the outer ohos.ORDER_SEQ_ID condition.
		statement.setLong(1, orderID);		
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL.toString();
	}

}
