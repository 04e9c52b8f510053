package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.cluster.ClusterUtils;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.InvalidCacheTypeException;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.response.OrderStateTransaction;
import com.brivanex.oms.util.Environment;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.communications.ordermanagement.helper.ViewNodeFinder;
import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;
import org.jboss.cache.config.Option;

@SuppressWarnings("unchecked")
public class JBossOrderCacheManager extends AbstractOrderCacheManager {
  /**
   * This is the index of the "root" node directly under each order fqn.
   */
  public static final Long ROOT_INDEX = new Long(0L);
  
  private static final Log LOG =
    LogFactory.getLog(JBossOrderCacheManager.class);
  
  private static volatile TreeCache orderCache;
  private static volatile TreeCache orderRedoCache;
  private static volatile TreeCache orderHistoricalCache;
  private static volatile TreeCache closedOrderCache;
  
  private static final Option JBC_SUPPRESS_LOCKING = new Option();

  /*
   * Adds to missingDeleteItems a reference delete item for every reference of the
   * deleted node whose index is not among the indexes of all the nodes being deleted.
   * 
   * "value" nodes are skipped.
   */
  @SuppressWarnings("unchecked")
  private static void collectDanglingReferences(TreeCache cache,
                                          OrderViewTemplate viewTemplate,
                                          DeleteNodeSQLData deleteNode,
                                          Set<Long> allDeleteNodesIndexes,
                                          Collection<DeleteNodeSQLData> missingDeleteItems) throws OMSException, CacheException {
    // Value nodes carry no references, so only non-value nodes are checked for referencing nodes
    // that would be left behind.
    if (!deleteNode.getViewNode()
      .isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
      Node deletedNode = cache.get(deleteNode.getDeletedNodeFqn());
      Collection<Fqn> references = (Collection<Fqn>)deletedNode.get("referencesFqn");
      Long complexTypeId = (Long)deletedNode.get("complexRootId");
      if (CollectionUtils.isNotEmpty(references)) {
        for (Fqn referenceFqn : references) {
          Long index = getNodeIndexFromFqn(referenceFqn);
          Long parentIndex = getParentNodeIndexFromFqn(referenceFqn);
          // A reference whose index is already in the delete set is removed anyway, so it is
          // skipped to avoid a duplicate delete item.
          if (!allDeleteNodesIndexes.contains(index)) {
            String complexTypeQname = null;
            if (complexTypeId != null) {
              // The view node is looked up from the deleted node's fqn, not the reference's, so
              // the type qualifier describes the deleted complex type.
              ViewNode complexTypeViewNode =
                ViewNodeFinder.findViewNode(cache, deleteNode.getDeletedNodeFqn(),
                                            viewTemplate.getRootViewNode());
              // Builds a qualifier such as "[@type='{ns}Name']" from the namespace and name, which
              // is appended to the last mnemonic of the reference path.
              StringBuilder complexTypeQnameBuilder = new StringBuilder("[@type='{");
              complexTypeQnameBuilder.append(complexTypeViewNode
                .getComplexTypeNamespace()).append("}");
              complexTypeQnameBuilder.append(complexTypeViewNode
                .getComplexTypeName()).append("']");
              complexTypeQname = complexTypeQnameBuilder.toString();
            }
            ViewNode viewNode =
              viewTemplate.getRootViewNode()
                .findDescendant(getMnemonicPathFromFqn(referenceFqn,
                                                       complexTypeQname));
            // The item is typed as a REFERENCE, and its parent index is read from the reference
            // fqn itself.
            DeleteNodeSQLData deleteReferencingNode =
              new DeleteNodeSQLData(viewNode.getNodeID(),
                                    MasterOrderTemplateNode.Type.REFERENCE.getTypeCode(),
                                    index.longValue(), parentIndex.longValue(), 0.0, null, null, null,
                                    referenceFqn, viewNode);
            missingDeleteItems.add(deleteReferencingNode);
          }
        }
      }
    }
  }
  
