package com.brivanex.oms.automation;

public interface NotificationContext extends AutomationContext{

	/**
	 * Values returned by getNotificationType. Beans built for system notifications report
	 * SYSTEM_NOTIFICATION; order beans report whatever type the caller passes in.
	 */
	public static final int SYSTEM_NOTIFICATION = 1;    
	public static final int ORDER_SPECIFIC = 2;       
	public static final int ORDER_THREAD_SPECIFIC = 3; 
	public static final int TASK_STATE = 4;
	public static final int TASK_STATUS = 5;
	public static final int EXCEPTION = 6;
	    
	/**
	 * Return notification name
	 * @return notification name
	 */
	public String getNotificationName();

	/**
	 * Return notification type
	 * @return notification type
	 */
	public int getNotificationType();

    /**
     * Return notification id
     * @return notification id
     */
    public long getNotificationId();

	/**
     * Return notification history id
     * @return notification history id
     */
    public long getNotificationHistoryId();
    
    /**
     * Gets the order ID
     * @return the internal order ID
     */
    public long getOrderId();
}
