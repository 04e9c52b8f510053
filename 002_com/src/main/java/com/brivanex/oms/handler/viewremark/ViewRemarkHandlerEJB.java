/*
 * Answers a remark request: it reads the order id, builds a ViewRemarkHelper with the caller's
 * user info and metadata, and returns that helper's remarks together with the order reference
 * number in a RemarkResponse. The helper is stored in a field by getRequestParameters, so that
 * method must run before processGetRemarks is called on it.
 */
package com.brivanex.oms.handler.viewremark;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.RemarkRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.RemarkResponse;
import com.brivanex.oms.response.Response;

import java.sql.SQLException;
import java.util.ArrayList;

public class ViewRemarkHandlerEJB extends AbstractHandlerEJB {
	private ViewRemarkHelper viewRemarkHelper;

	@Override
	public Response process(Request request) throws OMSException, SQLException,
			ProxyException {
		try {
			getRequestParameters(request);
			ArrayList remarkList = new ArrayList();
			String reference = viewRemarkHelper.processGetRemarks(remarkList,
					request.getMetaData());
			viewRemarkHelper.closeResources();
			RemarkResponse response = new RemarkResponse();
			response.setOrderReferenceNumber(reference);
			response.setRemarkList(remarkList);

			return response;
		} catch (BadParameterException bpe) {
			throw new ParameterException(bpe.getMessage());
		} finally {
			// The null check covers the case where getRequestParameters threw before any helper
			// was set.
			if (viewRemarkHelper != null) {
				viewRemarkHelper.closeResources();
			}
		}
	}

	private void getRequestParameters(Request request)
			throws BadParameterException {
		try {
			RemarkRequest remarkRequest = (RemarkRequest) request;
			long orderID = remarkRequest.getOrderID();
			viewRemarkHelper = new ViewRemarkHelper(getUserInfo(),
					getMetaData(), orderID);
		} catch (BadParameterException bpe) {
			throw bpe;
		}
	}

}
