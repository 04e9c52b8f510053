/*
 * Serializable tree node for the change history of an order data field. Each node holds a display
 * name, field path, IDs, node type and secret flag, a link to its parent, a mutable list of
 * children and a list of change records. Callers build the tree by adding to getChildren and
 * calling setParent themselves; nothing here keeps the two links in step.
 */
package com.brivanex.oms.response;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderDataHistoryNode implements Serializable
{
	private String displayName = null;
	private String fieldPath = null;
	/**
	 * The numeric fields all start at -1, the NO_ID value, so an unset ID, index, parent index or
	 * dictionary ID reads as -1.
	 */
	private long id = -1;
	private long index = -1;
	private long parentIndex = -1;

	public static final long NO_ID = -1L;
	private ArrayList changeHistory = null;
	private OrderDataHistoryNode parent = null;
	/**
	 * Final and created eagerly, so getChildren never returns null and callers add to this list
	 * directly.
	 */
	private final ArrayList children = new ArrayList();
	private long dictionaryID = -1L;

	private String nodeType;
	private boolean isSecret = false;

	public OrderDataHistoryNode()
	{
		this.changeHistory = new ArrayList();
	}

	public void setDisplayName(String name)
	{
		this.displayName = name;
	}

	public String getDisplayName()
	{
		return this.displayName;
	}

	public void setFieldPath(String fieldPath)
	{
		this.fieldPath = fieldPath;
	}

	public String getFieldPath()
	{
		return this.fieldPath;
	}

	public void setIndex(long index)
	{
		this.index = index;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getId()
	{
		return this.id;
	}

	public long getIndex()
	{
		return this.index;
	}

	public void setParentIndex(long parIndex)
	{
		this.parentIndex = parIndex;
	}

	public long getParentIndex()
	{
		return this.parentIndex;
	}

	public void setParent(OrderDataHistoryNode parent)
	{
		this.parent = parent;
	}

	public OrderDataHistoryNode getParent()
	{
		return this.parent;
	}

	public ArrayList getChildren()
	{
		return this.children;
	}

	public ArrayList getChangeHistory()
	{
		return this.changeHistory;
	}

	public void setNodeType(String type)
	{
		this.nodeType = type;
	}

	public String getNodeType()
	{
		return this.nodeType;
	}

	public void setDictionaryID(long id)
	{
		this.dictionaryID = id;
	}

	public long getDictionaryID()
	{
		return this.dictionaryID;
	}

	public void setIsSecret(boolean isSecret)
	{
		this.isSecret = isSecret;
	}

	public boolean isSecret()
	{
		return this.isSecret;
	}
}
