/*
 * Adds to RemarkBaseResponse the ID of a new remark, stored boxed under NEW_REMARK_ID and read
 * back as a Long.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

public class AddRemarkResponse extends RemarkBaseResponse {

	public AddRemarkResponse() {
		super("ADD_REMARK_RESPONSE");		
	}
	
	
	public void setNewRemarkID(long remarkID)
	{
		setParameter("NEW_REMARK_ID",new Long(remarkID));
	}
	
	public Long getNewRemarkID() throws BadParameterException
	{
	    return getParameterAsLong("NEW_REMARK_ID");
	}

}
