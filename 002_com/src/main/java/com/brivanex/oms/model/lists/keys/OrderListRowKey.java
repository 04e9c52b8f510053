package com.brivanex.oms.model.lists.keys;

import java.io.Serializable;

/**
 * Composite key for a row in the order list view,
 * made of the order ID and the order history ID.
 */

public class OrderListRowKey implements RowKey, Serializable {
	private static final long serialVersionUID = -1885360517457236277L;

	// Class Attributes
	
    private static final int UNSET = -1;
	
	// Object Attributes	
	
	private final long orderID;
	private final long orderHistoryID;
	private int hashCode = UNSET;
	
	public OrderListRowKey(long orderID, long orderHistoryID) {
		this.orderID = orderID;
		this.orderHistoryID = orderHistoryID;
	}

	/**
	 * Both IDs must match, so keys with the two IDs swapped are not equal.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof OrderListRowKey) {
			OrderListRowKey key = (OrderListRowKey) o;
			if (key.getOrderID() == this.orderID) {
				if (key.getOrderHistoryID() == this.orderHistoryID) {
					return true;
				}
            }
		}
		return false;
	}

	
	/**
	 * Returns the order id.
	 */
	public long getOrderID() {
		return orderID;
	}

	/**
	 * Returns the order history id.
	 */
	public long getOrderHistoryID() {
		return orderHistoryID;
	}

	/**
	 * The hash is cached; the fields are final, so it cannot go stale.
	 */
	public int hashCode() {
		if (hashCode == UNSET) {

			long orderID = getOrderID();
			long orderHistoryID = getOrderHistoryID();

			// compute the hash and keep it
			hashCode = 11;

			// Each step computes 38*h + fold(id), so the field order matters. For (100, 200):
			// 38*11 + 100 = 518, then 38*518 + 200 = 19884. Swapping to (200, 100) gives 518 + 100
			// = 618 at the first step and a different hash.
			hashCode = hashCode + 37 * hashCode + (int) (orderID ^ (orderID >>> 32));
			hashCode = hashCode + 37 * hashCode + (int) (orderHistoryID ^ (orderHistoryID >>> 32));

		}
		return hashCode;
	}

	
	public static void main(String args[]){
		
		OrderListRowKey nrk = new OrderListRowKey(100, 200);
		OrderListRowKey nrk2 = new OrderListRowKey(100, 200);
		OrderListRowKey nrk3 = new OrderListRowKey(200, 100);
		
		System.out.println(nrk.hashCode());
		System.out.println(nrk2.hashCode());
		System.out.println(nrk3.hashCode());
		
		System.out.println(nrk.equals(nrk));
		System.out.println(nrk2.equals(nrk));
		System.out.println(nrk3.equals(nrk));
		
	}
}
