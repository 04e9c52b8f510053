/*
 * Abstract base for requests that carry a remark on an order. It holds order and history IDs as
 * Long parameters, plus an optional remark string and an optional attachment collection. Each
 * optional value has a has-method that reports whether it was set.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.order.Attachment;

import java.util.Collection;

public abstract class RemarkBaseRequest extends BaseRequest {

	public RemarkBaseRequest(String requestName, int clientType, String userID) {
		super(requestName, userID, clientType);
	}

	public void setOrderID(long orderID) {
		setParameter(ORDER_ID, new Long(orderID));
	}

	public long getOrderID() throws BadParameterException {
		return getParameterAsLong(ORDER_ID);
	}

	public void setOrderHistID(long orderHistID) {
		setParameter(ORDER_HIST_ID, new Long(orderHistID));
	}
	
	public long getOrderHistID() throws BadParameterException {
		return getParameterAsLong(ORDER_HIST_ID);
	}

	public void setRemark(String remark) {
		// REMARK and ATTACHMENTS are literal keys outside ParameterKeys, so the has- and
		// get-methods must repeat the same strings exactly.
		setParameter("REMARK", remark);
	}

	public String getRemark() throws BadParameterException {
		return getParameterAsString("REMARK");
	}

	public boolean hasRemark() {
		return hasParameter("REMARK");
	}

	@SuppressWarnings("unchecked")
	public void setAttachments(Collection<Attachment> attachments) {
		setParameter("ATTACHMENTS", attachments);
	}

	@SuppressWarnings("rawtypes")
	public Collection<Attachment> getAttachments() throws BadParameterException {
		return getParameterAsList("ATTACHMENTS");
	}

	public boolean hasAttachments() {
		return hasParameter("ATTACHMENTS");
	}

}
