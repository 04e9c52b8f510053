/*
 * Carries the values for acknowledging a notification: order and notification IDs with their
 * history IDs, an author, a message and a deactivate flag. Each setter boxes its value into the
 * BaseRequest parameter map under a fixed key, and each getter reads it back through BaseRequest's
 * typed lookup, which throws BadParameterException if the key was never set or holds another type.
 */
package com.brivanex.oms.request;

public class AcknowledgeNotificationRequest extends BaseRequest {

    private static final long serialVersionUID = 1L;

    public AcknowledgeNotificationRequest(int clientType, String userID) {
        super(RequestNameKeys.ACKNOWLEDGE_NOTIFICATION_REQUEST, userID, clientType);
    }

    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }

    public long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }

    public void setOrderHistID(long id) {
        setParameter("ORDER_HIST_ID", new Long(id));
    }

    public long getOrderHistID() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }

    public void setNotificationID(long id) {
        setParameter("NOTIFICATION_ID", new Long(id));
    }

    public long getNotificationID() throws BadParameterException {
        return getParameterAsLong("NOTIFICATION_ID");
    }

    public void setNotificationHistID(long id) {
        setParameter("NOTIFICATION_HIST_ID", new Long(id));
    }

    public long getNotificationHistID() throws BadParameterException {
        return getParameterAsLong("NOTIFICATION_HIST_ID");
    }

    public void setAuthor(String author) {
        setParameter("AUTHOR", author);
    }

    public String getAuthor() throws BadParameterException {
        return getParameterAsString("AUTHOR");
    }

    public void setMessage(String message) {
        setParameter("MESSAGE", message);
    }

    public String getMessage() throws BadParameterException {
        return getParameterAsString("MESSAGE");
    }
    
    /**
     * Goes through the boolean overload, which stores Boolean.TRUE or Boolean.FALSE so that
     * isDeactivate can read it back as a Boolean.
     */
    public void setDeactivate(boolean deactivate) {
        setParameter("DEACTIVATE", deactivate);
    }
    
    /**
     * Throws BadParameterException when the flag was never set, rather than defaulting to false.
     */
    public boolean isDeactivate() throws BadParameterException {
    	return getParameterAsBoolean("DEACTIVATE");
    }
}