  /*
   * Extract from the fqn the nodes names and build the mnemonic path (fqn.size()/2 - 1 elements),
   * appending the complex type qualifier, if any, to the last entry.
   */
  private static MnemonicPath getMnemonicPathFromFqn(Fqn fqn, String complexTypeQname) {
    // An fqn is the order id followed by (mnemonic, index) pairs; the pair at positions 1 and 2 is
    // the root and is not part of the path. For [42, "root", 0, "a", 5, "b", 7] (size 7),
    // positions 3 and 5 give ["a", "b"], which is 7/2 - 1 = 2 entries.
    List<String> pathEntries = new ArrayList<String>();
    for (int position = 3; position < fqn.size(); position += 2) {
      Object item = fqn.get(position);
      pathEntries.add(item.toString());
    }
    // The qualifier only goes on the last entry; with an empty path it is dropped.
    if (complexTypeQname != null && pathEntries.size() > 0){
      StringBuilder lastPath = new StringBuilder(pathEntries.get(pathEntries.size() - 1));
      lastPath.append(complexTypeQname);
      pathEntries.set(pathEntries.size() - 1, lastPath.toString());
    }
    MnemonicPath path = new MnemonicPath(pathEntries);
    return path;
  }
  
  private static Long getNodeIndexFromFqn(Fqn fqn) {
    // The index is the last fqn element. Null maps to 0, and a non-Long is parsed from its text,
    // which throws NumberFormatException if it is not numeric.
    Object value = fqn.getLast();
    if (value == null) {
      return 0L;
    }
    if (value instanceof Long) {
      return (Long)value;
    }
    return Long.valueOf(value.toString());
  }
  
  private static Long getParentNodeIndexFromFqn(Fqn fqn) {
    // The last two elements are this node's mnemonic and index, so size - 3 is the parent's index.
    // For [42, "root", 0, "a", 5], that is element 2, which is 0. Fqns shorter than 3 give 0.
    if (fqn.size() >= 3) {
      Object value = fqn.get(fqn.size() - 3);
      if (value == null) {
        return 0L;
      }
      if (value instanceof Long) {
        return (Long)value;
      }
      return Long.valueOf(value.toString());
    } else {
      return 0L;
    }
  }
  
  private static Node getGroupNode(Fqn groupFqn) throws CacheException {
    return getCache().get(groupFqn);
  }

  /**
   * This method is to remove only stale/irrelevant data from cache
   * In other words only data that does not belong to the local node will be removed
   * 
   * @param oldClusterSlotSize
   * @param oldLocalMemberSlotRange
   * @param newClusterSlotSize
   * @param newLocalMemberSlotRange
   */
  @Override
  public void removeOrdersFromCache(int oldClusterSlotSize, Range<Integer> oldLocalMemberSlotRange, int newClusterSlotSize, Range<Integer> newLocalMemberSlotRange) throws OMSException {
    if (LOG.isInfoEnabled()) {
      LOG.info("Cluster resize: Sweeping local cache to evict orders that are no longer owned by local server"+Environment.LINE_SEPARATOR+
        "oldClusterSlotSize["+oldClusterSlotSize+"] oldLocalMemberSlotRange["+oldLocalMemberSlotRange.getMinimum()+","+oldLocalMemberSlotRange.getMaximum()+"]"+Environment.LINE_SEPARATOR+
        "newClusterSlotSize["+newClusterSlotSize+"] newLocalMemberSlotRange["+newLocalMemberSlotRange.getMinimum()+","+newLocalMemberSlotRange.getMaximum()+"]");
    }
    
    // With overlapping ranges, some cached orders may still belong to this server and are checked
    // one by one. Otherwise nothing cached can still be local, so the order, redo and historical
    // caches are cleared whole. The closed order cache is untouched in both cases.
    if (oldLocalMemberSlotRange.isOverlappedBy(newLocalMemberSlotRange)) {
      LOG.info("Old slot range overlaps with new slot range - orders in cache will be selectively evicted");
      StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      int evictedOrdersCount = removeOrdersFromCache(getCache(), oldClusterSlotSize, oldLocalMemberSlotRange, newClusterSlotSize, newLocalMemberSlotRange);
      int evictedOrdersCountHistorical = removeOrdersFromCache(getHistoricalCache(), oldClusterSlotSize, oldLocalMemberSlotRange, newClusterSlotSize, newLocalMemberSlotRange);
      int evictedOrdersCountRedo = removeOrdersFromCache(getRedoCache(), oldClusterSlotSize, oldLocalMemberSlotRange, newClusterSlotSize, newLocalMemberSlotRange);
      stopWatch.stop();

      if (LOG.isInfoEnabled()) {
        LOG.info("Cluster resize: Local cache sweep complete. " +
                 "Time[" + stopWatch.getTime() +
                 "]ms. " +
                 "Evicted order count: " +
                 getCacheDescription(getCache()) +
                 "[" +
                 evictedOrdersCount +
                 "] " +
                 getCacheDescription(getHistoricalCache()) +
                 "[" +
                 evictedOrdersCountHistorical +
                 "]" +
                 getCacheDescription(getRedoCache()) +
                 "[" +
                 evictedOrdersCountRedo +
                 "]");
      }
    } else {
      LOG.info("Old slot range does not overlap with new slot range - caches will be flushed completely");
      flushCache(getCache());
      flushCache(getRedoCache());
      flushCache(getHistoricalCache());
    }
  }
  
