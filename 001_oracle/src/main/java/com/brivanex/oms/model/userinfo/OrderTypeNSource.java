/*
 * Pairs an order type with an order source and holds the settings attached to that pair: the
 * creation task, the cartridge and order state policy IDs, priority bounds with an optional
 * calculation string, compiled order-key and version XPath expressions, order event codes, and a
 * whole-order view template built at construction. Identity rests only on the type and source, so
 * instances can serve as map keys, as Task does for its per-pair views and fallouts. Order keys
 * and events are added one at a time after construction and are read back as unmodifiable views,
 * or as an empty set when none were added.
 */
package com.brivanex.oms.model.userinfo;

import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.ViewTemplate;
import com.brivanex.oms.model.order.base.BaseViewTemplate;
import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;
import oracle.communications.ordermanagement.util.OrderPriority;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class OrderTypeNSource implements Serializable
{ 
	private static final long serialVersionUID = 1L;

	/**
	 * The deprecated constants are read from OrderPriority when the class loads; the instance
	 * bounds below default to the literals 0 and 9 instead.
	 */
	@Deprecated
	public static final short LOWEST_ORDER_PRIORITY = OrderPriority.LOWEST.value();
	@Deprecated
	public static final short HIGHEST_ORDER_PRIORITY = OrderPriority.HIGHEST.value();
	@Deprecated
	public static final short DEFAULT_ORDER_PRIORITY = OrderPriority.DEFAULT.value();	
	
	private OrderType orderType = null;
	private OrderSource orderSource = null;
	private Task creationTask = null;
	
	private final long cartridgeId;

	private short minPriority = 0;
	private short maxPriority = 9;
	private String priorityCalculation = null;
	
	private final long orderStatePolicyId;
	
	private Collection<XPath> orderKeys;
	private Collection<Integer> orderEvents;
	
	private boolean amendable = false;
	private XPath version = null;
	
	/**
	 * Cached hash where -1 means not yet computed, so a hash that really equals -1 is rebuilt on
	 * every call.
	 */
	private int hashCode = -1;

	ViewTemplate viewTemplate;

	public OrderTypeNSource(final OrderType type, 
	                        final OrderSource source, 
	                        final Task task, 
	                        final long cartridgeId, 
	                        final short minPriority, 
	                        final short maxPriority, 
	                        final String priorityCalculation, 
	                        final long orderStatePolicyId,
	                        final boolean amendable,
	                        final String _version) throws JaxenException
	{
        orderType = type;
        orderSource = source;
        creationTask = task;
        this.cartridgeId = cartridgeId;
        this.minPriority = minPriority;
        this.maxPriority = maxPriority;
        this.priorityCalculation = priorityCalculation;
        this.orderStatePolicyId = orderStatePolicyId;
        this.amendable = amendable;
        
        // A null version string leaves version null; otherwise the expression is compiled once
        // here, and a malformed one makes the constructor throw JaxenException.
        if(_version!=null)
        {
        	version = new NoNamespaceDOMXPath(_version);
        }
        
        // Each instance gets its own whole-order view template with ID 0 under the given cartridge
        // ID; source must be non-null because its cartridge is copied onto the template.
        viewTemplate = new BaseViewTemplate(0L, "View for the whole order template", null, null, null, cartridgeId, "whole_order_template_view");
        viewTemplate.setCartridge(source.getCartridge());
	}
	
	public OrderType getOrderType()
	{
		return orderType;
	}

	public OrderSource getOrderSource()
	{
		return orderSource;
	}

	public Task getCreationTask()
	{
		return creationTask;
	}
	
	@Override
	public int hashCode()
	{
		// Built from the type and source IDs only, so two instances with the same pair hash alike
		// whatever their other settings.
		if( hashCode == -1 )
		{
			hashCode = new HashCodeBuilder().append( getOrderType().getID() ).append( getOrderSource().getID() ).toHashCode();
		}
		return hashCode;
	}
	
	@Override
	public boolean equals( Object o )
	{
		if( o instanceof OrderTypeNSource )
		{
			OrderTypeNSource oTNS = (OrderTypeNSource) o;
			// Only type and source take part in equality; priorities, keys, events and the task
			// are ignored.
			if( oTNS.getOrderType().equals( this.getOrderType() ) && oTNS.getOrderSource().equals( this.getOrderSource() ) )
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		OrderType type = this.getOrderType();
		OrderSource source = this.getOrderSource();

		return "order type=" + type.getDescription() + " [" + type.getMnemonic() + " (id=" + type.getID() + ")" + "]/" + "order source=" + source.getDescription()
				+ " [" + source.getMnemonic() + " (id=" + source.getID() + ")" + "]";
	}

	public long getCartridgeId()
	{
		return cartridgeId;
	}
	
	public void setMinPriority(short minPriority)
	{
		this.minPriority = minPriority;
	}

	public short getMinPriority()
	{
		return minPriority;
	}

	public void setMaxPriority(short maxPriority)
	{
		this.maxPriority = maxPriority;
	}

	public short getMaxPriority()
	{
		return maxPriority;
	}

	public void setPriorityCalculation(String priorityCalculation)
	{
		this.priorityCalculation = priorityCalculation;
	}

	public String getPriorityCalculation()
	{
		return priorityCalculation;
	}
	
	/** put constraints on the priority based on the allowed maximum and minimum priorities */
	public short checkPriorityInRange(short priority)
	{
		// Clamps to the maximum first and then to the minimum: with bounds 0..9, 12 becomes 9 and
		// -3 becomes 0, and if the minimum were set above the maximum the minimum wins because it
		// is applied last.
		short constrained = priority;
		constrained = (short) Math.min(constrained, getMaxPriority());
		constrained = (short) Math.max(constrained, getMinPriority());
		return constrained;
	}

	public long getOrderStatePolicyId()
	{
		return orderStatePolicyId;
	}
	
	public void addOrderKey(String key) throws JaxenException
	{
		// The list is created on first use and keeps duplicates in insertion order; each key is
		// compiled as it is added.
		if(orderKeys == null)
		{
			orderKeys = new ArrayList<XPath>();
		}
		XPath xpath = new NoNamespaceDOMXPath(key);
		orderKeys.add(xpath);
	}
	
	public Collection<XPath> getOrderKeys()
	{
		Collection<XPath> col;
		if (orderKeys!=null)
		{
			col = Collections.unmodifiableCollection(orderKeys);
		}
		else
		{
			// Callers get an empty read-only set instead of null when no keys were added.
			col = Collections.emptySet();
		}
		return col;
	}
	
	public boolean hasOrderKeys()
	{
		return getOrderKeys().size() > 0;
	}
	
	public void addOrderEvent(Integer eventType)
	{
		if(orderEvents == null)
		{
			// A HashSet stores a repeated event code once and keeps no order.
			orderEvents = new HashSet<Integer>();
		}
		orderEvents.add(eventType);
	}
	
	public Collection<Integer> getOrderEvents()
	{
		Collection<Integer> col;
		if (orderEvents != null)
		{
			col = Collections.unmodifiableCollection(orderEvents);
		}
		else
		{
			col = Collections.emptySet();
		}
		return col;
	}
	
	public boolean isAmendable()
	{
		return amendable;
	}
	
	public ViewTemplate getViewTemplate()
	{
		return viewTemplate;
	}
	
	public XPath getVersion()
	{
		return version;
	}
}
