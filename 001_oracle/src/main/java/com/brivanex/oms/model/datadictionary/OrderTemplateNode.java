/*
 * Declares a node of an order template tree, extending MasterOrderTemplateNode with navigation to
 * its parent and children, lookup of descendants by MnemonicPath and of children by mnemonic,
 * optionally narrowed by type name, namespace and cartridge id, anchor-node access, data-change
 * notifications, and the order type and source it belongs to. It contains only method signatures,
 * so their behaviour comes from implementations.
 */
package com.brivanex.oms.model.datadictionary;

import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;

public interface OrderTemplateNode extends MasterOrderTemplateNode {

   Collection<OrderTemplateNode> getChildren(OrderTemplates orderTemplates);

   Collection<OrderTemplateNode> getChildren();

   OrderTemplateNode getParent();

   boolean hasKeys();

   Collection<DataChangeNotificationDef> getDataChangeNotifications();

   boolean hasDataChangeNotifications();

   void addDataChangeNotification(DataChangeNotificationDef notification);

   MasterOrderTemplateNode getMasterOrderTemplateNode();

   OrderTemplateNode findDescendant(MnemonicPath path, long cartridgeId);

   OrderTemplateNode findChild(String mnemonic);

   OrderTemplateNode findChild(String mnemonic, String typeName, String typeNamespace, long cartridgeId);

   OrderTemplateNode findAnchorOrderTemplateNode(String name, String namespace);

   List<OrderTemplateNode> getAnchorNodes();

   OrderTemplateNode getBaseAnchorNode();

   long getOrderType();

   long getOrderSource();

   OrderTemplateNode getReferencedOrderTemplateNode();
}
