package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.visitor.CacheVisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataPerspective;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.helper.ViewNodeFinder;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.OrderedMapIterator;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;

public class JBossOrderCacheManager extends AbstractOrderCacheManager
{
   /**
    * Index of the single root group instance under an order.
    */
   public static final Long ROOT_INDEX = new Long(0L);
   private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);

   /**
    * Removes the value at nodeIndex from the bag stored under nodeId on parentFqn. Returns the
    * removed value, or null if there was none.
    */
   private static Object removeValueNodeFromCache(TreeCache cache, Fqn parentFqn, Long nodeId, Long nodeIndex, boolean updateHistory)
      throws CacheException,
             OrderUpdateFailedException
   {
      try
      {
         // The cached map is not changed in place. Its entries are copied into a new
         // ListOrderedMap, the index is removed, and the copy is put back. The remaining indices
         // keep their order.
         Map<Long, Object> oldValues = (Map)cache.get(parentFqn, nodeId);
         Map<Long, Object> newValues = new ListOrderedMap();
         Object            oldValue = null;
         // With no stored bag, an empty map is still stored and null is returned.
         if (oldValues != null)
         {
            newValues.putAll(oldValues);
            oldValue = newValues.remove(nodeIndex);
         }
         cache.put(parentFqn, nodeId, newValues);
         // History is written after the cache put, with null values. A failure there other than
         // CacheException is wrapped in OrderUpdateFailedException.
         if (updateHistory)
            addToHistoryCache(parentFqn, DataPerspective.LATEST_IN_HISTORY, DataPerspective.LATEST_IN_HISTORY, nodeId, nodeIndex, null, null);
         return oldValue;
      }
      catch (CacheException x)
      {
         // A CacheException is logged and rethrown unchanged; every other exception is wrapped.
         if (LOG.isErrorEnabled())
            LOG.error("Caught exception removing value to cache fqn["+parentFqn+"] nodeId["+nodeId+"] nodeIndex["+nodeIndex+"]", x);
         throw x;
      }
      catch (Exception x)
      {
         throw new OrderUpdateFailedException("Cache update failure", x);
      }
   }   
   
   /**
    * Builds the order's fqn from its id and walks it starting at the root view node.
    */
   @Override
   public void visitOrder(long orderId,
                          ViewNode rootViewNode,
                          OrderVisitor orderVisitor,
                          DataPerspective dataPerspective, OrderCacheManager.AccessType accessType)
      throws OMSException
   {
      Fqn orderFqn = createOrderFqn(orderId);
      visitOrder(orderFqn, rootViewNode, orderVisitor, dataPerspective, accessType);
   }
   
   private static OrderVisitor.Action visitOrder(TreeCache cache,
                                                 Node orderNode,
                                                 ViewNode rootViewNode,
                                                 OrderVisitor orderVisitor,
                                                 DataPerspective dataPerspective, OrderCacheManager.AccessType accessType)
      throws OMSException
   {
      // Only a ROOT view node starts a walk; any other view node returns NEXT without visiting.
      if (rootViewNode.isNodeType(MasterOrderTemplateNode.Type.ROOT))
      {
         // The root group has a single instance, at index 0.
         Node rootNode = findGroupNodeByIndex(orderNode, 0L);
         if (rootNode != null)
            return visitOrder(cache, ((Long)orderNode.getFqn().get(0)).longValue(), orderNode.getFqn(), rootNode, rootViewNode, orderVisitor, dataPerspective, accessType);
         throw new OMSException("Cannot locate root node in cache with fqn["+orderNode.getFqn()+"]");
      }
      
      return OrderVisitor.Action.NEXT;
   }

   
   private static void visitOrder(Fqn orderFqn, 
                                  ViewNode rootViewNode,
                                  OrderVisitor orderVisitor,
                                  DataPerspective dataPerspective, OrderCacheManager.AccessType accessType)
      throws OMSException
   {
      // For a view node that is not ROOT, nothing is visited and no error is raised.
      if (rootViewNode.isNodeType(MasterOrderTemplateNode.Type.ROOT))
      {
         // The holder lets the finally block exit exactly the context that was entered. If
         // entering fails, it still holds null at exit.
         ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
         try
         {
            sctx.setObject(SolutionContext.enterSolutionContext(rootViewNode.getCartridgeID()));
      
            TreeCache cache = getCache(dataPerspective, accessType);
            // The root instance lives at the order fqn, then the root mnemonic, then ROOT_INDEX.
            Fqn       fqn = appendFqn(orderFqn, rootViewNode.getMnemonic(), ROOT_INDEX);
            Node      rootNode = cache.get(fqn);
            
            // This OMSException is not a CacheException, so it passes out unwrapped; the solution
            // context is still exited.
            if (rootNode == null)
               throw new OMSException("Cannot locate root node in cache with fqn["+fqn.toString()+"]");
               
            // The visit result is not used here.
            visitOrder(cache, ((Long)orderFqn.get(0)).longValue(), orderFqn, rootNode, rootViewNode, orderVisitor, dataPerspective, accessType);
         }
         catch (CacheException x)
         {
            // Only cache failures are turned into an OMSException naming the order fqn.
            throw new OMSException("Error loading order from cache: "+orderFqn.toString(), x);
         }
         finally
         {
            SolutionContext.exitSolutionContext(sctx.getObject());
         }
      }
   }
   
   private static OrderVisitor.Action visitOrder(TreeCache cache,
                                                 long orderId,
                                                 Fqn orderFqn, 
                                                 Node rootNode,
                                                 ViewNode rootViewNode,
                                                 OrderVisitor orderVisitor,
                                                 DataPerspective dataPerspective, OrderCacheManager.AccessType accessType)
   {
      // The info describes the root group instance at ROOT_INDEX. Children are visited recursively
      // and references are followed.
      CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, rootViewNode, orderFqn, cache, dataPerspective, accessType, rootNode.getFqn(), rootNode);
      visitorNodeInfo.setNodeIndex(JBossOrderCacheManager.ROOT_INDEX);
      return visitGroupNodeInstance(cache, dataPerspective, accessType, rootNode, rootViewNode, orderVisitor, visitorNodeInfo, true);
   }

   /**
    * 
    * @param valueViewNode
    * @param nodeIndex - nodeIndex
    * @param cachedNodeInfo - the cached value of the node; for historical data this is either
    *                         a HistoricalOrderItemInfo or, for reference nodes, a ListOrderedMap
    *                         of historical values
    * @param dataPerspective
    * @param accessType
    * @param visitorNodeInfo
    * @throws CacheException
    */
   private static void fillVisitorValueNodeInfo(ViewNode valueViewNode, Long nodeIndex, Object cachedNodeInfo,
                                DataPerspective dataPerspective, OrderCacheManager.AccessType accessType,
                                CacheVisitorNodeInfo visitorNodeInfo) throws CacheException
   {
      // The same info object is reused for every value of a bag. Each call therefore resets the
      // view node, the index and the write-lock flag before the visitor sees it.
      visitorNodeInfo.setViewNode(valueViewNode);
      visitorNodeInfo.setNodeIndex(nodeIndex);
      visitorNodeInfo.setAcquireWriteLock(false);
      if (!isHistoricalCacheDataType(dataPerspective, accessType))
      {
         visitorNodeInfo.setFallout(null);
         visitorNodeInfo.setValue(cachedNodeInfo);
      }
      else
      {
         // get historical order item info which can be null if node is not in historical cache
         // it can happen only if reference node where node index for value in history cache is different
         // than visible index provided by reference node
         HistoricalOrderItemInfo histOrderItem = null;

         // not reference node
         if(visitorNodeInfo.getReferencedNodeInfo() == null)
         {
            histOrderItem = (HistoricalOrderItemInfo) cachedNodeInfo;
         }
         else
         {
            // For a reference node in history, the entry for the perspective's context and base
            // history id is picked. An empty map leaves no item.
            ListOrderedMap cacheValuesForNode = (ListOrderedMap) cachedNodeInfo;
            if (cacheValuesForNode.size() > 0)
               histOrderItem = getNodeHistoricalValue(cacheValuesForNode, dataPerspective.getContextID(), dataPerspective.getBaseHistID());
         }

         // Fallout is looked up even when no historical item was found.
         visitorNodeInfo.setFallout(getFalloutNode(visitorNodeInfo.getOrderFqn(), dataPerspective, accessType, nodeIndex, histOrderItem));
         if (histOrderItem != null)
            visitorNodeInfo.setValue(histOrderItem.getValue());
      }      
   }
   
   private static OrderVisitor.Action visitValueNode(ViewNode valueViewNode,
                                                     ListOrderedMap cacheValuesForNode, 
                                                     OrderVisitor orderVisitor, 
                                                     Fqn orderFqn, 
                                                     DataPerspective dataPerspective,
                                                     OrderCacheManager.AccessType accessType,
                                                     CacheVisitorNodeInfo visitorValueNodeInfo)
      throws CacheException
   {
      boolean acquireWriteLockForParent = false;
      
      // an empty value bag is not visited
      if (MapUtils.isNotEmpty(cacheValuesForNode))
      { 
         Map<Long, Collection<Long>> pivotNodes = orderVisitor.getFilteredNodes();
         int maxFilteredNodes = Integer.MAX_VALUE;
         boolean checkFilter = false;
         if (MapUtils.isNotEmpty(pivotNodes))
         {
            if (pivotNodes.containsKey(valueViewNode.getNodeID()))
            {
               checkFilter = true;
               maxFilteredNodes = pivotNodes.get(valueViewNode.getNodeID()).size();
            }
         }
         int nodeCount = 0;
         // Values are visited in the insertion order of the bag.
         OrderedMapIterator iterator = cacheValuesForNode.mapIterator();
         while (iterator.hasNext())
         {
            Long nodeIndex = (Long)iterator.next();
            if (checkFilter &&
                OrderViewAndData.getNodePivotCollectionStatus(pivotNodes, valueViewNode.getNodeID(), nodeIndex) == 2)
               // continue processing rest of nodes, if any
               continue;
            fillVisitorValueNodeInfo(valueViewNode, nodeIndex, iterator.getValue(), dataPerspective, accessType, visitorValueNodeInfo);
            try
            {
               // ANCESTOR and HALT_ERROR end the walk of this bag and are passed up; any other
               // result continues. A visitor exception is logged and the next value is visited,
               // but a CacheException from filling the info propagates.
               OrderVisitor.Action result = orderVisitor.visitValueNode(valueViewNode, visitorValueNodeInfo);
               if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                  return result;
            }
            catch (Exception x)
            {
               if (LOG.isWarnEnabled())
                  LOG.warn("Exception caught during visit of values for group node["+valueViewNode.getMnemonic()+"] OrderWalker will ignore this error and continue", x);
            }
            if (!acquireWriteLockForParent)
               acquireWriteLockForParent = visitorValueNodeInfo.getAcquireWriteLock();
            
            // A value whose visit threw still counts toward the filter limit.
            if (checkFilter)
            {
               nodeCount++;
               if (nodeCount >= maxFilteredNodes)
               {
                  break;
               }
            }
         }
      }
      return OrderVisitor.Action.NEXT;
   }
   
   private static OrderVisitor.Action visitGroupOrReferenceNode(long orderId,
                                                                TreeCache cache, 
                                                                ViewNode viewNode,
                                                                Node cacheParentNode, 
                                                                OrderVisitor orderVisitor,
                                                                Fqn orderFqn, 
                                                                DataPerspective dataPerspective,
                                                                OrderCacheManager.AccessType accessType,
                                                                boolean recursive,
                                                                boolean followReferences)
      throws CacheException, OMSException
   {
      // No child under the view node's mnemonic means no instances, so the walk moves on.
      Node mnemonicNode = (Node)cacheParentNode.getChild(viewNode.getMnemonic());
      if (mnemonicNode != null)
         return visitGroupOrReferenceNode2(orderId, cache, viewNode, mnemonicNode, orderVisitor, orderFqn, dataPerspective, accessType, recursive, followReferences);
      return OrderVisitor.Action.NEXT;
   }
   
   private static ViewNode getReferencedViewNode(TreeCache cache,
                                                 ViewNode viewNode, 
                                                 Fqn referencedNodeFqn)
      throws CacheException
   {
      // The view node for a cache fqn is searched from the root of viewNode's tree.
      return ViewNodeFinder.findViewNode(cache, referencedNodeFqn, viewNode.getRoot());
   }
   
   private static OrderVisitor.Action visitGroupOrReferenceNode2(long orderId, 
                                                                 TreeCache cache, 
                                                                 ViewNode viewNode,
                                                                 Node refOrGroupNode, 
                                                                 OrderVisitor orderVisitor,
                                                                 Fqn orderFqn, 
                                                                 DataPerspective dataPerspective,
                                                                 OrderCacheManager.AccessType accessType,
                                                                 boolean recursive,
                                                                 boolean followReferences)
      throws CacheException, OMSException
   {
      // Children are keyed by instance index; nodes marked for removal are skipped explicitly
      // below.
      Map<Object, Node> indexedGroupChildrenMap = refOrGroupNode.getChildren(true);
      Collection<Long>  visitorIndexFilters = orderVisitor.getCurrentLevelIndexFilters();
      
      if (indexedGroupChildrenMap != null)
      {
         Collection<? extends Object> keys;
         boolean forceResolveComplexType;
         // Index filters from the visitor replace the child key set, and filter keys with no child
         // are skipped below. With filters, complex types that cannot be matched from the cache
         // node are resolved by fqn.
         if (visitorIndexFilters != null)
         {
            keys = visitorIndexFilters;
            forceResolveComplexType = true;
         }
         else
         {
            keys = indexedGroupChildrenMap.keySet();
            forceResolveComplexType = false;
         }
         // set up based on current view node and visior
         Map<Long, Collection<Long>> pivotNodes = orderVisitor.getFilteredNodes();
         // If the visitor's filtered nodes name this view node, indices with pivot status 2 are
         // skipped. The walk stops once as many children have been visited as that collection
         // holds, so a collection of 3 stops after the third. Missing or removed children do not
         // count.
         int maxFilteredNodes = Integer.MAX_VALUE;
         boolean checkFilter = false;
         if (MapUtils.isNotEmpty(pivotNodes))
         {
            if (pivotNodes.containsKey(viewNode.getNodeID()))
            {
               checkFilter = true;
               maxFilteredNodes = pivotNodes.get(viewNode.getNodeID()).size();
            }
         }
         int  nodeCount= 0;
         
         /**
          * sort a copy of the keys if needed, do not sort the internal key set
          */
         if (orderVisitor.visitNodesInIndexOrder())
         {
            // The TreeSet copy sorts the keys and also drops duplicate filter indices. For
            // example, filters [5, 2, 5] visit 2 and then 5. A single key is not copied. Every key
            // must be a Long.
            if (keys.size() > 1)
               keys = new TreeSet<Object>(keys);
         }
         
         for (Object key : keys)
         {
            Long keyAsLong = (Long)key;
            if (checkFilter &&
                OrderViewAndData.getNodePivotCollectionStatus(pivotNodes, viewNode.getNodeID(), keyAsLong) == 2)
               // continue processing rest of nodes, if any
               continue;
            Node childIndexedNode = indexedGroupChildrenMap.get(key);
            /**
             * Do not process nodes that have been marked for removal
             */
            if (childIndexedNode == null || childIndexedNode.isMarkedForRemoval())
               continue;
            // A group child is visited with an info indexed by the last element of its fqn.
            // ANCESTOR and HALT_ERROR stop the loop and are passed up.
            if (viewNode.isNodeType(MasterOrderTemplateNode.Type.GROUP))
            {
               CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, viewNode, orderFqn, cache, dataPerspective, accessType, childIndexedNode.getFqn(), childIndexedNode);
               visitorNodeInfo.setNodeIndex((Long)childIndexedNode.getFqn().getLast());
               OrderVisitor.Action result = visitGroupNodeInstance(cache, dataPerspective, accessType, childIndexedNode, viewNode, orderVisitor, visitorNodeInfo, recursive, followReferences);
               if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                  return result;
            }
            else if (viewNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE))
            {
               NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
               ViewNode anchorNode = null;
               // For a root complex type the view node is used only if the cache node's
               // complexRootId names the same type and namespace. A cache node without
               // complexRootId is never visited.
               if (viewNode.isRootComplexType())
               {
                  // cache node is root node of complex type
                  Long complexTypeId = (Long)childIndexedNode.get("complexRootId");
                  if (complexTypeId != null)
                  {
                     String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeId);
                     String complexTypeNs = namespaceMgr.getComplexTypeNamespaceById(complexTypeId);
                     // the view node is the anchor only if it describes the same complex type
                     if (complexTypeName.equals(viewNode.getComplexTypeName()) &&
                         complexTypeNs.equals(viewNode.getComplexTypeNamespace()))
                        anchorNode = viewNode;
                  }
               }
               else
               {
                  Long complexTypeId = (Long)childIndexedNode.get("complexRootId");
                  if (complexTypeId != null)
                  {
                     String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeId);
                     String complexTypeNs = namespaceMgr.getComplexTypeNamespaceById(complexTypeId);
                     // can make static decision based on data in cache node
                     if (viewNode.isComplexTypeContainer())
                     {
                        anchorNode = viewNode.findAnchorNode(complexTypeName, complexTypeNs);
                     }
                     else
                        // complex type contains another complex types, must look at
                        // each complex type fqn
                        if (forceResolveComplexType)
                           anchorNode = ViewNodeFinder.findViewNode(cache, childIndexedNode.getFqn(), viewNode.getRoot());
                  }
               }
               // without an anchor node the cache node is not visited
               if (anchorNode != null)
               {
                  CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, anchorNode, orderFqn, cache, dataPerspective, accessType, childIndexedNode.getFqn(), childIndexedNode);
                  visitorNodeInfo.setNodeIndex((Long)childIndexedNode.getFqn().getLast());
                  OrderVisitor.Action result = visitGroupNodeInstance(cache, dataPerspective, accessType, childIndexedNode, anchorNode, orderVisitor, visitorNodeInfo, recursive, followReferences);
                  if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                     return result;
               }
            }
            else if (viewNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) && followReferences)
            {
               MasterOrderTemplateNode referencedMotNode = viewNode.getOrderTemplateNode().getReferencedMotNode();
               Fqn referencedNodeFqn = (Fqn)childIndexedNode.get("referencedFqn");
               // getFqnChild(1) keeps only the first element of the referenced fqn. That is the
               // level the visit methods read the order id from.
               CacheVisitorNodeInfo referencedNodeInfo = new CacheVisitorNodeInfo(orderId, viewNode, referencedNodeFqn.getFqnChild(1), cache, dataPerspective, accessType, referencedNodeFqn, null);
               
               // set up a reference to the referenced node also
               CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo(orderId, viewNode, orderFqn, cache, dataPerspective, accessType, referencedNodeFqn, null);
               visitorNodeInfo.setReferencedNodeInfo(referencedNodeInfo);
               referencedNodeInfo.setNodeIndex((Long)referencedNodeFqn.getLast());
               
               if (referencedMotNode.isNodeType(MasterOrderTemplateNode.Type.GROUP))
               {
                  Node referencedCacheNode = cache.get(referencedNodeFqn);
                  /**
                   * start with the view node that points to something, not what is pointed to
                   */
                  visitorNodeInfo.setNodeIndex((Long)childIndexedNode.getFqn().getLast());
                  ViewNode referencedViewNode = getReferencedViewNode(cache, viewNode, referencedNodeFqn);
                  visitorNodeInfo.setReferencedViewNode(referencedViewNode);
                  OrderVisitor.Action result = visitGroupNodeInstance(cache, dataPerspective, accessType, referencedCacheNode, viewNode, orderVisitor, visitorNodeInfo, recursive, followReferences);
                  if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                     return result;                     
               }
               else if (referencedMotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE))
               {
                  Node referencedCacheNode = cache.get(referencedNodeFqn);
                  visitorNodeInfo.setNodeIndex((Long)childIndexedNode.getFqn().getLast());
                  
                  // apply same logic as above to find root node of complext type
                  Long complexTypeId = (Long)referencedCacheNode.get("complexRootId");
                  if (complexTypeId != null)
                  {
                     ViewNode anchorViewNode = null;                        
                     NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
                     String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeId);
                     String complexTypeNs = namespaceMgr.getComplexTypeNamespaceById(complexTypeId);
                     if (viewNode.isRootComplexType())
                     {
                        // the view node is the anchor only if it describes the same complex type
                        if (complexTypeName.equals(viewNode.getComplexTypeName()) &&
                            complexTypeNs.equals(viewNode.getComplexTypeNamespace()))
                           anchorViewNode = viewNode;
                     }
                     else
                     {
                        if (viewNode.isComplexTypeContainer())
                        {
                           anchorViewNode = viewNode.findAnchorNode(complexTypeName, complexTypeNs);
                        }
                        else
                           // complex type contains another complex types, must look at
                           // each complex type fqn
                           if (forceResolveComplexType)
                              anchorViewNode = ViewNodeFinder.findViewNode(cache, childIndexedNode.getFqn(), viewNode.getRoot());
                     }
                     if (anchorViewNode != null)
                     {
                        ViewNode referencedViewNode = getReferencedViewNode(cache, viewNode, referencedNodeFqn);
                        visitorNodeInfo.setReferencedViewNode(referencedViewNode);
                        OrderVisitor.Action result = visitGroupNodeInstance(cache, dataPerspective, accessType, referencedCacheNode, anchorViewNode, orderVisitor, visitorNodeInfo, recursive, followReferences);
                        if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                           return result;                     
                     }
                  }
               }
               else if (referencedMotNode.isNodeType(MasterOrderTemplateNode.Type.VALUE))
               {
                  long referencedNodeId = referencedMotNode.getNodeID();
                  // The last element of the referenced fqn is the value index. Going through its
                  // text accepts any key whose string form is a number, so Integer 3 and String
                  // "3" both give 3L.
                  Long valueNodeIndex = Long.valueOf(String.valueOf(referencedNodeFqn.getLast()));
                  // getFqnChild(size-1) drops only that last element, leaving the fqn of the group
                  // that holds the value bag.
                  Fqn parentGroupFqn = referencedNodeFqn.getFqnChild(referencedNodeFqn.size()-1);
                  // get cache node
                  Node referencedCacheNode = cache.get(parentGroupFqn);
                  // Value bags are stored on the group node under the value node's id and keyed by
                  // index, the same layout removeValueNodeFromCache edits.
                  ListOrderedMap valuesForChild = (ListOrderedMap)referencedCacheNode.get(referencedNodeId);
                  Object value = valuesForChild.get(valueNodeIndex);
                  
                  // This call must come after setReferencedNodeInfo. In historical mode a set
                  // referenced info makes the cached value be read as a map of historical values.
                  // The index passed is the reference's own index, not the target's.
                  fillVisitorValueNodeInfo(viewNode, (Long)key, value, dataPerspective, accessType, visitorNodeInfo);
                  // The referenced info keeps the raw cached value, while the visitor info may get
                  // a value resolved from history.
                  referencedNodeInfo.setValue(value);
                  try
                  {
                     OrderVisitor.Action result = orderVisitor.visitValueNode(viewNode, visitorNodeInfo);
                     if (result == OrderVisitor.Action.ANCESTOR || result == OrderVisitor.Action.HALT_ERROR)
                        return result;
                  }
                  catch (Exception x)
                  {
                     if (LOG.isWarnEnabled())
                        LOG.warn("Exception caught during visit of values for group node["+viewNode.getMnemonic()+"] OrderWalker will ignore this error and continue", x);
                  }
               }
            }
            if (checkFilter)
            {
               nodeCount++;
               if (nodeCount >= maxFilteredNodes)
               {
                  break;
               }
            }
         }
      }
      return OrderVisitor.Action.NEXT;
   }



   /**
    * Visits the group instance described by visitorNodeInfo, which must be a CacheVisitorNodeInfo.
    * Infos built for references hold no node, so the node is then looked up by its fqn. The walk
    * is recursive and its result is not used.
    */
   public static void visitNode(VisitorNode visitorNodeInfo,
                                ViewNode viewNode, 
                                OrderVisitor orderVisitor)
      throws CacheException
   {
      CacheVisitorNodeInfo cacheVisitorNodeInfo = (CacheVisitorNodeInfo)visitorNodeInfo;
      Node node;
      if (cacheVisitorNodeInfo.getNode() != null)
         node = cacheVisitorNodeInfo.getNode();
      else
         node = cacheVisitorNodeInfo.getCache().get(cacheVisitorNodeInfo.getNodeFqn());
      visitGroupNodeInstance(cacheVisitorNodeInfo.getCache(), 
                             cacheVisitorNodeInfo.getDataPerspective(), 
                             cacheVisitorNodeInfo.getAccessType(),
                             node, 
                             viewNode,
                             orderVisitor, 
                             cacheVisitorNodeInfo, true);
   }
 
   /**
    *  Visits the group node instance, following references.
    */
   private static OrderVisitor.Action visitGroupNodeInstance(TreeCache cache, 
                                                             DataPerspective dataPerspective, OrderCacheManager.AccessType accessType,
                                                             Node groupNodeInstance, 
                                                             ViewNode groupViewNode,
                                                             OrderVisitor orderVisitor, 
                                                             CacheVisitorNodeInfo visitorNodeInfo,
                                                             boolean recursive)
   {
      
      // followReferences defaults to true.
      return visitGroupNodeInstance(cache,
                                    dataPerspective,
                                    accessType,
                                    groupNodeInstance,
                                    groupViewNode,
                                    orderVisitor,
                                    visitorNodeInfo,
                                    recursive,
                                    true);
   }
}
