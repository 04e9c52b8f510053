/*
 * Answers a reason request by reading an order's state-history rows and returning them as Reason
 * objects in a ReasonResponse. process first stores the order id from the request in the orderID
 * field, then processGetReasons runs a ViewReasonProxy for that id and turns every result row into
 * a Reason through createReason, so getRequestParameters must run before processGetReasons. A
 * BadParameterException from reading the request is rethrown as ParameterException with the same
 * message, while proxy and SQL errors pass through unchanged.
 */
package com.brivanex.oms.handler.viewreason;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.order.Reason;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.ReasonRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ReasonResponse;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ViewReasonHandlerEJB extends AbstractHandlerEJB {
	
	/**
	 * Column positions in the proxy's result set, matching the SELECT list order in
	 * ViewReasonProxy: start date, author, state id, reason text.
	 */
	public static final int DATE = 1;
	public static final int AUTHOR = 2;
	public static final int STATE_ID = 3;
	public static final int REASON = 4;
	
	private long orderID;
	
	@Override
	public Response process(Request request) throws OMSException, SQLException, ProxyException {
		try {
			getRequestParameters(request);
			
			ArrayList<Reason> reasonList = new ArrayList<Reason>();
			processGetReasons(reasonList);
			
			ReasonResponse response = new ReasonResponse();
			response.setReasonList(reasonList);
			
			return response;			
		} catch (BadParameterException bpe) {
			throw new ParameterException(bpe.getMessage());
		}

	}
	
	private void getRequestParameters(Request request) throws BadParameterException {
		ReasonRequest reasonRequest = (ReasonRequest) request;
		orderID = reasonRequest.getOrderID();
	}
	
	private void processGetReasons(List<Reason> reasonList) throws ProxyException, SQLException {
		ViewReasonProxy viewReasonProxy = new ViewReasonProxy(orderID);
		ResultSet reasonResultSet = null;
		
		try {
			reasonResultSet = viewReasonProxy.execute();
			
			while (reasonResultSet.next()) {
				reasonList.add(createReason(reasonResultSet));
			}
		} catch (ProxyException pe) {
			throw pe;
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			// The result set is closed before the proxy, and both are closed whether the loop ends
			// normally or with an exception.
			if (reasonResultSet != null) reasonResultSet.close();
			if (viewReasonProxy != null) viewReasonProxy.close();
		}
	}
	
	private Reason createReason(ResultSet reasonResultSet) throws SQLException {
		Reason reason = new Reason();

		Timestamp timeStamp = reasonResultSet.getTimestamp(DATE);
		if (reasonResultSet.wasNull()) timeStamp = null;
		reason.setTimeStamp(timeStamp);
		
		String author = reasonResultSet.getString(AUTHOR);
		if (reasonResultSet.wasNull()) author = null;
		reason.setAuthor(author);
		
		String text = reasonResultSet.getString(REASON);
		if (reasonResultSet.wasNull()) text = null;
		reason.setText(text);
		
		// The numeric state id is turned into the OrderState type name; if the column was SQL NULL
		// the stored state becomes null instead.
		String state = OrderState.Type.valueOf(reasonResultSet.getShort(STATE_ID)).toString();
		if (reasonResultSet.wasNull()) state = null;
		reason.setState(state);

		return reason;
	}
	
}
