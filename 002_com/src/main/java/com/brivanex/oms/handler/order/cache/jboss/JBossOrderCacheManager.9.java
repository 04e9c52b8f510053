package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.visitor.CacheVisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.base.dom.AbstractOrderNodeElement;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.ReferenceFormat;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.util.xml.XPathHelper;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import oracle.communications.ordermanagement.handler.CircularDependencyException;
import oracle.communications.ordermanagement.handler.order.cache.OrderCacheConcurrencyException;
import oracle.communications.ordermanagement.model.order.ViewNode;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;
import org.jboss.cache.lock.UpgradeException;
import org.w3c.dom.Document;

public class JBossOrderCacheManager extends AbstractOrderCacheManager {

    private static final Pattern REF_INDEX_ONLY_PATTERN = ReferenceFormat.REF_INDEX_ONLY_PATTERN;

    private static final Pattern REF_INDEX_AND_ORDER_ID_PATTERN = ReferenceFormat.REF_INDEX_AND_ORDER_ID_PATTERN;

    private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);

    /**
     * A special node id and index meaning "historic data of the current node".
     */
    private static final Long OWN_HISTORY = new Long(-1);

    /**
     * One shared map instance is placed in every new group node, so it must never be changed in
     * place.
     */
    private static final Map<Long, Object> EMPTY_GROUP_NODE;

    private static boolean addReferenceNodeToCache(MetaData metadata,
                                                   TreeCache cache,
                                                   Fqn fqn,
                                                   Node orderRootNode,
                                                   long nodeId,
                                                   long nodeIndex,
                                                   String referenceValue,
                                                   boolean checkMaxInstances,
                                                   ViewNode viewNode,
                                                   boolean updateHistory,
                                                   DataPerspective dataPerspective) throws CacheException, OMSException {

        // The first element of an order Fqn is the order id. The history methods rely on the same
        // layout.
        long orderID = (Long) orderRootNode.getFqn().get(0);
        Matcher indexOnlyMatcher = REF_INDEX_ONLY_PATTERN.matcher(referenceValue);
        Node referencedNode = null;
        // The reference value takes one of three forms: an index within this order, an order id
        // plus index, or an XPath expression. Plain index references are looked up under the
        // referenced template node's path.
        if (indexOnlyMatcher.matches()) {
            long referencedNodeIndex = Long.valueOf(indexOnlyMatcher.group(1));
            referencedNode = findGroupNodeByIndex(orderRootNode, referencedNodeIndex, viewNode.getOrderTemplateNode().getReferencedMotNode().getMnemonicPath().getPath(), 0);
        } else {
            Matcher indexAndOrderIDMatcher = REF_INDEX_AND_ORDER_ID_PATTERN.matcher(referenceValue);
            // An order id equal to this order's id is resolved locally, without loading anything.
            if (indexAndOrderIDMatcher.matches() && orderID == Long.parseLong(indexAndOrderIDMatcher.group(1))) {
                long referencedNodeIndex = Long.valueOf(indexAndOrderIDMatcher.group(2));
                referencedNode = findGroupNodeByIndex(orderRootNode, referencedNodeIndex, viewNode.getOrderTemplateNode().getMnemonicPath().getPath(), 0);
            } else if (indexAndOrderIDMatcher.matches()) {
                long referencedOrderID = Long.parseLong(indexAndOrderIDMatcher.group(1));
                long referencedNodeIndex = Long.parseLong(indexAndOrderIDMatcher.group(2));
                Node referencedOrderNode = getOrderNode(referencedOrderID);
                if (referencedOrderNode == null) {
                    // the referenced node is in another order that has not been loaded into cache yet, so load that order.
                    try {
                        // A fresh TreeSet starts dependency tracking for this load. A circular
                        // dependency is only logged, so the order may still be missing when it is
                        // looked up again below.
                        loadOrderInCache(metadata, referencedOrderID, 0, new TreeSet<Long>());
                    } catch (CircularDependencyException e) {
                        LOG.error("Reference to data instance identified by value '" + referenceValue + "' will not be loaded; circular dependency detected.", e);
                    } catch (SQLException e) {
                        throw new OMSException("Order load failure", e);
                    }
                    referencedOrderNode = getOrderNode(referencedOrderID);
                }
                // The order's root group node has index 0, and the referenced instance is searched
                // for beneath it.
                Node rootNode = findGroupNodeByIndex((Node) referencedOrderNode, 0L);
                referencedNode = findGroupNodeByIndex(rootNode, referencedNodeIndex, viewNode.getOrderTemplateNode().getMnemonicPath().getPath(), 0);
            } else {
                try {
                    // Anything that is neither index form is evaluated as XPath against a DOM of
                    // the whole order. The result must be a data element; text or attribute
                    // results are rejected.
                    Document orderDoc = getOrderAsJBossDOMFromCache(metadata, viewNode, orderRootNode.getFqn(), NO_PIVOT_NODES, NO_PIVOT_NODES, dataPerspective, false);
                    Object result = XPathHelper.getXpathNoCache(referenceValue).selectSingleNode(orderDoc);
                    if (result instanceof AbstractOrderNodeElement) {
                        CacheVisitorNodeInfo nodeInfo = (CacheVisitorNodeInfo) ((AbstractOrderNodeElement) result).getNodeInfo();
                        referencedNode = nodeInfo.getNode();
                    } else {
                        throw new OMSException("Error in reference value XPath expression. Expression did not refer to a data element. Fqn=" + fqn.toString() + ", XPath=" + referenceValue);
                    }
                } catch (ParserConfigurationException e) {
                    throw new OMSException(e.getMessage()  + " - Error in reference value XPath expression. Fqn=" + fqn.toString() + ", XPath=" + referenceValue, e);
                } catch (JaxenException e) {
                    throw new OMSException("Error in reference value XPath expression. Fqn=" + fqn.toString() + ", XPath=" + referenceValue, e);
                }
            }
        }
        // An unresolved reference is reported to the caller as false, not as an exception.
        if (referencedNode == null) {
            //could not resolve reference
            return false;
        }

        // This map only ever holds the single "referencedFqn" key. The max-instances check below
        // therefore fires only when the limit is below 1.
        Map<String, Object> referenceFqnMap = new HashMap<String, Object>(1);
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    referenceFqnMap.put("referencedFqn", referencedNode.getFqn());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("** value in cache index=" + nodeIndex);
                        LOG.debug("**add to parentFqn=" + fqn.toString());
                    }
                    if (checkMaxInstances && referenceFqnMap.size() > viewNode.getMaxInstances()) {
                        throw new OrderUpdateFailedException("Too many instances for node[" + viewNode.getMnemonicPath().toString() + "]. Max instances allowed[" +
                                viewNode.getMaxInstances() + "]. Current number of instances[" + referenceFqnMap.size() + "]");
                    }
                    cache.put(fqn, referenceFqnMap);
                    // The back link on the referenced node is registered only after the reference
                    // itself has been stored.
                    addReferenceNodeToReferenced(fqn, referencedNode);
                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(fqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding reference to cache fqn[" + fqn + "] value[" + referenceValue + "] nodeId[" + nodeId + "] nodeIndex[" + nodeIndex + "]", x);
            }
            throw x;
        } catch (OMSException x) {
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache update failure", x);
        }

        // History is written only after the live cache update has succeeded.
        if (updateHistory) {
            addReferencedNodeToHistoryCache(fqn, referenceFqnMap, false);
        }
        return true;
    }

    private static void addReferencedNodeToHistoryCache(Fqn groupFqn, Map value, boolean createCache)
            throws CacheException, OMSException {
        //extract the order id from the group FQN
        Long orderID = (Long) groupFqn.get(0);
        TreeCache cache = getHistoricalCache();
        // History is kept only for orders already present in the historical cache. Callers here
        // always pass createCache false, so nothing is created on demand.
        if (cache.get(createOrderFqn(orderID)) == null && !createCache) {
            return;
        }
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("**add to parentFqn=" + groupFqn.toString());
                    }
                    cache.put(groupFqn, value);
                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(groupFqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + groupFqn + "] value[" + value + "] ", x);
            }
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache update failure", x);
        }
    }

    private static void addValueNodeToCache(TreeCache cache,
                                            Fqn parentFqn,
                                            Long nodeId,
                                            Long nodeIndex,
                                            Object value,
                                            boolean checkMaxInstances,
                                            ViewNode viewNode,
                                            boolean updateHistory)
            throws CacheException, OMSException {
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    Node parentNode = cache._get(parentFqn);
                    boolean haveWriteLock;
                    // With no transaction there is no lock contention, so the write goes straight
                    // to the node. Inside a transaction a direct write is used only when the
                    // parent exists and is write-locked, or when its writer is this transaction.
                    if (cache.getCurrentTransaction() == null) {
                        haveWriteLock = true; // no transaction, so no lock contention
                    } else {
                        haveWriteLock = parentNode != null
                                && (parentNode.getLock().isWriteLocked() || cache.getCurrentTransaction().equals(parentNode.getLock().getWriterOwner()));
                    }
                    if (!haveWriteLock) {
                        // _get does not lock. Without the write lock, the parent is re-read
                        // through cache.get so the read joins the transaction's locking, and the
                        // put below can raise UpgradeException and be retried.
                        parentNode = cache.get(parentFqn);
                    }
                    // The whole per-nodeId map is rebuilt with the new value and then replaced in
                    // one put. The instance limit is checked while building it.
                    Map<Long, Object> newValues = addValueToValuesMap(cache, parentFqn, parentNode, nodeId, nodeIndex, value, haveWriteLock,
                            checkMaxInstances, viewNode);
                    if (haveWriteLock) {
                        // Direct put on the node skips the cache's lock handling. That is reached
                        // only when haveWriteLock was worked out above.
                        parentNode.put(nodeId, newValues);
                    } else {
                        cache.put(parentFqn, nodeId, newValues);
                    }
                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(parentFqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + parentFqn + "] value[" + value + "] nodeId[" + nodeId + "] nodeIndex[" +
                        nodeIndex + "]", x);
            }
            throw x;
        } catch (OMSException x) {
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache update failure", x);
        }

        if (updateHistory) {
                // A value history entry uses LATEST_IN_HISTORY as both the context and the base
                // history id.
                addToHistoryCache(parentFqn, DataPerspective.LATEST_IN_HISTORY, DataPerspective.LATEST_IN_HISTORY, nodeId, nodeIndex, value, null);
        }
    }

    private static void addToHistoryCache(Fqn groupFqn, Long contextID, Long baseHistID, Long nodeId, Long nodeIndex, Object value, Long complexTypeRootId) throws CacheException, OMSException {
        addToHistoryCache(groupFqn, contextID, baseHistID, nodeId, nodeIndex, value, false, complexTypeRootId);
    }

    private static void addToHistoryCache(Fqn groupFqn, Long contextID, Long baseHistID, Long nodeId, Long nodeIndex, Object value, boolean createCache, Long complexTypeRootId)
            throws CacheException, OMSException {
        //extract the order id from the group FQN
        Long orderID = (Long) groupFqn.get(0);
        TreeCache cache = getHistoricalCache();
        if (cache.get(createOrderFqn(orderID)) == null && !createCache) {
            return;
        }
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    // The full history map for nodeId is read, rebuilt by newHistoryValuesMap and
                    // written back whole. Retries after UpgradeException therefore start from a
                    // fresh read.
                    Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> oldValues =
                            (Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>>) cache.get(groupFqn, nodeId);
                    Map<Long, Map<Long, Map<Long, HistoricalOrderItemInfo>>> newValues = newHistoryValuesMap(contextID, baseHistID, oldValues, nodeIndex, value);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("** value in cache index=" + nodeIndex);
                        LOG.debug("**add to parentFqn=" + groupFqn.toString());
                    }

                    cache.put(groupFqn, nodeId, newValues);
                    if (complexTypeRootId != null) {
                        // complexRootId sits next to the node-id keys on the group.
                        // removeGroupNodeFromCache skips it when checking for child values.
                        cache.put(groupFqn, "complexRootId", complexTypeRootId);
                    }
                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(groupFqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + groupFqn + "] value[" + value + "] nodeId[" + nodeId + "] nodeIndex[" +
                        nodeIndex + "]", x);
            }
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache update failure", x);
        }
    }

    private static void addGroupNodeToCache(TreeCache cache, Fqn groupFqn, Long complexTypeRootId) throws CacheException, OrderUpdateFailedException, OMSException {
        addGroupNodeToCache(cache, groupFqn, false, null, false, complexTypeRootId);
    }

    private static void addGroupNodeToCache(TreeCache cache, Fqn groupFqn,
                                            boolean checkMaxInstances, ViewNode viewNode, boolean updateHistory,
                                            Long complexTypeRootId)
            throws CacheException, OrderUpdateFailedException, OMSException {
        try {
            int sleepCounter = 0;
            while (true) {
                try {
                    Node groupNode = cache._get(groupFqn);
                    boolean haveWriteLock;
                    // Same lock test as in addValueNodeToCache, but a missing group node falls
                    // through to the locking cache calls below.
                    if (cache.getCurrentTransaction() == null) {
                        haveWriteLock = true; // no transaction, so no lock contention
                    } else {
                        haveWriteLock = groupNode != null
                                && (groupNode.getLock().isWriteLocked() || cache.getCurrentTransaction().equals(groupNode.getLock().getWriterOwner()));
                    }
                    // The group is marked with EMPTY_GROUP_NODE only when it has no values yet.
                    // Existing values, and the complexRootId stored with the first marker, are
                    // left as they are.
                    if (haveWriteLock && groupNode != null) {
                        Map<Long, Object> values = (Map<Long, Object>) groupNode.get("values");
                        if (MapUtils.isEmpty(values)) {
                            groupNode.put("values", EMPTY_GROUP_NODE);
                            if (complexTypeRootId != null) {
                                groupNode.put("complexRootId", complexTypeRootId);
                            }
                        }
                    } else {
                        Map<Long, Object> values = (Map<Long, Object>) cache.get(groupFqn, "values");
                        if (MapUtils.isEmpty(values)) {
                            cache.put(groupFqn, "values", EMPTY_GROUP_NODE);
                            if (complexTypeRootId != null) {
                                cache.put(groupFqn, "complexRootId", complexTypeRootId);
                            }
                        }
                    }
                    if (checkMaxInstances) {
                        // the instance limit is exceeded only if both the count including
                        // children marked for removal and the plain count are above it
                        Node node = cache.get(groupFqn);
                        // Instance Fqns are parent/mnemonic/index (see getFqn). The parent of this
                        // group node therefore holds every instance of the mnemonic. Example: max
                        // 2 and three children, one marked for removal. That gives 3 > 2 but 2 > 2
                        // is false, so nothing is thrown.
                        Node parent = (Node) node.getParent();
                        if (parent.getChildren(true).size() > viewNode.getMaxInstances()) {
                            if (parent.getChildren().size() > viewNode.getMaxInstances()) {
                                throw new OrderUpdateFailedException("Too many instances for node[" + viewNode.getMnemonicPath().toString() + "]. Max instances allowed[" +
                                        viewNode.getMaxInstances() + "]. Current number of instances[" + parent.getChildren().size() + "]");
                            }
                        }
                    }

                    break;
                } catch (UpgradeException x) {
                    sleepCounter = sleepAfterLockUpgradeException(groupFqn, sleepCounter, x);
                }
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + groupFqn + "]", x);
            }
            throw x;
        } catch (OrderUpdateFailedException x) {
            throw x;
        } catch (InterruptedException x) {
            throw new OMSException("Cache update failure", x);
        }

        if (updateHistory) {
            // OWN_HISTORY as node id, index and value records creation of the group itself.
            // Removal records the same key with a null value.
            addToHistoryCache(groupFqn, DataPerspective.LATEST_IN_HISTORY, DataPerspective.LATEST_IN_HISTORY, OWN_HISTORY, OWN_HISTORY, OWN_HISTORY, complexTypeRootId);
        }
    }

    private static int sleepAfterLockUpgradeException(Fqn fqn, int sleepCounter, UpgradeException x) throws InterruptedException, OrderCacheConcurrencyException {
        // Retries are capped at 10. The sleep grows by 100 ms each time (100, 200, … 1000 ms), so
        // a node that stays locked delays the caller about 5.5 s in total before
        // OrderCacheConcurrencyException is thrown. Callers must store the returned counter, or
        // the cap is never reached.
        if (sleepCounter < 10) {
            sleepCounter++;
            int sleepyTime = 100 * sleepCounter;
            LOG.warn("Could not obtain write lock to cache fqn[" + fqn + "] This thread will sleep for " + sleepyTime + "ms and then try again.");
            Thread.sleep(sleepyTime);
        } else {
            throw new OrderCacheConcurrencyException("Could not obtain write lock to cache fqn[" + fqn + "].", x);
        }
        return sleepCounter;
    }

    private static Fqn getFqn(ViewNode viewNode, Map<Long, Fqn> fqnMap, CreateNodeSQLData createNode, Node root) {
        // The parent Fqn is taken from fqnMap first, then from the creation data's cache key. If
        // the key is null, null is stored and then replaced after the cache lookup below.
        Fqn parentFqn = getParentFqn(fqnMap, createNode.getParentNodeIndex(), (Fqn) createNode.getParentNodeCacheKey());

        if (LOG.isTraceEnabled()) {
            LOG.trace("getFqn: for createNode " + createNode);
        }
        if (parentFqn == null) {
            // Parent Fqn not found in fqnMap, maybe we need to do a cache lookup.
            Node parentNode = findGroupNodeByIndex(root, createNode.getParentNodeIndex(), createNode.getViewNode().getParent().getMnemonicPath().getPath(), 0);
            if (parentNode == null) {
                LOG.error("parentFqn for createNode " + createNode + " was null. Cannot create order data");
                throw new RuntimeException("parentFqn for createNode " + createNode + " was null. Cannot create order data");
            }
            fqnMap.put(createNode.getParentNodeIndex(), parentNode.getFqn());
            parentFqn = (Fqn) parentNode.getFqn();
        }
        // Value nodes live as data on their parent group, so they share the parent's Fqn.
        if (viewNode.isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
            return parentFqn;
        } else {
            Long nodeIndex = new Long(createNode.getOrderNodeIndex());
            Fqn fqn = appendFqn(parentFqn, viewNode.getMnemonic(), nodeIndex);
            // A new group is recorded under its own index. Children created later in the same
            // batch can then find it without a cache lookup, as long as parents are processed
            // before their children.
            fqnMap.put(nodeIndex, fqn);
            return fqn;
        }
    }

    private static Fqn getParentFqn(Map<Long, Fqn> fqnMap, long parentIndex, Fqn parentFqnKey) {
        Long parentNodeIndex = new Long(parentIndex);
        Fqn parentFqn = fqnMap.get(parentNodeIndex);
        if (parentFqn == null) {
            parentFqn = parentFqnKey;
            fqnMap.put(parentNodeIndex, parentFqn);
        }
        return parentFqn;
    }

    private static Object getValueNodeFromCache(TreeCache cache,
                                                Fqn parentFqn,
                                                Long nodeId,
                                                Long nodeIndex) throws CacheException, OMSException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("**get from cache=" + cache);
            LOG.debug("**get from parentFqn=" + parentFqn + " node id=" + nodeId + " nodeIndex=" + nodeIndex);
        }
        try {
            Map<Long, Object> values = (Map<Long, Object>) cache.get(parentFqn, nodeId);

            if (values == null) {
                return null;
            }

            Object value = values.get(nodeIndex);
            // Null is returned both for a missing index and for an index mapped to null.
            if (value != null || values.containsKey(nodeIndex)) {
                return value;
            } else {
                return null;
            }
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception adding value to cache fqn[" + parentFqn + "]", x);
            }
            throw x;
        } catch (Exception x) {
            throw new OMSException("Cache failure nodeId[" + nodeId + "] nodeIndex[" + nodeIndex + "]", x);
        }
    }

    private Object removeGroupNodeFromCache(long orderId, TreeCache cache, Fqn parentFqn, ViewNode viewNode,
                                            boolean updateHistory)
            throws CacheException, OrderUpdateFailedException {
        try {
            Node groupNode = cache.get(parentFqn);
            Long complexTypeId = null;
            if (groupNode != null) {
                complexTypeId = (Long) groupNode.get("complexRootId");
                // Any data key other than the four bookkeeping keys holds a value map for a child
                // data node. A non-empty one blocks the removal.
                if (groupNode.numAttributes() > 0) {
                    //First check whether we are attempting to remove a node that has children.  This is not allowed by the OMS and we can throw an exception
                    @SuppressWarnings("rawtypes")
                    Set groupNodeKeySet = groupNode.getDataKeys();
                    Iterator keysIter = groupNodeKeySet.iterator();
                    while (keysIter.hasNext()) {
                        Object key = keysIter.next();
                        if (key.equals("values") || key.equals("referencedFqn") || key.equals("referencesFqn") || key.equals("complexRootId")) {
                            continue;
                        }
                        Map<Long, Object> nodeValues = (Map<Long, Object>) groupNode.get(key);
                        if (MapUtils.isNotEmpty(nodeValues)) {
                            throw new OrderUpdateFailedException(
                                    "Cannot delete node[" + viewNode.getMnemonicPath().toString() + "] as it has one or more child nodes that must be deleted first. These child nodes may not be visible on the current view.");
                        }
                    }
                }
                Map<Object, Node> children = groupNode.getChildren();
                if (children != null) {
                    // Check if there are any children nodes that are not marked as removed for the current node being removed.
                    for (Object nodeMnemonic : children.keySet()) {
                        Node child = (Node) groupNode.getChild(nodeMnemonic);
                        // Every instance under a child mnemonic must already be marked for
                        // removal. Otherwise the delete is refused.
                        Map<Object, Node> expectedRemovedChildren = child.getChildren(true);
                        if (MapUtils.isNotEmpty(expectedRemovedChildren)) {
                            boolean hasNonRemovedChild = false;
                            for (Node expectedRemovedChildNode : expectedRemovedChildren.values()) {
                                // Check if any of the expected removed children are not marked as removed yet.
                                if (expectedRemovedChildNode.isMarkedForRemoval()) {
                                    continue;
                                }
                                hasNonRemovedChild = true;
                                // A child that is still listed but that cache.get cannot find gets
                                // its own exception type, separate from the ordinary refusal.
                                Node expectedRemovedChild = cache.get(expectedRemovedChildNode.getFqn());
                                if (expectedRemovedChild == null) {
                                    // if we can't find any of the child nodes than we have a JBoss issue, not ordermanagement.
                                    throw new FoundRemovedJBossNodeInHierarchyException("Cannot delete node[" + viewNode.getMnemonicPath().toString()
                                            + "] due to a Jboss bug, which still reports the node has a child node that must have been removed earlier and does not exist in cache:"
                                            + expectedRemovedChildNode.getFqn().toString());
                                }
                            }
                            if (hasNonRemovedChild) {
                                throw new OrderUpdateFailedException(
                                        "Cannot delete node[" + viewNode.getMnemonicPath().toString() + "] as it has one or more child nodes that must be deleted first. These child nodes may not be visible on the current view.");
                            }
                        }
                    }
                }

                // if we get this far we can safely remove the child nodes from cache
                cache.remove(parentFqn);
            }
            // History is recorded even when the group was not in the cache. The null value marks a
            // removal, and the group's earlier complexRootId is kept.
            if (updateHistory) {
                addToHistoryCache(parentFqn, DataPerspective.LATEST_IN_HISTORY, DataPerspective.LATEST_IN_HISTORY, OWN_HISTORY, OWN_HISTORY, null, complexTypeId);
            }
            // Returns the removed node, or null when nothing was cached at that Fqn.
            return groupNode;
        } catch (CacheException x) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Caught exception removing value to cache fqn[" + parentFqn + "]", x);
            }
            throw x;
        } catch (OrderUpdateFailedException x) {
            throw x;
        } catch (Exception x) {
            throw new OrderUpdateFailedException("Cache update failure", x);
        }
    }
}
