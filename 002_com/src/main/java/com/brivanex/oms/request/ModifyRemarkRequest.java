/*
 * A request that edits an existing remark on an order, found by order, order history and remark
 * IDs, carrying the new message plus lists of attachments to add and to delete.
 */
package com.brivanex.oms.request;

import java.util.Collections;
import java.util.List;

public class ModifyRemarkRequest extends RemarkBaseRequest {
	
	
	public ModifyRemarkRequest(int clientType, String userID) {
		super(RequestNameKeys.MODIFY_REMARK_REQUEST, clientType, userID);
		
	}
	
	/**
	 * Chains to the short constructor first so the request name is set, then sets each field; both
	 * attachment lists start as the shared immutable empty list, so callers must replace them
	 * rather than add to them.
	 */
	public ModifyRemarkRequest(int clientType, String userID, long orderID, long orderHistID, long remarkID, String message) {
		this(clientType, userID);
		setOrderID(orderID);
		setOrderHistID(orderHistID);
		setRemarkID(remarkID);
		setRemark(message);
		setAttachments(Collections.EMPTY_LIST);
		setDeleteAttachments(Collections.EMPTY_LIST);
	}
	
	public void setRemarkID(long remarkID ) {
		setParameter("REMARK_ID", new Long(remarkID));
	}
	
	public long getRemarkID() throws BadParameterException {
		return getParameterAsLong("REMARK_ID");
	} 
	
	public boolean hasDeleteAttachments() {
		return hasParameter("DELETE_ATTACHMENTS");	
	}
	public void setDeleteAttachments(List deleteAttachments) {
		setParameter("DELETE_ATTACHMENTS", deleteAttachments);
	}
	
	public List getDeleteAttachments() throws BadParameterException {
		return getParameterAsList("DELETE_ATTACHMENTS");
	}
	
}
