package com.brivanex.oms.response;

import com.brivanex.oms.model.datadictionary.DataValue;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One change of an order data node: what was done (the DML action), when, by which user and task,
 * and the value it left, each also in display form.
 */
public class OrderDataHistoryChange implements Serializable
{
	private static final long serialVersionUID = 6410258313826404711L;

	/**
	 * taskId and componentNodeIndex are 0 until set; every other field starts as null or false.
	 */
	private long taskId;
	private long componentNodeIndex;
	private String action = null;
	private boolean rolledback = false;
	private String user = null;
	private boolean isSecret = false;
	private Timestamp changeTime = null;
	/**
	 * The display forms are set apart from the raw values; nothing here keeps changeTime and
	 * displayChangeTime, or value and displayValue, in step.
	 */
	private String displayChangeTime = null;
	private DataValue value = null;
	private String displayValue = null;

	public void setTaskId(long taskId)
	{
		this.taskId = taskId;
	}

	public long getTaskId()
	{
		return this.taskId;
	}

	public void setComponentNodeIndex(long componentNodeIndex)
	{
		this.componentNodeIndex = componentNodeIndex;
	}

	public long getComponentNodeIndex()
	{
		return this.componentNodeIndex;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getAction()
	{
		return this.action;
	}

	public void setRolledback(boolean rolledback)
	{
		this.rolledback = rolledback;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getUser()
	{
		return this.user;
	}

	public void setIsSecret(boolean isSecret)
	{
		this.isSecret = isSecret;
	}

	public void setChangeTime(Timestamp changeTime)
	{
		// The Timestamp is kept as given, not copied.
		this.changeTime = changeTime;
	}

	public Timestamp getChangeTime()
	{
		return this.changeTime;
	}

	public void setDisplayChangeTime(String displayChangeTime)
	{
		this.displayChangeTime = displayChangeTime;
	}

	/**
	 * @param value the value after the change, or null for a deletion or an unknown type
	 */
	public void setValue(DataValue value)
	{
		this.value = value;
	}

	public DataValue getValue()
	{
		return this.value;
	}

	public void setDisplayValue(String displayValue)
	{
		this.displayValue = displayValue;
	}
}
