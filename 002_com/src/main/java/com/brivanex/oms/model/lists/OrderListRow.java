package com.brivanex.oms.model.lists;

import com.brivanex.oms.model.lists.keys.OrderListRowKey;
import com.brivanex.oms.model.lists.keys.RowKey;

import oracle.communications.ordermanagement.model.datadictionary.UserState;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

/**
 * Immutable order list row keyed by order ID and order history ID.
 */
public class OrderListRow extends Row
{
	private static final long serialVersionUID = -683704615363927789L;

   private final long cartridgeId;

	private final long orderID;

	private final long histID;

	private final long coordSetID;

	private final long orderTypeId;

	private final long orderSourceId;

	private final int remarksCount;

	private final UserState userState;

   private final TaskExecutionMode.Type taskExecutionMode;

	/**
	 * Constructs new instance of the <code>OrderListRow</code>
    *
    * @param cartridgeId
	 * @param orderId
	 * @param histId
    * @param taskExecutionMode
	 * @param coordSetId
	 * @param orderTypeId
	 * @param orderSourceId
	 * @param remCount
	 * @param state
	 */
	public OrderListRow(long cartridgeId,
                       long orderId,
                       long histId,
                       TaskExecutionMode.Type taskExecutionMode,
                       long coordSetId,
                       long orderTypeId,
                       long orderSourceId,
                       int remCount,
                       UserState state)
	{
		super();
      this.cartridgeId = cartridgeId;
		this.orderID = orderId;
		this.histID = histId;
		this.taskExecutionMode = taskExecutionMode;
		this.coordSetID = coordSetId;
		this.orderTypeId = orderTypeId;
		this.orderSourceId = orderSourceId;
		this.remarksCount = remCount;
		this.userState = state;
	}

	/**
	 * Returns order ID of this row
	 */
	@Override
	public long getOrderID()
	{
		return orderID;
	}

	/**
	 * Returns order history ID of this row
	 */
	@Override
	public long getOrderHistoryID()
	{
		return histID;
	}

	public long getOrderTypeID()
	{
		return orderTypeId;
	}

	public long getOrderSourceID()
	{
		return orderSourceId;
	}

	/**
	 * Returns number of remarks to the order represented by this row.
	 */
	@Override
   public int getRemarksCount()
	{
		return remarksCount;
	}

	@Override
	public UserState getUserState()
   {
		return userState;
	}

	/**
	 * Returns composite key which is obtained from the values of
	 * 1) order ID
	 * 2) order history ID
	 * @return key
	 */
	@Override
	public RowKey getKey()
	{
		// Rows with the same order but different history IDs get different keys.
		return new OrderListRowKey(this.getOrderID(), this.getOrderHistoryID());
	}

	public long getCoordSetID()
	{
		return this.coordSetID;
	}

	public TaskExecutionMode.Type getTaskExecutionMode()
	{
		return this.taskExecutionMode;
	}

	public long getCartridgeId() {
		return cartridgeId;
	}
}
