/*
 * Holds the inputs and results of a call that picks the next order waiting at a task for a user,
 * and leaves the actual SQL to subclasses. The constructor sets the inputs through the public
 * setters. Setting the state list or the rejected-order list also rebuilds the matching custom
 * datum that subclasses can read. After execution, subclasses fill the result fields (order,
 * history, view, state, type and source IDs and the JMS event and thread arrays) through protected
 * setters, and the public getters read them back. getJMSEvents and getJMSThreads meet the
 * JMSEventsProxy contract by returning those same arrays.
 */
package com.brivanex.oms.handler.getnextorder;

import com.brivanex.oms.handler.getorder.OrderViewAndDataCompensationProxy;
import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.util.Date;

public abstract class AbstractGetNextOrderAtTaskProxy extends OrderViewAndDataCompensationProxy
		implements JMSEventsProxy
{
	/**
	 * SQL type names for the event and thread arrays, exposed to subclasses.
	 */
	protected static final String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
	protected static final String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";
	
	private boolean writeable;
	private String task;
	private String userName;
	private long[] statesAry;
	private long[]  rejectedOrderIDs;//orders rejected by the user
	private StatesCustomDatum statesDatum;
	private RejectedOrdersCustomDatum rejectedOrdersCustomDatum;
	
	// variables available after execution
	private String reference;
	private long orderID;
	private long orderHistID;
	private long viewID;
	private long stateID;
	private long orderTypeID;
	private long orderSourceID;
	private long cartridgeID;
	/**
	 * Both stay null until a subclass sets them from the call output.
	 */
	private Array events = null;
	private Array threads = null;
	private Date expectedOrderCompletionDate;
	
	public AbstractGetNextOrderAtTaskProxy(
			String task,
			String userName,
			boolean writable,
			long[] statesAry,
			long cartridgeID,
			long[] rejectedOrderIDs
			)
	{
		// Going through the setters instead of assigning fields means both custom datums already
		// exist once construction ends.
		setTask(task);
		setUserName(userName);
		setWriteable(writable);
		setStatesAry(statesAry);
		setCartridgeID(cartridgeID);
		setRejectedOrders(rejectedOrderIDs);
	}
	
	@Override
	protected boolean shouldLog(int sqlErrorCode)
	{
		// Error code 20012 is kept out of the log; the parent class decides for every other code.
		if(sqlErrorCode == 20012) 
		{
			return false;
		}
		return super.shouldLog(sqlErrorCode);
	}
	
	public void setTask(String taskMnemonic) 
	{
		task = taskMnemonic;
	}
	public String getTask() 
	{
		return task;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getUserName() 
	{
		return userName;
	}

	public void setWriteable(boolean writeable)
	{
		this.writeable = writeable;
	}
	public boolean isWriteable()
	{
		return writeable;
	}
	
	public void setStatesAry(long[] statesAry) 
	{
		this.statesAry = statesAry;
		// The datum is rebuilt on every call, so it always wraps the latest array. The field keeps
		// the caller's array reference, so getStatesAry returns that same array.
		setStatesDatum(new StatesCustomDatum(this.statesAry));
	}

	public void setRejectedOrders(long[] rejectedOrderIDs) 
	{
		this.rejectedOrderIDs = rejectedOrderIDs;
		// Same pairing as setStatesAry: the rejected-order datum always follows the latest array
		// given.
		setRejectedOrdersDatum(new RejectedOrdersCustomDatum(this.rejectedOrderIDs));
	}

	public long[] getStatesAry() 
	{
		return statesAry;
	}
	
	public void setCartridgeID(long cartridgeID) 
	{
		this.cartridgeID = cartridgeID;
	}
	public long getCartridgeID() 
	{
		return cartridgeID;
	}

	/**
	 * Interface accessor that returns exactly what getEvents returns; getJMSThreads does the same
	 * with getThreads.
	 */
	public Array getJMSEvents() 
	{
		return getEvents();
	}
	public Array getJMSThreads() 
	{
		return getThreads();
	}
	
	protected void setRejectedOrdersDatum(RejectedOrdersCustomDatum rejectedOrdersCustomDatum) 
	{
		this.rejectedOrdersCustomDatum = rejectedOrdersCustomDatum;
	}

	protected void setStatesDatum(StatesCustomDatum statesDatum) 
	{
		this.statesDatum = statesDatum;
	}
	
	protected StatesCustomDatum getStatesDatum() 
	{
		return statesDatum;
	}

	protected RejectedOrdersCustomDatum getRejectedOrdersDatum() 
	{
		return rejectedOrdersCustomDatum;
	}

	protected void setReference(String reference) 
	{
		this.reference = reference;
	}
	public String getReference() 
	{
		return reference;
	}

	protected void setOrderID(long orderID) 
	{
		this.orderID = orderID;
	}
	public long getOrderID() 
	{
		return orderID;
	}

	protected void setOrderHistID(long orderHistID) 
	{
		this.orderHistID = orderHistID;
	}
	public long getOrderHistID() 
	{
		return orderHistID;
	}

	protected void setViewID(long viewID) 
	{
		this.viewID = viewID;
	}
	public long getViewID() 
	{
		return viewID;
	}

	protected void setStateID(long stateID) 
	{
		this.stateID = stateID;
	}
	public long getStateID() 
	{
		return stateID;
	}

	protected void setOrderTypeID(long orderTypeID) 
	{
		this.orderTypeID = orderTypeID;
	}
	public long getOrderTypeID() 
	{
		return orderTypeID;
	}

	protected void setOrderSourceID(long orderSourceID) 
	{
		this.orderSourceID = orderSourceID;
	}
	public long getOrderSourceID() 
	{
		return orderSourceID;
	}

	protected void setEvents(Array events) 
	{
		this.events = events;
	}
	public Array getEvents() 
	{
		return events;
	}

	protected void setThreads(Array threads) 
	{
		this.threads = threads;
	}
	public Array getThreads() 
	{
		return threads;
	}

	/**
	 * Package-private, so only classes in this package can set it; it fills the field that
	 * getExpectedOrderCompletionDate returns.
	 */
	void setExpectedOrderDeliveryDate(Date expectedOrderCompletionDate)
	{
		this.expectedOrderCompletionDate = expectedOrderCompletionDate;
	}
	public Date getExpectedOrderCompletionDate() 
	{
		return expectedOrderCompletionDate;
	}


}
