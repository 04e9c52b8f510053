/*
 * Notification definition that copies every attribute of an existing NotificationDefinition and
 * adds an order source id, an order type id and a set of order template nodes it listens to. The
 * node set belongs to the instance: a caller's set is copied in, additions go through addNode, and
 * readers get only a read-only view.
 */
package oracle.communications.ordermanagement.model.notification;

import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.notification.NotificationDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DataChangeNotificationDef extends NotificationDefinition {

	/**
	 * Final and initialised here, so it is never null even when the constructor receives no nodes;
	 * being a HashSet, it drops duplicate nodes as judged by OrderTemplateNode equality.
	 */
	private final Set<OrderTemplateNode> otNodes = new HashSet<OrderTemplateNode>();
	private Long orderSourceId;
	private Long orderTypeId;
	
	/**
	 * Constructor
	 * 
	 * @param notifDef
	 * @param orderSourceId
	 * @param orderTypeId
	 * @param otNodes
	 */
	public DataChangeNotificationDef(NotificationDefinition notifDef, Long orderSourceId, Long orderTypeId, Set<OrderTemplateNode> otNodes ) {
		super( notifDef.getID(),
	           notifDef.getMnemonic(), 
	           notifDef.getDescription(), 
	           notifDef.getRuleId(), 
	           notifDef.getPriority(), 
	           notifDef.getInterval(), 
	           notifDef.getAuthor(),
	           notifDef.getLastStart(), 
	           notifDef.getLastFinish(), 
	           notifDef.getNextStart(), 
	           notifDef.getStatus(), 
	           notifDef.getLoopText(), 
	           notifDef.getLoopSource(), 
	           notifDef.getType(), 
	           notifDef.getCartridgeID(), 
	           notifDef.getWorkgroupViewID());
		
		// A null set means no nodes; the elements are copied, so later changes to the caller's set
		// do not reach this definition.
		if( otNodes != null )
			this.otNodes.addAll( otNodes );
		
		this.orderSourceId = orderSourceId;
		this.orderTypeId = orderTypeId;
	}
	
	/**
	 * Constructor
	 * 
	 * @param notifDef
	 * @param orderSourceId
	 * @param orderTypeId
	 */
	public DataChangeNotificationDef(NotificationDefinition notifDef, Long orderSourceId, Long orderTypeId ) {
		// Delegates with null nodes, leaving the set empty until addNode fills it.
		this(notifDef, orderSourceId, orderTypeId, null);
	}

	/**
	 * @return an unmodifiable Set of OrderTemplateNodes listened by this NotificationDefinition
	 */
	public Set<OrderTemplateNode> getNodes() {
		return Collections.unmodifiableSet(otNodes);
	}

	/**
	 * Adds an OrderTemplateNode to be listened by this NotificationDefinition
	 * @param otNode
	 */
	public void addNode(OrderTemplateNode otNode) {
		// Null nodes are silently ignored rather than stored.
		if( otNode != null )
			otNodes.add(otNode);	
	}
	
	/**
	 * @return the orderSourceId
	 */
	public Long getOrderSourceId() {
		return orderSourceId.longValue();
	}

	/**
	 * @return the orderTypeId
	 */
	public Long getOrderTypeId() {
		return orderTypeId.longValue();
	}

	@Override
	public String toString() {
		return super.toString() + " orderTemplateNodes: " + getNodes();
	}	
}
