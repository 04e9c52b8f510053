/*
 * Table row describing one notification raised against an order. It carries the order and history
 * ids, remarks count, notification id, reference, order type and source, priority and view id,
 * each changeable through a setter. It meets the Row contract by returning these ids, a key built
 * from the notification id alone, and no user state.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.model.lists.keys.NotificationRowKey;
import com.brivanex.oms.model.lists.keys.RowKey;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;

import oracle.communications.ordermanagement.model.datadictionary.UserState;

public class NotificationRow extends Row
{
	private static final long serialVersionUID = -3991073266997348808L;

	private long orderID;

	private long histID;

	private int remarksCount;

	/**
	 * This is the only input to getKey, so setNotificationID also changes the key reported for
	 * this row.
	 */
	private int notificationID;

	private String reference;

	private OrderType orderType;

	private OrderSource orderSource;

	private short priority;

	/**
	 * The view this notification is associated with; it is stored as given and not checked.
	 */
	private long viewId;

	/**
	 * Constructs new instance of the <code>NotificationRow</code>
	 * @param orderId
	 * @param histId
	 * @param remCount
	 * @param notifId
	 * @param ref
	 * @param priority
	 * @param orderType
	 * @param orderSource
	 * @param viewId the view with which this notification is associated
	 */
	public NotificationRow(long orderId,
                          long histId,
                          int remCount,
                          int notifId,
                          String ref,
                          short priority,
                          OrderType orderType,
                          OrderSource orderSource,
                          long viewId)
	{
		super();
		this.orderID = orderId;
		this.histID = histId;
		this.remarksCount = remCount;
		this.notificationID = notifId;
		this.reference = ref;
		this.orderType = orderType;
		this.orderSource = orderSource;
      this.setPriority(priority);
      this.setViewId(viewId);
	}

	public int getNotificationID()
	{
		return notificationID;
	}

	public void setNotificationID(int notifId)
	{
		this.notificationID = notifId;
	}

	/**
	 * OMSTable.removeRow compares this value, converted to decimal text, when it removes rows by
	 * order id.
	 */
	@Override
   public long getOrderID()
	{
		return orderID;
	}

	public void setOrderID(long orderId)
	{
		this.orderID = orderId;
	}

	@Override
   public long getOrderHistoryID()
	{
		return histID;
	}

	public void setOrderHistoryID(long histId)
	{
		this.histID = histId;
	}

	@Override
   public int getRemarksCount()
	{
		return remarksCount;
	}

	public void setRemarksCount(int remCount)
	{
		this.remarksCount = remCount;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String ref)
	{
		this.reference = ref;
	}

	public OrderType getOrderType()
	{
		return orderType;
	}

	public void setOrderType(OrderType orderType)
	{
		this.orderType = orderType;
	}

	public OrderSource getOrderSource()
	{
		return orderSource;
	}

	public void setOrderSource(OrderSource orderSource)
	{
		this.orderSource = orderSource;
	}

	/**
	 * Returns <code>null</code>. UserState is not applicable to notification rows.
	 */
	@Override
	public UserState getUserState()
   {
		return null;
	}

	/**
	 * Returns the key which is obtained from the notification ID.
	 * @return key
	 */
	@Override
	public RowKey getKey()
	{
		// A new key is built on every call from the current notification id only, so rows that
		// share a notification id but differ in order or history id get keys built from the same
		// input.
		return new NotificationRowKey(getNotificationID());
	}

   public void setPriority(short priority)
   {
      this.priority = priority;
   }

   public short getPriority()
   {
      return priority;
   }

   public long getViewId()
   {
      return viewId;
   }

   public void setViewId(long viewId)
   {
      this.viewId = viewId;
   }
}
