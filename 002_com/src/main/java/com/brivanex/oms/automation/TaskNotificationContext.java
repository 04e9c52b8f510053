package com.brivanex.oms.automation;

/**
 * <code>TaskNotificationContext</code> controlling task instance, triggered
 * by a notification. The context offers methods to read the notification
 * details and to acknowledge the notification. <br/>
 * Combines the order notification context and the task context.<br/>
 * 
 * @see OrderNotificationContext
 * @see TaskContext
 * 
 */
public interface TaskNotificationContext extends OrderNotificationContext, TaskContext {
}
