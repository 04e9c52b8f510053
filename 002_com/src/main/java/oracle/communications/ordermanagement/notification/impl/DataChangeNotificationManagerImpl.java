package oracle.communications.ordermanagement.notification.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.util.AppServerPersistedNodeIndexProvider;
import com.brivanex.oms.util.OrderScopeEntityIdGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.eventengine.EventDispatcherLocal;
import oracle.communications.ordermanagement.handler.order.NotificationOrderNodeSQLData;
import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.notification.DataChangeNodeInfo;
import oracle.communications.ordermanagement.notification.DataChangeNotificationManager;
import oracle.communications.ordermanagement.notification.DataChangeNotificationMetadataProvider;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the interface to handle data change notification process. 
 */
public class DataChangeNotificationManagerImpl 
	implements DataChangeNotificationManager
{
	private static final Log LOG = LogFactory.getLog(DataChangeNotificationManagerImpl.class);
	
	private static final OrderScopeEntityIdGenerator idGenerator = 
		OrderScopeEntityIdGenerator.getNodeIndexGeneratorInstance(
			AppServerPersistedNodeIndexProvider.getInstance());
	
	private final transient DataChangeNotificationMetadataProvider metadataProvider;
	
	// The map uses the notification definition ID as the key, and the value is a set of 
	// monitored change nodes because the same notification may be listed in more than one
	// order nodes.
	private final Map<Long, Set<DataChangeNodeInfo>> changeNodesMapByDef = 
		new HashMap<Long, Set<DataChangeNodeInfo>>();

	
	/**
	 * Ctor
	 * 
	 * @param metadataProvider Metadata provider.
	 */
	public DataChangeNotificationManagerImpl(
			DataChangeNotificationMetadataProvider metadataProvider)
	{
		this.metadataProvider = metadataProvider;
	}

	
	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.notification.DataChangeNotificationManager
	 * #getDataChangeNotification(long, com.brivanex.oms.model.order.OrderViewTemplate, java.util.Collection, 
	 * 		java.util.Collection, java.util.Collection, com.brivanex.oms.model.MetaData)
	 */
	@Override
	public List<NotificationOrderNodeSQLData> getDataChangeNotification(
			long orderId,
			OrderViewTemplate orderViewTemplate, 
			Collection<UpdateNodeSQLData> updateNodesList, 
			Collection<DeleteNodeSQLData> deleteNodesList,
			Collection<CreateNodeSQLData> createNodesList,
			MetaData metadata)
		throws OMSException
	{
		// Must run before createNotificationOrderList, which reads only what this step put into
		// changeNodesMapByDef.
		collectMonitoredDataNodes(orderViewTemplate, updateNodesList, deleteNodesList, 
				createNodesList, metadata);
		// Builds one entry per notification definition from the state just collected. The map is
		// an instance field that is never cleared here, so calling this again on the same instance
		// also includes definitions and nodes from earlier calls.
		return createNotificationOrderList(orderId);
	}
		
	
	/* (non-Javadoc)
	 * @see oracle.communications.ordermanagement.notification.DataChangeNotificationManager
	 * #fireDataChangeNotification(long, long, 
	 * 		com.brivanex.oms.model.order.OrderViewTemplate, 
	 * 		java.util.List<oracle.communications.ordermanagement.handler.order.NotificationOrderNodeSQLData>, 
	 * 		oracle.communications.ordermanagement.eventengine.EventDispatcherLocal,
	 * 		com.brivanex.oms.model.MetaData)
	 */
	@Override
    public void fireDataChangeNotification(long orderID, long orderHistID,
    		OrderViewTemplate orderViewTemplate,
    		List<NotificationOrderNodeSQLData> notificationNodesList, 
    		EventDispatcherLocal eventDispatcher,
    		MetaData metadata)
    			throws OMSException
    {
		// An empty list returns before the cartridge lookup, so orderViewTemplate is not touched
		// in that case.
		if (notificationNodesList.isEmpty())
		{
			if (LOG.isDebugEnabled())
				LOG.debug("Nothing to notify.");
			return;
		}
		
		Collection<JMSEventSQLData> events = new ArrayList<JMSEventSQLData>();
		long currentNotifId = -1;
		long cartridgeId = orderViewTemplate.getCartridge().getID();
		for(NotificationOrderNodeSQLData sqlData : notificationNodesList)
		{
			long notificationDefId = sqlData.getNotificationDefId();
			long notificationInstId = sqlData.getNotificationInstId();
			
			// This is null when the definition was not collected by this instance, and
			// getOrderDataChangeAsXML then fails on the loop. So this method needs the same
			// instance that produced the list through getDataChangeNotification.
			Set<DataChangeNodeInfo> nodeInfos = changeNodesMapByDef.get(notificationDefId);
			// When a notification definition is monitoring multiple nodes, it may be
			// listed multiple times in the notification order list, but consecutive
			// entries of the same instance fire only once.
			if (currentNotifId != notificationInstId)
			{
				// If the definition is not found, no further filtering can be done.
				// Otherwise check if the notification is disabled.
				if (metadata.getNotificationDefinition(notificationDefId) == null ||
					metadata.getNotificationDefinition(notificationDefId).isEnabled())
				{
					currentNotifId = notificationInstId;
					events.add(createJMSEvent(orderID, orderHistID, notificationDefId, 
							notificationInstId, cartridgeId, 
							getOrderDataChangeAsXML(nodeInfos, orderViewTemplate)));
				}
			}
		}
		
		// All events go to the dispatcher in one call. The event list may be empty if every entry
		// was disabled.
		eventDispatcher.processEvents(events, Collections.EMPTY_LIST);
    }

	/** Get the order template node of an update operation */
	private OrderTemplateNode getOrderTemplateNode(
			MetaData metadata, DataInstance dataNode, 
			long orderTypeId, long orderSourceId)
	{
		// The holder stays empty when the view node's template node is not a complex type. This
		// forces the master template lookup below, even when a view node exists.
		ObjectHolder<OrderTemplateNode> otNode = new ObjectHolder<OrderTemplateNode>(null);
		
		// Prefer to get the OT node from the view node snapshot, if present.
		if (dataNode.getTemplateNode() != null)
		{
			ViewNode viewNode = dataNode.getTemplateNode();
			OrderTemplateNode otNodeFromView = viewNode.getOrderTemplateNode();
			if (otNodeFromView.isComplexType())
				otNode.setObject(otNodeFromView);
		}
		// Fall back to look it up directly
		if (otNode.getObject() == null)
		{
			long orderNodeId = dataNode.getNodeID();
			String orderNodeTypeCode = dataNode.getNodeTypeCode();
			// This may return null. Callers treat null as an error and throw.
			otNode.setObject(metadataProvider
					.getMasterOrderTemplateNode(metadata, orderTypeId, orderSourceId, 
							orderNodeId, orderNodeTypeCode));
		}
		
		return otNode.getObject();
	}
	
	/** Get the order template node of a create operation */
	private OrderTemplateNode getOrderTemplateNode(
			MetaData metadata, CreateNodeSQLData createNode,
			long orderTypeId, long orderSourceId)
	{
		ObjectHolder<OrderTemplateNode> otNode = new ObjectHolder<OrderTemplateNode>(null);
		
		// Prefer to get the OT node from the view node snapshot, if present.
		if (createNode.getViewNode() != null)
		{
			ViewNode viewNode = createNode.getViewNode();
			OrderTemplateNode otNodeFromView = viewNode.getOrderTemplateNode();
			if (otNodeFromView.isComplexType())
				otNode.setObject(otNodeFromView);
		}
		// Fall back to look it up directly
		if (otNode.getObject() == null)
		{
			long orderNodeId = createNode.getOrderNodeId();
			String orderNodeTypeCode = createNode.getOrderType();
			otNode.setObject(metadataProvider
					.getMasterOrderTemplateNode(metadata, orderTypeId, orderSourceId, 
							orderNodeId, orderNodeTypeCode));
		}
		
		return otNode.getObject();
	}
	
	/** Get the order template node of a delete operation */
	private OrderTemplateNode getOrderTemplateNode(
			MetaData metadata, DeleteNodeSQLData deletedNode,
			long orderTypeId, long orderSourceId)
	{
		ObjectHolder<OrderTemplateNode> otNode = new ObjectHolder<OrderTemplateNode>(null);
		
		// Prefer to get the OT node from the view node snapshot, if present.
		if (deletedNode.getViewNode() != null)
		{
			ViewNode viewNode = deletedNode.getViewNode();
			OrderTemplateNode otNodeFromView = viewNode.getOrderTemplateNode();
			if (otNodeFromView.isComplexType())
				otNode.setObject(otNodeFromView);
		}
		// Fall back to look it up directly
		if (otNode.getObject() == null)
		{
			long orderNodeId = deletedNode.getId();
			String orderNodeTypeCode = deletedNode.getType();
			otNode.setObject(metadataProvider
					.getMasterOrderTemplateNode(metadata, orderTypeId, orderSourceId, 
							orderNodeId, orderNodeTypeCode));
		}
		
		return otNode.getObject();
	}
	
	/**
	 * Figure out what data changes will cause notifications to be sent.
	 */
	private void collectMonitoredDataNodes(
			OrderViewTemplate orderViewTemplate,
			Collection<UpdateNodeSQLData> updateNodesList, 
			Collection<DeleteNodeSQLData> deleteNodesList,
			Collection<CreateNodeSQLData> createNodesList,
			MetaData metadata)
		throws OMSException
	{
		long orderTypeId = orderViewTemplate.getOrderType().getID();
		long orderSourceId = orderViewTemplate.getOrderSource().getID();
		
		for (UpdateNodeSQLData updateNode : updateNodesList)
		{
			long orderNodeId = updateNode.getOrderNodeId();
			DataInstance dataInstance = updateNode.getUpdatedDataInstance();
			
			// Updates without a data instance are skipped.
			if (dataInstance == null)
			{
				// With assertions enabled this fails fast. Without them, the update is skipped
				// silently.
				assert false;
				continue;
			}
			
			OrderTemplateNode otNode = getOrderTemplateNode(metadata, dataInstance, 
					orderTypeId, orderSourceId);
			// A change whose template node cannot be resolved aborts the whole collection. Nodes
			// already added to the map stay there.
			if (otNode == null)
				throw new OMSException("Order tempate node cannot be found from order node id " + 
						orderNodeId);
			if (isValidDataChange(otNode, orderViewTemplate, metadata))
			{
				long orderNodeIndex = updateNode.getOrderNodeIndex();
				DataChangeNodeInfo dataChangeNodeInfo = new DataChangeNodeInfoImpl(otNode, orderNodeIndex);
				dataChangeNodeInfo.setUpdateNode(updateNode);
				// Updates still have a live data instance, so its path is used as is. Deletes and
				// creates rebuild the path from the parent.
				dataChangeNodeInfo.setMnemonicPathWithIndexes(
						updateNode.getUpdatedDataInstance().getMnemonicPathWithIndexes());

				populateChangeNodesMap(dataChangeNodeInfo);
			}
			else
			{
				if (LOG.isDebugEnabled())
					LOG.debug("Order node id " + orderNodeId + " is not being monitored.");
			}
		}

		// Updates, then deletes, then creates are registered in that order. Because of the
		// duplicate check in populateChangeNodesMap, the second operation on the same node is the
		// one that throws.
		for (DeleteNodeSQLData deleteNode : deleteNodesList)
		{
			long orderNodeId = deleteNode.getId();
			OrderTemplateNode otNode = getOrderTemplateNode(metadata, deleteNode, 
					orderTypeId, orderSourceId);
			if (otNode == null)
				throw new OMSException("Order tempate node cannot be found from order node id " + 
						orderNodeId);
			if (isValidDataChange(otNode, orderViewTemplate, metadata))
			{
				long orderNodeIndex = deleteNode.getIndex();
				DataChangeNodeInfo dataChangeNodeInfo = 
					new DataChangeNodeInfoImpl(otNode, orderNodeIndex);
				dataChangeNodeInfo.setDeleteNode(deleteNode);
				dataChangeNodeInfo.setMnemonicPathWithIndexes(
						buildDeletedMnemonicPathWithIndexes(dataChangeNodeInfo));
				
				populateChangeNodesMap(dataChangeNodeInfo);
			}
			else
			{
				if (LOG.isDebugEnabled())
					LOG.debug("Order node id " + orderNodeId + " is not being monitored.");
			}
		}
		
		for (CreateNodeSQLData createNode : createNodesList)
		{
			long orderNodeId = createNode.getOrderNodeId();
			OrderTemplateNode otNode = getOrderTemplateNode(metadata, createNode, 
					orderTypeId, orderSourceId);
			if (otNode == null)
				throw new OMSException("Order tempate node cannot be found from order node id " + 
						orderNodeId);
			if (isValidDataChange(otNode, orderViewTemplate, metadata))
			{
				long orderNodeIndex = createNode.getOrderNodeIndex();
				DataChangeNodeInfo dataChangeNodeInfo = 
					new DataChangeNodeInfoImpl(otNode, orderNodeIndex);
				dataChangeNodeInfo.setCreateNode(createNode);
				dataChangeNodeInfo.setMnemonicPathWithIndexes(
						buildCreatedMnemonicPathWithIndexes(dataChangeNodeInfo));
				
				populateChangeNodesMap(dataChangeNodeInfo);
			}
			else
			{
				if (LOG.isDebugEnabled())
					LOG.debug("Order node id " + orderNodeId + " is not being monitored.");
			}
		}
	}

	/** Create the notification order node list, one entry per notification definition. */
	private List<NotificationOrderNodeSQLData> createNotificationOrderList(long orderId)
    {
		List<NotificationOrderNodeSQLData> notificationOrderNodeList = 
			new ArrayList<NotificationOrderNodeSQLData>();
		
		// The list follows HashMap key order, so there is no fixed order between definitions. Each
		// definition gets a fresh instance id from idGenerator, scoped to orderId.
		for (Long defId : changeNodesMapByDef.keySet())
		{
			// A Set drops node indexes that repeat within one definition.
			Set<Long> nodeIndexes = new HashSet<Long>();
			for (DataChangeNodeInfo dataChangeNodeInfo : changeNodesMapByDef.get(defId))
			{
				nodeIndexes.add(dataChangeNodeInfo.getOrderNodeIndex());
			}
			NotificationOrderNodeSQLData orderNode = new NotificationOrderNodeSQLData(
					defId.longValue(), nodeIndexes, idGenerator.getNextId(orderId));
			notificationOrderNodeList.add(orderNode);
		}
		return notificationOrderNodeList;
    }
	
	/** Construct the in-memory event data object.  */
	private JMSEventSQLData createJMSEvent(long orderId, long orderHistId, 
			long notificationDefId, long notificationInstId,
			long cartridgeId, String xmlData)
	{
		JMSDataChangeEventData event = new JMSDataChangeEventData();
		// -1 marks an event that has not been persisted yet. The same value is used for the event
		// definition id.
		event.setEventID(-1);
		event.setEventType("N");
		event.setOrderID(orderId);
		event.setOrderHistID(orderHistId);
		event.setExecutionMode(TaskExecutionMode.Type.DO);
		event.setNotificationID(notificationDefId);
		event.setNotificationHistID(notificationInstId);
		event.setEventDefID(-1);
		event.setCartridgeID(cartridgeId);
		event.setXmlData(xmlData);
		return event;
	}
	
	/**
	 * Construct the xml for the monitored nodes
	 */
	private String getOrderDataChangeAsXML(Set<DataChangeNodeInfo> nodeInfos, 
			OrderViewTemplate viewTemplate)
	{
		StringBuilder builder = new StringBuilder("<Changes>");
		for (DataChangeNodeInfo nodeInfo : nodeInfos)
		{
			String output = nodeInfo.toXMLString();
			// Null or empty fragments are dropped. With no nodes, the result is just
			// "<Changes></Changes>".
			if (output != null && output.length() > 0)
				builder.append(output);
		}
		builder.append("</Changes>");
		return builder.toString();
	}
	
	/**
	 * For created nodes, use the parent data instance's mnemonic path with indexes if
	 * available; otherwise rebuild it from the parent template node and parent index.
	 */
	private MnemonicPath buildCreatedMnemonicPathWithIndexes(
			DataChangeNodeInfo createNodeInfo)
			throws OMSException
	{
		CreateNodeSQLData createNode = createNodeInfo.getCreateNode();
		Validate.notNull(createNode);
		DataInstance parentDataInstance = createNode.getParentNode();
		// The parent instance's own indexed path is preferred. The rebuilt string is only used
		// when no parent snapshot is present.
		if (parentDataInstance != null)
		{
			return parentDataInstance.getMnemonicPathWithIndexes();
		}
		else
		{
				// Example: a parent path "/a/b" with parent index 3 gives "/a/b[@index='3']".
				return MnemonicPath.buildFromString(
						createNodeInfo.getOrderTemplateNode().getParent().getMnemonicPath()
						.toString() + "[@index='" + createNode.getParentNodeIndex() + "']");
		}
	}
	
	/**
	 * For deleted nodes, the data instance snapshot is gone. Rebuild the mnemonic path 
	 * with index from the parent. 
	 */
	private MnemonicPath buildDeletedMnemonicPathWithIndexes(
			DataChangeNodeInfo deleteNodeInfo)
			throws OMSException
	{
		DeleteNodeSQLData deleteNode = deleteNodeInfo.getDeleteNode();
		Validate.notNull(deleteNode);
		
		// This requires the template node to have a parent. Deleted nodes use the parent index,
		// not their own.
		return MnemonicPath.buildFromString(
				deleteNodeInfo.getOrderTemplateNode().getParent().getMnemonicPath()
				.toString() + "[@index='" + deleteNode.getParentIndex() + "']");
	}
	
	/**
	 * Register the node under each of its data change notification definitions.
	 * Two changes on the same node are rejected.
	 */
	private void populateChangeNodesMap(DataChangeNodeInfo nodeInfo) throws OMSException
    {
		OrderTemplateNode otNode = nodeInfo.getOrderTemplateNode();
		Collection<DataChangeNotificationDef> notificationDefs = otNode.getDataChangeNotifications();
		if (LOG.isDebugEnabled())
			LOG.debug("Getting data change notification definitions for " + otNode.getMnemonicPath()
					+ " has " + notificationDefs.size());

		for (DataChangeNotificationDef def : notificationDefs)
		{
			long notificationDefId = def.getID();
			
			// Each definition's set is created when it is first used, so a key present in the map
			// always has a set with at least one entry.
			if (!changeNodesMapByDef.containsKey(notificationDefId))
				changeNodesMapByDef.put(notificationDefId, new HashSet<DataChangeNodeInfo>());
			Set<DataChangeNodeInfo> nodeInfos = changeNodesMapByDef.get(notificationDefId);
			// This depends on how DataChangeNodeInfo defines equality. The node info has already
			// been added to the sets of earlier definitions in this loop when the exception is
			// thrown.
			if (nodeInfos.contains(nodeInfo))
				throw new OMSException("Invalid data change operation. Two operations " + 
						"cannot be performed on the same node: " + 
						nodeInfo.getOrderNodeIndex());
			nodeInfos.add(nodeInfo);
		}
    }
	
	/** Check if the data change should be monitored */
	private boolean isValidDataChange(OrderTemplateNode otNode,
			OrderViewTemplate orderViewTemplate, 
			MetaData metadata)
    {
		// Monitored only if the template node has data change notifications defined.
		if (otNode.hasDataChangeNotifications())
			return true;
		
		return false;
    }
}
