/*
 * Reads the TASK_ID and TASK_TYPE rows registered for one notification id in om_task_notification.
 * The id is concatenated into the query text, so setNotificationId must run before formSQL; the
 * two position constants give the 1-based result column indexes.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.QueryProxy;

public class EventRegistryProxy extends QueryProxy {
	
	public static final int TASK_ID_POS = 1;
	public static final int TASK_TYPE_POS = 2;
	
	private long notificationId = 0;

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}
	
	public String formSQL()
		throws Exception {
		return "select TASK_ID, TASK_TYPE from om_task_notification where " +
				    "notification_id =" + notificationId;
	}

}
