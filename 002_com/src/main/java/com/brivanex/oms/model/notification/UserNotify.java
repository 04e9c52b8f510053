/*
 * Pairs a notification ID with a user name and a cartridge ID, as a plain value object whose
 * toString lists all three.
 */
package com.brivanex.oms.model.notification;

/**
 * Notification binding at user level.
 */
public class UserNotify {
	public UserNotify() {}

	public UserNotify(long notificationId, String userName, long cartridgeId) {
		this.notificationId = notificationId;
		this.userName = userName;
		this.cartridgeId = cartridgeId;
	}

	/**
	 * Zero until set. The cartridge ID can only be given through the three-argument constructor,
	 * since it has no setter.
	 */
	private long notificationId = 0;
	private String userName;
	private long cartridgeId;

	public long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getCartridgeId() {
		return cartridgeId;
	}
	
	public String toString() {
		return " notificationID: " + this.getNotificationId() + " userName: " + this.getUserName() + " cartridgeID: " + this.getCartridgeId();
	}
}
