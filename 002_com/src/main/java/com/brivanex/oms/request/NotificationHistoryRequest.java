/*
 * A read-only request for the notification history of an order, keyed by order ID and notification
 * ID, with a flag choosing notification-based acknowledgements.
 */
package com.brivanex.oms.request;

public class NotificationHistoryRequest extends BaseRequest {
	
	public NotificationHistoryRequest (int clientType, String userID) {
		super (RequestNameKeys.NOTIFICATION_HISTORY_REQUEST, userID, clientType);
	}
	
	public void setOrderID(long id) {
		setParameter("ORDER_ID", new Long(id));
	}
	
	public long getOrderID() throws BadParameterException {
		return getParameterAsLong("ORDER_ID");
	}
	
	/**
	 * The primitive is autoboxed to Long and stored under NOTIFICATION_ID, the key
	 * getNotificationID reads.
	 */
	public void setNotificationID (long notificationID) {
		setParameter("NOTIFICATION_ID", notificationID);
	}
	
	public long getNotificationID () throws BadParameterException {
		return getParameterAsLong("NOTIFICATION_ID");
	}
	
	/**
	 * Autoboxed to Boolean; isNotificationBasedAcknowledgemets reads this same key back.
	 */
	public void setNotificationBasedAcknowledgemets (boolean yesNo) {
		setParameter("IS_NOTIFICATION_BASED_ACKNOWLEDGEMENTS", yesNo);
	}
	
	public boolean isNotificationBasedAcknowledgemets () throws BadParameterException {
		return getParameterAsBoolean("IS_NOTIFICATION_BASED_ACKNOWLEDGEMENTS"); 
	}
	
	public boolean isReadOnly() {
		return true;
	}
	
}
