/*
 * Returns an Attachment stored under ATTACHMENT; the getter casts it back unchecked, so an absent
 * key throws BadParameterException and a wrong type a ClassCastException.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.Attachment;
import com.brivanex.oms.request.BadParameterException;

public class AddAttachmentResponse extends BaseResponse {

	public AddAttachmentResponse() {
		super("ADD_REMARK_RESPONSE");
	}
	
	public void setAttachment( Attachment attachment ) 
	{
		setParameter( "ATTACHMENT", attachment );
	}

	public Attachment getAttachment() throws BadParameterException 
	{
		return (Attachment)getParameter( "ATTACHMENT" );
	}



}
