/*
 * Request to delete an attachment. It carries the Attachment itself plus a user and the order,
 * order history and remark IDs, each stored as a named parameter and read back by a matching
 * getter.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.order.Attachment;

public class DeleteAttachmentRequest extends BaseRequest{
  
    public DeleteAttachmentRequest( int clientType, String userId) {
        super(RequestNameKeys.DELETE_ATTACHMENT_REQUEST, userId, clientType);
    }
              
	/**
	 * The user is stored under USER_ID as a separate parameter from the userId passed to the
	 * constructor.
	 */
	public void setUser(String user) {
		setParameter("USER_ID", user);
    }	
    
	public String getUser() throws BadParameterException {
		return (getParameterAsString("USER_ID"));
    }	        
       
    public void setAttachment(Attachment attach) {
        setParameter("ATTACHMENT", attach);
    }
    
    /**
     * IDs are boxed with Long.valueOf and unboxed again by getParameterAsLong in the getters
     * below.
     */
    public void setOrderID(long orderID) {
        setParameter("ORDER_ID", Long.valueOf(orderID));
    }
    
    public void setOrderHistID(long histID) {
        setParameter("ORDER_HIST_ID", Long.valueOf(histID));
    }
    
    public void setRemarkID(long remarkID) {
        setParameter("REMARK_ID", Long.valueOf(remarkID));
    }
    
    public Attachment getAttachment() throws BadParameterException {
        // The getter casts to Attachment, so the ATTACHMENT parameter must hold one.
        return ((Attachment)getParameter("ATTACHMENT"));
    }
    
    
    public long getOrderID() throws BadParameterException {
        return (getParameterAsLong("ORDER_ID"));
    }  
    
    public long getOrderHistID() throws BadParameterException {
        return (getParameterAsLong("ORDER_HIST_ID"));
    }  
    
    public long getRemarkID() throws BadParameterException {
        return (getParameterAsLong("REMARK_ID"));
    }  

}
