/*
 * Extends MasterOrderTemplateNode with navigation inside an order template tree: children, the
 * parent, descendants found by MnemonicPath, and anchor nodes. It also holds the data change
 * notifications and order jeopardy definitions attached to a node. getMasterOrderTemplateNode
 * links back to the master template node.
 */
package com.brivanex.oms.model.datadictionary;

import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;

public interface OrderTemplateNode extends MasterOrderTemplateNode {
	
	Collection<OrderTemplateNode> getChildren(
			OrderTemplates orderTemplates);	
	
	Collection<OrderTemplateNode> getChildren();	
	
	OrderTemplateNode getParent();
		
	boolean hasKeys();
	
	Collection<DataChangeNotificationDef> getDataChangeNotifications();
	
	boolean hasDataChangeNotifications();
	
	void addDataChangeNotification(
			DataChangeNotificationDef dataChangeNotificationDef);
	
	//Order Jeopardy declarative jeopardy definitions for a node in the order template or MOT 
	Collection<OrderJeopardyDefinition> getOrderJeopardyDefinitions();
	
	boolean hasOrderJeopardyDefinitions();
	
	void addOrderJeopardyDefinition(
			OrderJeopardyDefinition orderJeopardyDef);
	
	MasterOrderTemplateNode getMasterOrderTemplateNode();
	
	public OrderTemplateNode findDescendant(MnemonicPath mnemonicPath,
			long solutionCartridgeId);
	
	OrderTemplateNode findChild(String name);
	
	/**
	 * Takes the element mnemonic, complex type name and namespace separately, the same three parts
	 * a typed MnemonicPath segment carries, plus the cartridge id.
	 */
	OrderTemplateNode findChild(String mnemonic, String complexType, String CTNamespace, long solutionCartridgeId);
	
	public OrderTemplateNode findAnchorOrderTemplateNode(
			String name, String otName);
	
	List<OrderTemplateNode> getAnchorNodes();
	
	public OrderTemplateNode getBaseAnchorNode();
	
	public long getOrderType();
	
	public long getOrderSource();
	
	public OrderTemplateNode getReferencedOrderTemplateNode();
	

}
