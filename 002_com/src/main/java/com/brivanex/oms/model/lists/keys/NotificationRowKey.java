/*
 * Identifies a notification row by its numeric ID alone, so two keys with the same ID are equal
 * and share a hash code, making them interchangeable as map or set keys.
 */
package com.brivanex.oms.model.lists.keys;

import java.io.Serializable;

/**
 * Row key for a notification.
 */

public class NotificationRowKey implements RowKey, Serializable {
	private static final long serialVersionUID = 1896255626219651571L;
	

	// Class Attributes
	
    private static final int UNSET = -1;
	
	// Object Attributes	
	
	private final long ID;
	/**
	 * Caches the hash; UNSET (-1) means not yet computed, so a hash that happens to equal -1 is
	 * recomputed on each call, with the same result.
	 */
	private int hashCode = UNSET;
	
	public NotificationRowKey(long notificationID) {
		this.ID = notificationID;
		
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof NotificationRowKey) {
			NotificationRowKey key = (NotificationRowKey) o;
			if (key.getNotificationID() == this.ID) {
                return true;
            }
		}
		return false;
	}

	
	/**
	 * Returns the notification id.
	 */
	public long getNotificationID() {
		return ID;
	}

	
	public int hashCode() {
		if (hashCode == UNSET) {

			long notificationID = getNotificationID();

			// compute the hash and keep it
			hashCode = 12;

			// Folds the 64-bit ID into an int by XORing its halves; for ID 100 this gives 37 * 12
			// + 100 = 544, and for ID 123 it gives 567.
			hashCode = 37 * hashCode + (int) (notificationID ^ (notificationID >>> 32));

		}
		return hashCode;
	}

	
	/**
	 * Prints 544, 567, 544, then true, false, true: equal IDs give equal hashes and equal keys.
	 */
	public static void main(String args[]){
		
		NotificationRowKey nrk = new NotificationRowKey(100);
		NotificationRowKey nrk2 = new NotificationRowKey(123);
		NotificationRowKey nrk3 = new NotificationRowKey(100);
		
		System.out.println(nrk.hashCode());
		System.out.println(nrk2.hashCode());
		System.out.println(nrk3.hashCode());
		
		System.out.println(nrk.equals(nrk));
		System.out.println(nrk2.equals(nrk));
		System.out.println(nrk3.equals(nrk));
		
	}
}
