package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager.AccessType;
import com.brivanex.oms.handler.order.cache.OrderCacheManager.CacheDataType;
import com.brivanex.oms.handler.order.visitor.CacheVisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.OrderVisitor.Action;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode.Type;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.OrderedMapIterator;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Order cache manager backed by a JBoss TreeCache. Order header state, process status, amendment
 * and compensation updates all go to OrderHeaderFacade; this class walks group and value nodes and
 * adds the closed-order marker.
 */
public class JBossOrderCacheManager extends AbstractOrderCacheManager {

    private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);
    /**
     * Key of a group's own history. It is stored as a group node attribute and again inside that
     * attribute's map. A value child whose node ID equals this key is skipped, so it is never
     * treated as a data value.
     */
    private static final Long OWN_HISTORY = new Long(-1);



    /**
     * Visits one group instance, then its value children and nested groups when recursive. An
     * ANCESTOR or HALT_ERROR result from any child ends the visit at once, without leaveGroupNode.
     * Exceptions from leaveGroupNode are logged and ignored. Any other exception is rethrown as a
     * RuntimeException that names the group mnemonic.
     */
    private static OrderVisitor.Action visitGroupNodeInstance(TreeCache cache,
                                                          DataPerspective dataPerspective, AccessType accessType, Node groupNodeInstance, ViewNode groupViewNode,
                                                          OrderVisitor orderVisitor, CacheVisitorNodeInfo visitorNodeInfo,
                                                          boolean recursive, boolean followReferences) {

        Fqn groupNodeInstanceFqn = groupNodeInstance.getFqn();
        try {
            // Returns false only for a historical perspective in which the group has no
            // own-history entry, or that entry's value is null.
            if (!fillVisitorGroupNodeInfo(cache, groupNodeInstanceFqn, dataPerspective, accessType, visitorNodeInfo, groupNodeInstance)) {
                return Action.NEXT; //no entry for this node in the historical perspective - skip it
            }

            CacheVisitorNodeInfo referencedNodeInfo = (CacheVisitorNodeInfo) visitorNodeInfo.getReferencedNodeInfo();
            if (referencedNodeInfo != null) {
                // The referenced info gets the same Fqn and node as the referencing group. Its
                // result is ignored, so it never causes a skip.
                fillVisitorGroupNodeInfo(cache, groupNodeInstanceFqn, dataPerspective, accessType, referencedNodeInfo, groupNodeInstance);
            }
            Action groupResult = Action.NEXT;
            groupResult = orderVisitor.enterGroupNode(groupViewNode, visitorNodeInfo);
            // Any result other than NEXT from enterGroupNode skips the children, the write lock
            // and leaveGroupNode.
            if (groupResult != OrderVisitor.Action.NEXT) {
                return groupResult;
            }
            // The flag is checked after enterGroupNode because fillVisitorGroupNodeInfo reset it
            // to false. Only the visitor can have set it since then.
            if (visitorNodeInfo.getAcquireWriteLock()) {
                acquireGroupNodeWriteLock(cache, groupNodeInstance, groupViewNode);
            }
            if (recursive) {
                Fqn orderFqn = groupNodeInstanceFqn.getFqnChild(1);

                final Collection<ViewNode> groupViewNodeChildren;
                // Filters have three cases. Non-empty means only the listed children, in filter
                // order, with unknown mnemonics dropped. Null means all children. Empty means no
                // children, though leaveGroupNode still runs.
                final Collection<String> filters = orderVisitor.getCurrentLevelMnemonicFilters();
                if (CollectionUtils.isNotEmpty(filters)) {
                    Collection<ViewNode> filteredViewNodeChildren = new ArrayList<ViewNode>();
                    for (String mnemonic : filters) {
                        final NamespaceHelper nameHelper = NamespaceHelper.createNamespaceHelper(mnemonic);
                        final ViewNode child = groupViewNode.findChild(nameHelper.getMnemonic(), nameHelper.getComplexTypeName(), nameHelper.getComplexTypeNamespace());
                        if (child != null) {
                            filteredViewNodeChildren.add(child);
                        }
                    }
                    groupViewNodeChildren = filteredViewNodeChildren;
                } else if (filters == null) {
                    groupViewNodeChildren = groupViewNode.getChildren();
                } else {
                    groupViewNodeChildren = Collections.emptyList();
                }

                if (CollectionUtils.isNotEmpty(groupViewNodeChildren)) {
                    boolean writeLockAcquired = false;
                    // In the historical case the per-node value maps are built once for the whole
                    // group. Each value child then takes its map from that result instead of from
                    // the node.
                    Map<Long, Map<Long, HistoricalOrderItemInfo>> valueNodeMap = null;
                    if (CacheDataType.HISTORICAL == getCacheDataType(dataPerspective, accessType)) {
                        valueNodeMap = getValueNodeInstances(cache, groupNodeInstance, groupViewNode, dataPerspective, accessType);
                    }
                    for (ViewNode childViewNode : groupViewNodeChildren) {
                        //a fresh node info object for each child
                        CacheVisitorNodeInfo visitorValueNodeInfo = new CacheVisitorNodeInfo(visitorNodeInfo.getOrderID(),
                                groupViewNode, orderFqn, cache, dataPerspective, accessType, groupNodeInstance.getFqn(), groupNodeInstance);

                        if (childViewNode.isNodeType(Type.VALUE)) {
                            ListOrderedMap valuesForChild = getValueNodesInGroupNode(groupNodeInstance, groupViewNode, childViewNode, dataPerspective, accessType, valueNodeMap);
                            // A value child with no values in this perspective is skipped without
                            // calling the visitor.
                            if (MapUtils.isNotEmpty(valuesForChild)) {
                                Action result = visitValueNode(childViewNode, valuesForChild, orderVisitor,
                                        orderFqn, dataPerspective, accessType, visitorValueNodeInfo);
                                // The group lock is taken at most once per visit. It is taken only
                                // after a child asks for it and the child's result is neither
                                // HALT_ERROR nor SKIP.
                                if (visitorValueNodeInfo.getAcquireWriteLock() & !writeLockAcquired) {
                                    if (result != Action.HALT_ERROR && result != Action.SKIP) {
                                        acquireGroupNodeWriteLock(cache, groupNodeInstance, groupViewNode);
                                        writeLockAcquired = true;
                                    }
                                }
                                // Only ANCESTOR and HALT_ERROR stop the walk over siblings. Every
                                // other result moves on to the next child.
                                if (result == Action.ANCESTOR || result == Action.HALT_ERROR) {
                                    return result;
                                } else {
                                    continue;
                                }
                            }
                        } else if (
                            childViewNode.isNodeType(Type.GROUP)
                            || childViewNode.isNodeType(Type.REFERENCE)
                            || childViewNode.isNodeType(Type.COMPLEX_TYPE)
                        ) {
                            Action result = visitGroupOrReferenceNode(visitorNodeInfo.getOrderID(), cache,
                                    childViewNode, groupNodeInstance, orderVisitor,
                                    orderFqn, dataPerspective, accessType, recursive, followReferences);
                            // Results from nested groups, references and complex types are handled
                            // the same way as for value children.
                            if (result == Action.ANCESTOR || result == Action.HALT_ERROR) {
                                return result;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }
            if (groupResult != OrderVisitor.Action.HALT_ERROR && groupResult != OrderVisitor.Action.SKIP) {
                try {
                    // A result other than NEXT from leaveGroupNode is returned to the caller. An
                    // exception from it is swallowed by the catch below.
                    Action result = orderVisitor.leaveGroupNode(groupViewNode, visitorNodeInfo.getNodeIndex());
                    if (result != Action.NEXT) {
                        return result;
                    }
                } catch (Exception x) {
                    //do not fail - but log and continue
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Exception caught during visit of values for group node[" + groupViewNode.getMnemonic() + "] OrderWalker will ignore this error and continue", x);
                    }
                }
            }
        } catch (Exception x) {
            throw new RuntimeException("Exception caught during visit of values for group node[" + groupViewNode.getMnemonic() + "] due to " + x.getMessage(), x);
        }
        return Action.NEXT;

    }

    /**
     * The cast holds for the historical map because getValueNodeInstances builds each entry as a
     * ListOrderedMap. Otherwise the value map is read directly from the node attribute named by
     * the child's node ID.
     */
    private static ListOrderedMap getValueNodesInGroupNode(Node groupInstanceNode, ViewNode groupViewNode,
                                                           ViewNode childViewNode, DataPerspective dataPerspective, AccessType accessType,
                                                           Map<Long, Map<Long, HistoricalOrderItemInfo>> valueNodeMap) {
        if (valueNodeMap != null) {
            return (ListOrderedMap) valueNodeMap.get(childViewNode.getNodeID());
        }
        return (ListOrderedMap) groupInstanceNode.get(childViewNode.getNodeID());
    }

    private static void acquireGroupNodeWriteLock(TreeCache cache,
                                                  Node groupNodeInstance, ViewNode groupViewNode) throws CacheException, OMSException {
        // The root group is never locked this way.
        if (!groupViewNode.isNodeType(Type.ROOT)) {
            addValueNodeToCache(cache, groupNodeInstance.getFqn(),
                    new Long(groupViewNode.getNodeID()),null, null, false);
        }
    }

    @Override
    protected Element createOrderElement(MetaData metaData, Document parent, XMLDataFormatFactory formatFactory, long orderId)
            throws OMSException {
       return new OrderCacheElement(metaData, parent, formatFactory, orderId, this);

    }


    /**
     * Update order cache based on order header values
     * @param metadata Metadata
     * @param orderId order identifier
     * @param orderState order state of the order that applies to the update
     * @param orderTargetState order state to update to
     */
    @Override
    public void setOrderState(MetaData metadata, long orderId, OrderState.Type orderState, OrderState.Type orderTargetState)
            throws OrderUpdateFailedException, OMSException, SQLException {

        // The header is updated first. If that throws, the closed-order cache is left untouched.
        OrderHeaderFacade.setOrderState(metadata, orderId, orderState, orderTargetState);
        // The test uses the current orderState, not orderTargetState.
        if (orderState.equals(OrderState.Type.COMPLETED) || orderState.equals(OrderState.Type.ABORTED)) {
            Fqn orderFqn = createOrderFqn(orderId);
            TreeCache completedOrderCache = getClosedOrderCache();
            //add node to cache
            try {
                // Only the presence of the order's node in the closed-order cache is recorded. The
                // node carries no attributes.
                completedOrderCache.put(orderFqn, MapUtils.EMPTY_SORTED_MAP);
            } catch (CacheException e) {
                // By this point the header update has already been applied and is not undone.
                throw new OMSException(e.getMessage(), e);  
            }
        }
    }

    /**
     * Updates the process status value for an order id
     * @param metadata Metadata
     * @param orderId order identifier
     * @param processStatus process status value to update with
     */
    @Override
    public void setProcessStatus(MetaData metadata, long orderId, String processStatus)
            throws OrderUpdateFailedException, OMSException, SQLException {
        OrderHeaderFacade.setProcessStatus(metadata, orderId, processStatus);
    }

    /**
     * This method allows to update the order cache attribute.
     * If the specified value corresponds to the cached value then no modification is done.
     * @param orderNode Node containing the order attribute to modify
     * @param propertyName the property name to change
     * @param propertyValue the value to change to
     * @throws OrderUpdateFailedException if cache failure
     */
    static void setNodeProperty(Node orderNode, String propertyName, Object propertyValue)
        throws OrderUpdateFailedException {
        try {
            Object cachedValue = orderNode.get(propertyName);
            // An equal non-null value skips the cache write. A null value is always written, even
            // when the cached value is already null.
            if (propertyValue != null && propertyValue.equals(cachedValue)) {
                return;
            }
            orderNode.put(propertyName, propertyValue);
        } catch (Exception x) {
            throw new OrderUpdateFailedException("Cache failure", x);
        }
    }

    /**
     * Updates the order cache with amendment values.
     * @param orderId order id
     * @param amendmentOrderId amendment order id
     * @param amendmentHistId amendment hist id
     * @param compensationId compensation id
     * @param compensationType compensation type
     * @param amendmentAuthor amendment author
     */
    @Override
    public void updateOrderCacheWithQueuedAmendment(long orderId, long amendmentOrderId, long amendmentHistId, long compensationId, CompensationType.Type compensationType, String amendmentAuthor)
        throws OMSException {
        OrderHeaderFacade.updateOrderCacheWithQueuedAmendment(orderId, amendmentOrderId, amendmentHistId, compensationId, compensationType, amendmentAuthor);
    }

    /**
     * Clears the compensation stage of the order.
     * @param orderId order id
     */
    @Override
    public void clearCompensationStage(long orderId) throws OMSException {
        OrderHeaderFacade.clearCompensationStage(orderId);

    }

    /**
     * Updates the compensation stage of the order.
     * @param orderId order id
     * @param compStage compensation stage
     */
    @Override
    public void updateCompensationStage(long orderId, CompensationStage.Type compStage)
        throws OMSException {
        OrderHeaderFacade.updateCompensationStage(orderId, compStage);
    }

    @Override
    public void updateCompensationId(long orderId, long compensationId) throws OMSException {
        OrderHeaderFacade.updateCompensationId(orderId, compensationId);
    }

    /**
     * Clears the order cache from any queued amendment values.
     * @param orderId order id
     */
    @Override
    public void clearOrderCacheOfQueuedAmendment(long orderId)
        throws OMSException {
        OrderHeaderFacade.clearOrderCacheOfQueuedAmendment(orderId);
    }


    /**
     * If HISTORICAL then filters those values of the group's value nodes
     * that must take part in this particular order perspective.
     * @param cache Cache
     * @param groupInstanceNode Group instance node
     * @param groupViewNode Group view node of the group instance node
     * @param dataPerspective Data perspective
     * @param accessType Access type
     * @return Map of Map of value nodes, keyed by node ID and then by node index.
     * @throws CacheException Exception
     */
    private static Map<Long, Map<Long, HistoricalOrderItemInfo>> getValueNodeInstances(
            TreeCache cache, Node groupInstanceNode,
            ViewNode groupViewNode, DataPerspective dataPerspective, AccessType accessType)
            throws CacheException {
        // This branch is for a non-historical perspective. It returns the node's data map of maps
        // as is, or an immutable empty map.
        if (CacheDataType.HISTORICAL != getCacheDataType(dataPerspective, accessType)) {
            if (groupInstanceNode.numAttributes() > 0) {
                return groupInstanceNode.getData();  //a map of map
            } else {
                return Collections.emptyMap();
            }
        }
        // Layout read here: node attribute nodeID, then node index, then context ID, then base
        // hist ID, then HistoricalOrderItemInfo.
        Map<Long, Map<Long, HistoricalOrderItemInfo>> histPerspectiveValues =
                new HashMap<Long, Map<Long, HistoricalOrderItemInfo>>();

        List<ViewNode> childViewNodes = groupViewNode.getChildren();
        for (ViewNode childViewNode : childViewNodes) {
            if (childViewNode.isNodeType(Type.VALUE)) {
                Long nodeID = new Long(childViewNode.getNodeID());
                if (nodeID.longValue() == OWN_HISTORY.longValue()) {
                    continue;  //this is "own history" node - skip it
                }
                ListOrderedMap oneNodeHistory = (ListOrderedMap) groupInstanceNode.get(nodeID);
                if (oneNodeHistory == null) {
                    continue;
                }
                Map<Long, HistoricalOrderItemInfo> histPerspectiveNodeValues = new ListOrderedMap();
                OrderedMapIterator it = oneNodeHistory.mapIterator();
                while (it.hasNext()) {
                    Long nodeIndex = (Long) it.next();
                    ListOrderedMap oneNodeInstanceHistory = (ListOrderedMap) it.getValue();
                    HistoricalOrderItemInfo historicalOrderItemInfo = getNodeHistoricalValue(oneNodeInstanceHistory, dataPerspective.getContextID(), dataPerspective.getBaseHistID());

                    // Indexes with no visible entry, or whose visible value is null, are left out.
                    // A node whose indexes are all left out still gets an empty map, so its visit
                    // is skipped.
                    if (historicalOrderItemInfo != null && historicalOrderItemInfo.getValue() != null) {
                        histPerspectiveNodeValues.put(nodeIndex, historicalOrderItemInfo);
                    }
                }
                histPerspectiveValues.put(nodeID, histPerspectiveNodeValues);
            }
        }
        return histPerspectiveValues;
    }


    /**
     * Returns the entry from the last-inserted context whose ID is at most contextID and that
     * holds a base hist ID within the bound. If no context qualifies, it returns null. Keys are in
     * insertion order, so this is the largest qualifying context only when contexts were added in
     * ascending order. For example, contexts [10, 20, 30] with contextID 25 check 30, which is too
     * high, then 20; if 20 has no usable base hist ID, they fall back to 10. The history must not
     * be empty, since lastKey throws on an empty map, and contextID must not be null.
     */
    private static HistoricalOrderItemInfo getNodeHistoricalValue(ListOrderedMap nodeInstanceHistory, Long contextID, Long baseHistID) {
        //walk the history backwards from the last key
        for (Long nodeHistoryContextID = (Long) nodeInstanceHistory.lastKey(); nodeHistoryContextID != null; nodeHistoryContextID = (Long) nodeInstanceHistory.previousKey(nodeHistoryContextID)) {
            if (nodeHistoryContextID.compareTo(contextID) <= 0) {
                ListOrderedMap instanceContextHistory = (ListOrderedMap) nodeInstanceHistory.get(nodeHistoryContextID);
                // A context keyed LATEST_IN_HISTORY is searched with LATEST_IN_HISTORY as the
                // bound instead of the perspective's base hist ID.
                Long contextBaseHistID = getBaseHistIDInContextHistory(instanceContextHistory, DataPerspective.LATEST_IN_HISTORY.compareTo(nodeHistoryContextID) == 0 ? DataPerspective.LATEST_IN_HISTORY : baseHistID);
                if (contextBaseHistID != null) {
                    final Object nodeHistoryValue = instanceContextHistory.get(contextBaseHistID);
                    return (HistoricalOrderItemInfo) nodeHistoryValue;
                }
            }
        }
        return null;
    }

    /**
     * Returns the last key not greater than baseHistID, or null when every key is greater. For
     * example, keys [5, 8, 12] with bound 10 give 8, and with bound 4 give null. The map must not
     * be empty.
     */
    private static Long getBaseHistIDInContextHistory(ListOrderedMap instanceContextHistory, Long baseHistID) {
        //walk backwards from the last key to the first one not greater than baseHistID
        Long contextBaseHistID;
        for (contextBaseHistID = (Long) instanceContextHistory.lastKey(); contextBaseHistID != null && contextBaseHistID.compareTo(baseHistID) > 0; contextBaseHistID = (Long) instanceContextHistory.previousKey(contextBaseHistID)) {
            //nothing to do
        }
        return contextBaseHistID;
    }


    /**
     *
     * @param cache Cache
     * @param fqn Node FQN
     * @param dataPerspective Data perspective
     * @param accessType Access type
     * @param visitorNodeInfo Visitor info object to fill
     * @param node Node
     * @return - <code>true</code> if entry found, <code>false</code> if no entry found in a historic cache
     * @throws CacheException Exception
     */
    private static boolean fillVisitorGroupNodeInfo(
            TreeCache cache, Fqn fqn, DataPerspective dataPerspective, AccessType accessType, CacheVisitorNodeInfo visitorNodeInfo, Node node)
            throws CacheException {
        // This is reset for every node so a lock request left from an earlier node is not reused.
        visitorNodeInfo.setAcquireWriteLock(false);
        visitorNodeInfo.setNodeFqn(fqn);
        visitorNodeInfo.setNode(node);
        if (isHistoricalCacheDataType(dataPerspective, accessType)) {
            Node groupNode = cache.get(fqn);
            // In a historical cache the group node and its own-history attribute must exist, or
            // this throws a NullPointerException.
            ListOrderedMap ownHistory = (ListOrderedMap) ((ListOrderedMap) groupNode.get(OWN_HISTORY)).get(OWN_HISTORY);
            HistoricalOrderItemInfo histItemInfo = getNodeHistoricalValue(ownHistory, dataPerspective.getContextID(), dataPerspective.getBaseHistID());
            // Fallout is set before the return below, so it is filled in even for a skipped group.
            visitorNodeInfo.setFallout(getFalloutNode(visitorNodeInfo.getOrderFqn(), dataPerspective, accessType, visitorNodeInfo.getNodeIndex(), histItemInfo));
            // Group nodes carry no value of their own.
            visitorNodeInfo.setValue(null);
            if (histItemInfo == null) {
                return false;
            } else {
                return histItemInfo.getValue() != null;
            }
        }
        return true;
    }


    /**
     * Inner private class for holding order node information
     */
    private final static class NodeInfoHolder implements Comparable<NodeInfoHolder> {
        private long nodeID;
        private Type nodeType;
        private final long nodeIndex;
        private long parentNodeIndex;
        private String dmlAction;
        private Object nodeValue;
        private MasterOrderTemplateNode motNode;
        private ViewNode viewNode;
        private long contextID;
        private long baseHistID;
        private boolean hasBeenProcessed;
        private Long complexTypeRootId;
        private final int hashCode;

        public NodeInfoHolder(final long nodeIndex) {
            this.nodeIndex = nodeIndex;
            // The hash is computed once. That is valid because nodeIndex is final and the setters
            // never change it.
            this.hashCode = new HashCodeBuilder().append(nodeIndex).toHashCode();
        }

        public long getNodeID() {
            return nodeID;
        }

        public void setNodeID(final long nodeID) {
            this.nodeID = nodeID;
        }

        public Type getNodeType() {
            return nodeType;
        }

        public void setNodeType(final Type nodeType) {
            this.nodeType = nodeType;
        }

        public long getNodeIndex() {
            return nodeIndex;
        }

        public long getParentNodeIndex() {
            return parentNodeIndex;
        }

        public void setParentNodeIndex(final long parentNodeIndex) {
            this.parentNodeIndex = parentNodeIndex;
        }

        public String getDmlAction() {
            return dmlAction;
        }

        public void setDmlAction(final String dmlAction) {
            this.dmlAction = dmlAction;
        }

        public Object getNodeValue() {
            return nodeValue;
        }

        public void setNodeValue(final Object nodeValue) {
            this.nodeValue = nodeValue;
        }

        public MasterOrderTemplateNode getMotNode() {
            return motNode;
        }

        public void setMotNode(final MasterOrderTemplateNode motNode) {
            this.motNode = motNode;
        }

        public ViewNode getViewNode() {
            return viewNode;
        }

        public void setViewNode(final ViewNode viewNode) {
            this.viewNode = viewNode;
        }

        public long getContextID() {
            return contextID;
        }

        public void setContextID(final long contextID) {
            this.contextID = contextID;
        }

        public long getBaseHistID() {
            return baseHistID;
        }

        public void setBaseHistID(final long baseHistID) {
            this.baseHistID = baseHistID;
        }

        public boolean isHasBeenProcessed() {
            return hasBeenProcessed;
        }

        public void setHasBeenProcessed(final boolean hasBeenProcessed) {
            this.hasBeenProcessed = hasBeenProcessed;
        }

        public Long getComplexTypeRootId() {
            return complexTypeRootId;
        }

        public void setComplexTypeRootId(Long complexTypeRootId) {
            this.complexTypeRootId = complexTypeRootId;
        }

        @Override
        public int compareTo(NodeInfoHolder otherNodeInfoHolder) {
            final long otherNodeIndex = otherNodeInfoHolder.nodeIndex;
            // A three-way comparison on the longs avoids the overflow that an int cast of their
            // difference could cause.
            final int indexComparison = nodeIndex < otherNodeIndex ? -1 : nodeIndex == otherNodeIndex ? 0 : 1;
            if (indexComparison == 0) {
                final long otherNodeContextID = otherNodeInfoHolder.contextID;
                final int contextComparison = contextID < otherNodeContextID ? -1 : contextID == otherNodeContextID ? 0 : 1;
                if (contextComparison == 0) {
                    final long otherNodeBaseHistID = otherNodeInfoHolder.baseHistID;
                    return baseHistID < otherNodeBaseHistID ? -1 : baseHistID == otherNodeBaseHistID ? 0 : 1;
                } else {
                    return contextComparison;
                }
            } else {
                return indexComparison;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof NodeInfoHolder)) {
                return false;
            }
            return nodeIndex == ((NodeInfoHolder) o).nodeIndex;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public String toString() {
            // Every field is printed, including the MOT and view nodes.
            return new ReflectionToStringBuilder(this).toString();
        }
    }


    /**
     * Inner private class for holding information about an unresolved reference node
     */
    private final static class UnresolvedReferenceNodeInfoHolder {
        private final Fqn unresolvedReferenceFqn;
        private final MasterOrderTemplateNode unresolvedMOT;
        private final MasterOrderTemplateNode referencedMOT;
        private final ReferenceDataInstance unresolvedDI;

        public UnresolvedReferenceNodeInfoHolder(final Fqn unresolvedRefFqn,
                                                 final MasterOrderTemplateNode unresolvedMOT, final MasterOrderTemplateNode referencedMOT,
                                                 final ReferenceDataInstance unresolvedDI) {
            this.unresolvedReferenceFqn = unresolvedRefFqn;
            this.unresolvedMOT = unresolvedMOT;
            this.referencedMOT = referencedMOT;
            this.unresolvedDI = unresolvedDI;
        }

        public Fqn getUnresolvedReferenceFqn() {
            return unresolvedReferenceFqn;
        }

        public MasterOrderTemplateNode getUnresolvedMOT() {
            return unresolvedMOT;
        }

        public MasterOrderTemplateNode getReferencedMOT() {
            return referencedMOT;
        }

        public ReferenceDataInstance getUnresolvedDI() {
            return unresolvedDI;
        }
    }


    /**
     * Reads the "referencedFqn" attribute from the default cache. The overload below picks the
     * cache by perspective and access type.
     */
    static Fqn getReferenceFqn(Fqn referenceFqn) throws CacheException {
        return (Fqn) getCache().get(referenceFqn, "referencedFqn");
    }

    /**
     * Gets the reference Fqn from the cache if any.
     * @param dataPerspective DataPerspective
     * @param accessType Access type
     * @param referenceFqn referenceFQN
     * @return reference Fqn value
     * @throws CacheException Exception
     */
    public static Fqn getReferenceFqn(DataPerspective dataPerspective, AccessType accessType, Fqn referenceFqn) throws CacheException {
        return (Fqn) getCache(dataPerspective, accessType).get(referenceFqn, "referencedFqn");
    }

    /**
     * Returns the parent index of the node
     * @param cacheKey cacheKey
     * @return parent index
     */
    @Override
    public Long getParentIndex(Object cacheKey) {
        //parentIndex is placed in -3 position
        final Fqn fqn = (Fqn) cacheKey;
        // The Fqn must have at least three elements. For a key of size 6, the parent index is
        // element 3.
        return (Long) fqn.get(fqn.size() - 3);
    }

    /**
     * Returns the cacheKey of the parent of the node
     * @param cacheKey cacheKey
     * @return parent cacheKey
     */
    @Override
    public Object getParentCacheKey(Object cacheKey) {
        final Fqn fqn = (Fqn) cacheKey;
        // Drops the last two elements. The last element of the result is the one getParentIndex
        // reads.
        return fqn.getParent().getParent();
    }
}
