/*
 * Pairs a notification ID with a workgroup ID and a cartridge ID; only the notification ID can
 * change after construction.
 */
package com.brivanex.oms.model.notification;

/**
 * Entity notification binding at workgroup level.
 */
public class WorkgroupNotify {
	public WorkgroupNotify() {}

	public WorkgroupNotify(long notificationId, long workgroupId, long cartridgeId) {
		this.notificationId = notificationId;
		this.workgroupId = workgroupId;
		this.cartridgeId = cartridgeId;
	}

	/**
	 * All three IDs default to zero, so the no-argument constructor leaves the workgroup and
	 * cartridge IDs at zero for the object's lifetime.
	 */
	private long notificationId = 0;
	private long workgroupId = 0;
	private long cartridgeId = 0;

	public long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public long getWorkGroupId() {
		return workgroupId;
	}

	public long getCartridgeId() {
		return cartridgeId;
	}
	
	public String toString() {
		return " notificationID: " + this.getNotificationId() + " wrkGrpID: " + this.getWorkGroupId() + " cartridgeID: " + this.getCartridgeId();
	}
}
