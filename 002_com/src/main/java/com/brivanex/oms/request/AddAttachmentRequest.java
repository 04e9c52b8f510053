/*
 * Collects the order, history and remark IDs, a user and an Attachment for adding an attachment,
 * all kept in the BaseRequest parameter map under fixed keys.
 */
package com.brivanex.oms.request;

import com.brivanex.oms.model.order.Attachment;

public class AddAttachmentRequest extends BaseRequest {

    public AddAttachmentRequest(int clientType, String userID) {
        super(RequestNameKeys.ADD_ATTACHMENT_REQUEST, userID, clientType);
    }

    public void setOrderID(long orderID) {
        setParameter("ORDER_ID", new Long(orderID));
    }

    public long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }

    public void setOrderHistID(long orderHistID) {
        setParameter("ORDER_HIST_ID", new Long(orderHistID));
    }

    public long getOrderHistID() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }

    public void setRemarkID(long remarkID) {
        setParameter("REMARK_ID", new Long(remarkID));
    }

    public long getRemarkID() throws BadParameterException {
        return getParameterAsLong("REMARK_ID");
    }

    /**
     * Writes the same USER_ID key that the constructor fills, so it replaces the user ID that
     * getUserID returns.
     */
    public void setUser(String user) {
        setParameter("USER_ID", user);
    }

    public String getUser() throws BadParameterException {
        return getParameterAsString("USER_ID");
    }

    public void setAttachment(Attachment attachment) {
        setParameter("ATTACHMENT", attachment);
    }

    /**
     * Returns the stored object cast to Attachment; a missing value throws BadParameterException,
     * and a value of another type throws ClassCastException.
     */
    public Attachment getAttachment() throws BadParameterException {
        return (Attachment) getParameter("ATTACHMENT");
    }

}