  private int removeOrdersFromCache(TreeCache cache, int oldClusterSlotSize, Range<Integer> oldLocalMemberSlotRange, int newClusterSlotSize, Range<Integer> newLocalMemberSlotRange) throws OMSException {
    int evictedOrderCount = 0;
    try {
      if (cache != null) {
        Node root = cache.get("/");
        if (root != null) {
          // Children are keyed by the Long order id, which is why createOrderFqn always builds the
          // fqn from a Long.
          Map<Long, Node> children = root.getChildren(true);
          if (children != null) {
            for (Long orderId : children.keySet()) {
              Node childNode = children.get(orderId);
              if (childNode.isMarkedForRemoval()) {
                // Skip nodes already marked for removal
                continue;
              }
              // check order belongs to local node
              int oldIndex = ClusterUtils.getClusterMemberSlot(orderId, oldClusterSlotSize);
              // An order whose old slot was outside the local range is stale and is evicted. An
              // order inside the range is kept only while its slot stays the same under the new
              // cluster size.
              if (oldLocalMemberSlotRange.contains(oldIndex)) {
                int newIndex = ClusterUtils.getClusterMemberSlot(orderId, newClusterSlotSize);
                if (newIndex != oldIndex) {
                  // The count is raised before removal, and removeOrderFromCache swallows cache
                  // errors, so it counts attempted evictions.
                  evictedOrderCount++;
                  removeOrderFromCache(cache, orderId.longValue(), "due to cluster resize");  
                } else {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug("Not removing order /"+orderId+" from "+getCacheDescription(cache)+" cache due to cluster resize");
                  }
                }  
              } else {
                evictedOrderCount++;
                removeOrderFromCache(cache, orderId.longValue(), "due to cluster resize - stale order");
              }
            }
          }
        }
      }
    } catch (CacheException x) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot retrieve root node from cache["+getCacheDescription(cache)+"]", x);
      }
    }
    return evictedOrderCount;
  }
  
  private static void flushCache(TreeCache cache) {
    if (cache!=null) {
      try {  
        LOG.info("Clearing "+getCacheDescription(cache)+" cache - Running");
        // Any failure is logged rather than thrown, so flushing one cache cannot stop the others
        // from being flushed.
        cache.getRoot().removeAllChildren();
        LOG.info("Clearing "+getCacheDescription(cache)+" cache - Completed");
      } catch (Exception e) {
        LOG.warn("Clearing "+getCacheDescription(cache)+" cache - Failed", e);
      }
    }
  }
  
  @Override
  public void removeOrderFromCache(long orderId) throws OMSException {
    removeOrderFromCache(getCache(), orderId, "");
  }

  @Override
  public void removeOrderFromRedoCache(long orderId) throws OMSException {
    removeOrderFromCache(getRedoCache(), orderId, "");
  }

  @Override
  public void removeOrderFromHistoricalCache(long orderId) throws OMSException {
    removeOrderFromCache(getHistoricalCache(), orderId, "");
  }
  
  /**
   * This is a no-op when the cache is null or the order is not cached. Cache errors are logged at
   * warn and not rethrown.
   */
  private void removeOrderFromCache(TreeCache cache, long orderId, String reason) throws OMSException {
    try {
      if (cache != null) {
        Node root = cache.get("/");
        if (root != null) {
          Long order = new Long(orderId);
          if (root.childExists(order)) {
            root.removeChild(new Long(orderId));
            if (LOG.isDebugEnabled()) {
              LOG.debug("Removed order /"+orderId+" from "+getCacheDescription(cache)+" cache "+reason);
            }
          }
        }
      }
    } catch (CacheException x) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot remove order from "+getCacheDescription(cache)+" cache orderId["+orderId+"]", x);
      }
    }
  }
 
  @Override
  public boolean orderInCache(long orderId) throws OMSException {
    return orderInCache(orderId, DataPerspective.current(), OrderCacheManager.AccessType.READ);
  }

  @Override
  public boolean orderInRedoCache(long orderId) throws OMSException {
    return orderInCache(orderId, getRedoCache());
  }

  @Override
  public boolean orderInHistoricalCache(long orderId) throws OMSException {
    return orderInCache(orderId, getHistoricalCache());
  }
  
  @Override
  public boolean orderInCache(long orderId, DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) throws OMSException {
    return orderInCache(orderId, getCache(dataPerspective, accessType));
  }
  
  @Override
  public boolean orderInCompensation(long orderId) throws OMSException{
    // The history is read from the newest entry back. The first COMPLETED, ABORTED or IN_PROGRESS
    // state gives false, and the first AMENDING or CANCELLING state gives true. Other states are
    // passed over, and an empty history gives false.
    if(orderInCache(orderId)){
      Node orderNode = getOrderNode(orderId);
      List<OrderStateTransaction> orderStateHistory = OrderHeaderFacade.getOrderStateHistory(orderNode);
      //Look back in the history and check the order state changes
        for(int i= orderStateHistory.size() -1;i>=0;i--){
          OrderStateTransaction orderStateTrans = orderStateHistory.get(i);
          String orderState =  orderStateTrans.getOrderState();
          if(OrderState.Type.valueAsString(OrderState.Type.COMPLETED).equals(orderState) || OrderState.Type.valueAsString(OrderState.Type.ABORTED).equals(orderState)){
            return false;
          }else if(OrderState.Type.valueAsString(OrderState.Type.IN_PROGRESS).equals(orderState)){
            return false;
          }
          else if(OrderState.Type.valueAsString(OrderState.Type.AMENDING).equals(orderState) || OrderState.Type.valueAsString(OrderState.Type.CANCELLING).equals(orderState)){
            return true;
          }
        }
      
    }else {
      // Unlike the other checks, an order that is not cached is reported as an error here rather
      // than as false.
      throw new OMSException("Error checking whether orderId["+orderId+"] is in cache.");
    }
    return false;
  }

  private static boolean orderInCache(long orderId, TreeCache cache) throws OMSException {
    
    /*
     * For the redo cache the presence of the "values" of the root node (index 0)
     * is checked; for the other caches the "Null" key of the order node.
     */
    try {
      Fqn orderFqn = createOrderFqn(orderId);
      // This compares by identity. Redo entries are detected by the "values" key of the order's
      // root node at index 0, and the other caches by the "Null" key on the order node.
      if(cache == getRedoCache()){
        Fqn fqn = appendFqn(orderFqn, "root", ROOT_INDEX);
        return (cache.get(fqn, "values", JBC_SUPPRESS_LOCKING) != null);
      }
      return (cache.get(orderFqn, "Null", JBC_SUPPRESS_LOCKING) != null);
    } catch (CacheException x) {
      String errorMsg =
        "Error checking whether order " + orderId + " is cached";
      LOG.error(errorMsg, x);
      throw new OMSException(errorMsg, x);
    }
  }
  
  protected static Node getOrderNode(long orderId) throws OMSException {
    return getOrderNode(orderId, DataPerspective.current(), OrderCacheManager.AccessType.READ);
  }
  
  private static Node getOrderNode(long orderId,
                                   DataPerspective dataPerspective,
                                   OrderCacheManager.AccessType accessType) throws OMSException {
    TreeCache cache = getCache(dataPerspective, accessType);
    return getOrderNode(orderId, cache);
  }
  
  private static Node getOrderNode(long orderId, TreeCache cache) throws OMSException {
    return getOrderNode(orderId, cache, "Null");
  }
  
  private static Node getOrderNode(long orderId, TreeCache cache, String dataPresenceKey) throws OMSException {
    try {
      Fqn orderFqn = createOrderFqn(orderId);
      return getOrderNode(orderFqn, cache, dataPresenceKey);
    } catch (CacheException x) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Error retrieving order from cache orderId[" + orderId + "]",
                  x);
      }
      throw new OMSException("Error retrieving order from cache orderId[" +
                             orderId + "]", x);
    }
  }
  
  protected static Node getOrderNode(Fqn orderFqn, TreeCache cache, String dataPresenceKey) throws CacheException {  
    if (LOG.isDebugEnabled()) {
      LOG.debug("Looking for order in cache at fqn["+orderFqn+"]");
    }
    // A node that exists without the presence key counts as not cached and yields null.
    Object ref = cache.get(orderFqn, dataPresenceKey);
    if (ref == null) {
      return null;
    } else {
      return cache.get(orderFqn);
    }
  }
  
  private static TreeCache getCache(DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) {
    // This must stay in step with getCacheDataType. CONTEMPORARY writes go to the redo cache and
    // CONTEMPORARY reads to the historical cache. Any other perspective throws
    // InvalidCacheTypeException.
    if (dataPerspective.getEnumValue() == DataPerspective.Type.CURRENT) {
      return getCache();
    } else if (dataPerspective.getEnumValue() == DataPerspective.Type.CONTEMPORARY) {
      return (accessType == OrderCacheManager.AccessType.WRITE) ? getRedoCache() : getHistoricalCache();
    } else if (dataPerspective.getEnumValue() == DataPerspective.Type.HISTORICAL) {
      return getHistoricalCache();
    } else {
      throw new InvalidCacheTypeException(dataPerspective.toString());
    }
  }
  
  private static OrderCacheManager.CacheDataType getCacheDataType(DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) {
    if (dataPerspective.getEnumValue() == DataPerspective.Type.CURRENT) {
      return OrderCacheManager.CacheDataType.LATEST;
    } else if (dataPerspective.getEnumValue() == DataPerspective.Type.CONTEMPORARY) {
      return (accessType == OrderCacheManager.AccessType.WRITE) ? OrderCacheManager.CacheDataType.LATEST : OrderCacheManager.CacheDataType.HISTORICAL;
    } else if (dataPerspective.getEnumValue() == DataPerspective.Type.HISTORICAL) {
      return OrderCacheManager.CacheDataType.HISTORICAL;
    } else {
      throw new InvalidCacheTypeException(dataPerspective.toString());
    }
  }

  private static boolean isHistoricalCacheDataType(DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) {
    return OrderCacheManager.CacheDataType.HISTORICAL == getCacheDataType(dataPerspective, accessType);
  }
  
  public static TreeCache getCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Order cache reference requested.");
    }
    // Double-checked lazy creation: the field is volatile, and the local copy means the usual path
    // reads the field once without locking. The other cache getters follow the same pattern.
    TreeCache result = orderCache;
    if (result == null) {
      synchronized(JBossOrderCacheManager.class) {
        result = orderCache;
        if (result == null) {
          orderCache = result =
              createCache("order", "META-INF/omscache-config.xml");
        }
      }
    }
    return result;
  }
  
  public static TreeCache getRedoCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Order redo cache reference requested.");
    }
    TreeCache result = orderRedoCache;
    if (result == null) {
      synchronized(JBossOrderCacheManager.class) {
        result = orderRedoCache;
        if (result == null) {
          orderRedoCache = result =
              createCache("redo order", "META-INF/omsredocache-config.xml");
        }
      }
    }
    return result;
  }
  
  public static TreeCache getHistoricalCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Order historical cache reference requested.");
    }
    TreeCache result = orderHistoricalCache;
    if (result == null) {
      synchronized(JBossOrderCacheManager.class) {
        result = orderHistoricalCache;
        if (result == null) {
          orderHistoricalCache = result =
              createCache("historical order", "META-INF/omshistcache-config.xml");
        }
      }
    }
    return result;
  }

  private static TreeCache getClosedOrderCache() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("closed order cache reference requested.");
    }
    TreeCache result = closedOrderCache;
    if (result == null) {
      synchronized(JBossOrderCacheManager.class) {
        result = closedOrderCache;
        if (result == null) {
          // The parameters default to 10000 entries and a timeout of 60 when they are not set in
          // the metadata.
          int cacheSize =
              MetaDataManager.getMetaData().getParameterAsInt("ClosedOrderCacheMaxEntries",
                                                10000);
          int cacheTimeToLive =
              MetaDataManager.getMetaData().getParameterAsInt("ClosedOrderCacheTimeout",
                                                60);
          closedOrderCache = result =
              createCache("closed order",
                          "META-INF/omsclosedcache-config.xml",
                          cacheSize, cacheTimeToLive);
        }
      }
    }
    return result;
  }

  public static void destroyCache() {
    // Each field is cleared after its cache is stopped, so a later getter call creates a fresh
    // cache from its config file.
    destroyCache(orderCache);
    orderCache = null;
    destroyCache(orderRedoCache);
    orderRedoCache = null;
    destroyCache(orderHistoricalCache);
    orderHistoricalCache = null;
    destroyCache(closedOrderCache);
    closedOrderCache = null;
  }
  
  private static void destroyCache(TreeCache cache) {
    if (cache != null) {
      synchronized(JBossOrderCacheManager.class) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Stopping "+getCacheDescription(cache)+" cache - Running");
        }
        cache.stopService();
        cache.destroyService();
        if (LOG.isInfoEnabled()) {
          LOG.info("Stopping "+getCacheDescription(cache)+" cache - Completed");
        }
      }
    }
  }
  
  protected static Fqn createOrderFqn(long orderId) {
    // The order's fqn is the single Long id element; every other node fqn is built under it with
    // appendFqn.
    return createOrderFqn(new Long(orderId));
  }
  
  private static Fqn createOrderFqn(Long orderId) {
    return new Fqn(orderId);
  }

  public static Fqn appendFqn(Fqn parentFqn, String mnemonic, Long nodeIndex) {
    // Each level adds a (mnemonic, index) pair, which the fqn parsing helpers above rely on.
    Fqn fqn = new Fqn(parentFqn, mnemonic, nodeIndex);
    return fqn;
  }
  
  @Override
  public CachedOrder getCachedOrder(MetaData metadata,
                                    XMLDataFormatFactory formatFactory,
                                    long orderId,
                                    long reqDomainId) throws OMSException,
                                                             SQLException {
    Node orderNode = getOrderNode(orderId);
    if (orderNode == null) {
      // The order is loaded on a miss and then read again. The header node comes separately from
      // OrderHeaderFacade.
      loadOrderInCache(metadata, orderId, reqDomainId);
      orderNode = getOrderNode(orderId);
    }
    
    Node orderHeaderNode = OrderHeaderFacade.getOrderNode(orderId);
    // Exclusion checks run against the cached header's domain before any order data is assembled
    // into the result.
    runEntityOrderExclusionChecks(orderId, reqDomainId, OrderHeaderFacade.getDomainId(orderHeaderNode));
       
    CachedOrder order = new CachedOrder(orderId, OrderHeaderFacade.getReference(orderHeaderNode),
                                        OrderHeaderFacade.getNumberOfRemarks(orderHeaderNode),
                                        OrderHeaderFacade.getPriority(orderHeaderNode),
                                        OrderHeaderFacade.getOrderState(orderHeaderNode),
                                        OrderHeaderFacade.getOrderTargetState(orderHeaderNode),
                                        getOrderTypeNSource(orderId),
                                        OrderHeaderFacade.getQueuedAmendmentOrderID(orderHeaderNode),
                                        OrderHeaderFacade.getQueuedAmendmentHistID(orderHeaderNode),
                                        OrderHeaderFacade.getQueuedAmendmentCompensationID(orderHeaderNode),
                                        OrderHeaderFacade.getQueuedAmendmentCompensationType(orderHeaderNode),
                                        OrderHeaderFacade.getQueuedAmendmentUsername(orderHeaderNode),
                                        createOrderDocument(metadata, formatFactory, orderId),
                                        OrderHeaderFacade.getRequestedDeliveryDate(orderHeaderNode),
                                        OrderHeaderFacade.getExpectedStartDate(orderHeaderNode),
                                        OrderHeaderFacade.getExpectedDuration(orderHeaderNode),
                                        OrderHeaderFacade.getExpectedOrderCompletionDate(orderHeaderNode),
                                        OrderHeaderFacade.getCompensationStage(orderNode),
                                        OrderHeaderFacade.getCreationDate(orderHeaderNode),
                                        OrderHeaderFacade.getStartDate(orderHeaderNode));
    order.setDomainId(OrderHeaderFacade.getDomainId(orderHeaderNode));
    return order;
  }
}
