package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderModifiedException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.OrderUpdater;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.visitor.CacheVisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.Log4JOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.UnaccountedChildrenGroupVisitor;
import com.brivanex.oms.handler.order.visitor.base.XMLOrderVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.OrderViewTemplate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.model.datadictionary.complextype.viewnode.ComplexRootViewNode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;

public class JBossOrderCacheManager extends AbstractOrderCacheManager {

  private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);

  /**
   * Applies deletes, then updates, then creates to the cached copy of an order. If the order is
   * not cached, nothing happens. deleteNodes, updateNodes and createNodes may all be modified in
   * place.
   */
  private void updateOrderData (
      MetaData metadata,
      OrderViewTemplate viewTemplate,
      long orderId, 
      boolean forceSave, 
      Collection<UpdateNodeSQLData> updateNodes, 
      Collection<DeleteNodeSQLData> deleteNodes, 
      Collection<CreateNodeSQLData> createNodes,
      DataPerspective cacheDataPerspective,
      DataPerspective originatorDataPerspective) throws OrderUpdateFailedException, OrderModifiedException, OMSException {

    TreeCache cache = getCache(cacheDataPerspective, OrderCacheManager.AccessType.WRITE);
    // True when the current cache is being written on behalf of another perspective. Only in that
    // case may the cache lack nodes, or hold extra ones, compared with the originator.
    boolean isPropagatedToCurrentPerspective = (DataPerspective.Type.CURRENT == cacheDataPerspective.getEnumValue())
         && (DataPerspective.Type.CURRENT != originatorDataPerspective.getEnumValue());

    // History is written only together with the current cache.
    boolean propagateToHistoryCache = (DataPerspective.Type.CURRENT == cacheDataPerspective.getEnumValue());
    
    Node orderNode = getOrderNode(orderId, cache);
    if(orderNode != null) {
      
      // Trace dump of the order before the change. Any failure here is logged and never stops the
      // update.
      if(LOG.isTraceEnabled()) {
        try {
          DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
          XMLOrderVisitor xmlVisitor = new XMLOrderVisitor(formatFactory, NO_PIVOT_NODES, NO_PIVOT_NODES, false);
          OrderVisitor visitor = new Log4JOrderVisitor();
          
          this.visitOrder(orderNode.getFqn(), viewTemplate.getRootViewNode(), visitor, cacheDataPerspective, OrderCacheManager.AccessType.WRITE);
          this.visitOrder(orderNode.getFqn(), viewTemplate.getRootViewNode(), xmlVisitor, cacheDataPerspective, OrderCacheManager.AccessType.WRITE);
          try {
            LOG.trace("\n" + XMLHelper.prettyPrintXML(xmlVisitor.getOrderDataXML().toString()));
          } 
          catch(Throwable x) {
            LOG.warn(x.getLocalizedMessage(), x);
            LOG.trace("\n" + xmlVisitor.getOrderDataXML().toString());
          }
        } 
        catch( Throwable x) {
          LOG.warn(x.getLocalizedMessage(), x);
        }
      }
      
      // Indexes already scheduled for deletion. The visitor uses them to skip children that are
      // already accounted for.
      Set<Long> allDeleteNodesIndexes = new HashSet<Long>();
      for(DeleteNodeSQLData element : deleteNodes) {
        allDeleteNodesIndexes.add(new Long(element.getIndex()));
      }
      
      List<DeleteNodeSQLData> outOfPerspectiveDependentDeleteList = new LinkedList<DeleteNodeSQLData>();
      List<DeleteNodeSQLData> danglingReferenceDeleteList = new LinkedList<DeleteNodeSQLData>();
      for(DeleteNodeSQLData deleteNode : deleteNodes) {
        // Value nodes are not searched for dependent children or dangling references.
        if(!deleteNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
          try { 
            if( isPropagatedToCurrentPerspective ) {
              collectMissingDeleteChildren(metadata, orderNode.getFqn(), deleteNode, allDeleteNodesIndexes, outOfPerspectiveDependentDeleteList, originatorDataPerspective, OrderCacheManager.AccessType.WRITE);
            }
            
            collectDanglingReferences(cache, viewTemplate, deleteNode, allDeleteNodesIndexes, danglingReferenceDeleteList);
          }
          catch(CacheException  x) {
            if(LOG.isWarnEnabled()) {
              LOG.warn("Cache update failure: Cannot remove node fqn[" + deleteNode.getDeletedNodeFqn() + "] on orderId[" + orderId + "]", x);
            }
          }
        }
      }
      
      if(CollectionUtils.isNotEmpty(danglingReferenceDeleteList)) {
        deleteNodes.addAll(danglingReferenceDeleteList);
      }
      
      // Dependent children found only in the current perspective are put ahead of the requested
      // deletes, so they leave the cache before their parent groups. Any dangling references added
      // above stay at the end of the list.
      if(CollectionUtils.isNotEmpty(outOfPerspectiveDependentDeleteList)) {
        outOfPerspectiveDependentDeleteList.addAll(deleteNodes);
        deleteNodes.clear();
        deleteNodes.addAll(outOfPerspectiveDependentDeleteList);
      }
      
      for(DeleteNodeSQLData deleteNode : deleteNodes) {
        Fqn fqn = deleteNode.getDeletedNodeFqn();
        if(LOG.isDebugEnabled()) {
          LOG.debug("Removing deleted node from cache fqn[" + fqn.toString() + "]");
        }
        try { 
          if(deleteNode.getViewNode().isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
            removeValueNodeFromCache(cache, fqn, new Long(deleteNode.getViewNode().getNodeID()), deleteNode.getIndex(), propagateToHistoryCache);
          }
          else {
            removeGroupNodeFromCache(orderId, cache, fqn, deleteNode.getViewNode(), propagateToHistoryCache);
          }
        }
        catch(CacheException x) {
          if(LOG.isWarnEnabled()) {
            LOG.warn("Cache update failure: Cannot remove node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
          }
        }
      }
      
      Node orderRootNode = null;
      // An explicit iterator is needed because an update may be moved to createNodes.
      for(Iterator<UpdateNodeSQLData> it = updateNodes.iterator(); it.hasNext();) {
        UpdateNodeSQLData updateNode = it.next();
        DataInstance dataInstance = updateNode.getUpdatedDataInstance();
        Fqn fqn = (Fqn)dataInstance.getCacheKey();
        if(LOG.isTraceEnabled()) {
          LOG.trace("Updating cache of changed node fqn[" + fqn.toString() + "] updateNode[" + updateNode + "]");
        }
        try { 
          if(dataInstance.isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
            Object cachedValue = getValueNodeFromCache(cache, fqn, new Long(dataInstance.getNodeID()), new Long(dataInstance.getIndex()));

            // A value missing from the current cache is expected when propagating, so the update
            // becomes a create and is removed from updateNodes. In any other case a missing value
            // is an error.
            if( cachedValue == null ) {
              if( isPropagatedToCurrentPerspective ) {
                OrderUpdater.convertUpdateToCreate(createNodes,updateNode);
                it.remove();
                continue;
              } else {
                // the node is missing from the cache and the update is not propagated to current
                throw new NodeNotFoundException("Attempt to retrieve non-existent node from cache parentFqn[" + fqn + "] nodeId[" + new Long(dataInstance.getNodeID()) + "] nodeIndex[" + new Long(dataInstance.getIndex()) + "]");
              }
            }

            if(dataInstance.isNumericStorage()) {
              // Optimistic check: unless forceSave is set, the cached value must still equal the
              // old value the caller read. Numeric values are compared as doubles parsed from the
              // cached value's string form.
              if((!forceSave) && new Double(cachedValue.toString()).doubleValue() != updateNode.getOldNumValue()) {
                throw new OrderModifiedException(
                  orderId, 
                  -1, 
                  viewTemplate.getID(), 
                  "Order value for node [" + fqn.toString() + "/"  + dataInstance.getMnemonic() + "/" + dataInstance.getNodeID()+ "] has been modified. cache value[" + cachedValue + "] old value[" + updateNode.getOldNumValue() + "] new value[" + updateNode.getNewNumValue()+ "]"
                );
              }
              
              addValueNodeToCache(cache, fqn, new Long(updateNode.getOrderNodeId()), new Long(updateNode.getOrderNodeIndex()), new Double(updateNode.getNewNumValue()), propagateToHistoryCache);
            }
            else if(dataInstance.isClobStorage()) {
              if((!forceSave) && !cachedValue.equals(updateNode.getOldClobValue())){
                throw new OrderModifiedException(
                  orderId, 
                  -1, 
                  viewTemplate.getID(), 
                  "Order value for node [" + fqn.toString() + "/"  + dataInstance.getMnemonic() + "/" + dataInstance.getNodeID()+ "] has been modified. cache value[" + cachedValue + "] old value[" + updateNode.getOldClobValue()+ "] new value[" + updateNode.getNewClobValue()+ "]"
                );
              }
              
              addValueNodeToCache(cache, fqn, new Long(updateNode.getOrderNodeId()), new Long(updateNode.getOrderNodeIndex()), updateNode.getNewClobValue(), propagateToHistoryCache);
            }
            else {
              if((!forceSave) && !cachedValue.equals(updateNode.getOldTextValue())){
                throw new OrderModifiedException(
                  orderId, 
                  -1, 
                  viewTemplate.getID(), 
                  "Order value for node [" + fqn.toString() + "/"  + dataInstance.getMnemonic() + "/" + dataInstance.getNodeID()+ "] has been modified. cache value[" + cachedValue + "] old value[" + updateNode.getOldTextValue()+ "] new value[" + updateNode.getNewTextValue()+ "]"
                );
              }
              
              addValueNodeToCache(cache, fqn, new Long(updateNode.getOrderNodeId()), new Long(updateNode.getOrderNodeIndex()), updateNode.getNewTextValue(), propagateToHistoryCache);
            }
          }
          else if( dataInstance.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
            Object cachedValue = getValueNodeFromCache(cache, fqn, new Long(dataInstance.getNodeID()), new Long(dataInstance.getIndex()));
            if((!forceSave) && !cachedValue.equals(updateNode.getOldTextValue())){
              throw new OrderModifiedException(
                orderId, 
                -1, 
                viewTemplate.getID(), 
                "Order value for node [" + fqn.toString() + "/"  + dataInstance.getMnemonic() + "/" + dataInstance.getNodeID()+ "] has been modified. cache value[" + cachedValue + "] old value[" + updateNode.getOldTextValue()+ "] new value[" + updateNode.getNewTextValue()+ "]"
              );
            }
            
            // The order root group, at index 0, is looked up once and reused by every reference
            // update and create.
            if(orderRootNode == null ) {
              orderRootNode = findGroupNodeByIndex(orderNode, 0);
            }
            addReferenceNodeToCache(metadata, cache, fqn, orderRootNode, updateNode.getOrderNodeId(), updateNode.getOrderNodeIndex(), updateNode.getNewTextValue(), false, null, propagateToHistoryCache, cacheDataPerspective);
          }
          else {
            // update to a group node?
            throw new RuntimeException("Found the code that does update to a group node!!!");
          }
        }
        catch(CacheException x) {
          LOG.error("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
          throw new OrderUpdateFailedException("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
        }
      }
      
      if(!createNodes.isEmpty()) {
        if(orderRootNode == null ) {
          orderRootNode = findGroupNodeByIndex(orderNode, 0);
        }
        
        // Shared with getFqn and getParentFqn so that nodes created in this batch can be located
        // by index.
        Map<Long, Fqn> fqnMap = new HashMap<Long, Fqn>();
        // A TreeMap keeps parked creates sorted by node index. A later entry for the same index
        // replaces the earlier one.
        Map<Long, CreateNodeSQLData> missedNodes = new TreeMap<Long, CreateNodeSQLData>();
        // Keeps the order of first attempt and drops duplicate creates.
        Set<CreateNodeSQLData> unresolvedReferences = new LinkedHashSet<CreateNodeSQLData>();
        
        for(Iterator<CreateNodeSQLData> it = createNodes.iterator(); it.hasNext();) {
          CreateNodeSQLData createNode = it.next();
          ViewNode viewNode = createNode.getViewNode();
          Fqn fqn = getFqn(viewNode, fqnMap, createNode, orderRootNode);
          
          if(LOG.isTraceEnabled()) {
            LOG.trace("Creating new node in cache with fqn[" + fqn.toString() + "] createNode[" + createNode + "]");
          }
           
          // The current cache may lack parent groups that the originating perspective still has.
          // Missing parents are recreated first. The create is then taken out of createNodes and
          // parked in missedNodes, but it is still written to the cache below.
          if(isPropagatedToCurrentPerspective) {
            ObjectHolder<ViewNode> parentNode = new ObjectHolder<ViewNode>(viewNode.getParent());
            
            // A complex-type root view node is skipped. Its parent stands for the parent instance.
            if( parentNode.getObject() instanceof ComplexRootViewNode )
              parentNode.setObject(parentNode.getObject().getParent());
            
            if(!checkCreateDeletedParents(cache, fqnMap, createNode.getParentNode(), viewTemplate, missedNodes, propagateToHistoryCache, parentNode.getObject())) {
              it.remove();
              missedNodes.put(new Long(createNode.getOrderNodeIndex()), createNode);
            }
          }
          
          try {
            // "V" creates a value, "R" creates a reference, and any other type creates a group.
            if("V".equals(createNode.getOrderType())) {
              if(viewNode.isNumericStorage()) {
                addValueNodeToCache(cache, fqn, new Long(createNode.getOrderNodeId()), new Long(createNode.getOrderNodeIndex()), new Double(createNode.getNumValue()), true, viewNode, propagateToHistoryCache);
              }
              else if(viewNode.isClobStorage()) {
                addValueNodeToCache(cache, fqn, new Long(createNode.getOrderNodeId()), new Long(createNode.getOrderNodeIndex()), createNode.getClobValue(), true, viewNode, propagateToHistoryCache);
              }
              else {
                addValueNodeToCache(cache, fqn, new Long(createNode.getOrderNodeId()), new Long(createNode.getOrderNodeIndex()), createNode.getTextValue(), true, viewNode, propagateToHistoryCache);
              }
            } else if( "R".equals(createNode.getOrderType()) ) {
              if( orderRootNode == null ) {
                orderRootNode = findGroupNodeByIndex(orderNode, 0);
              }
              // references that cannot be resolved yet are retried after all nodes are created
              if( !addReferenceNodeToCache(metadata, cache, fqn, orderRootNode, createNode.getOrderNodeId(), createNode.getOrderNodeIndex(), createNode.getTextValue(), true, viewNode, propagateToHistoryCache, cacheDataPerspective)) {
                unresolvedReferences.add(createNode);
              }
            } else {
              addGroupNodeToCache(cache, fqn, true, viewNode, propagateToHistoryCache, createNode.getComplexTypeRootNodeId());
            }
          }
          catch(CacheException x) {
            LOG.error("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
            throw new OrderUpdateFailedException("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);            
          }
        }
        
        // if we get here - we should retry unresolved references
        Iterator<CreateNodeSQLData> it = unresolvedReferences.iterator();
        while(it.hasNext()) {
          CreateNodeSQLData createNode = it.next();
          ViewNode viewNode = createNode.getViewNode();
          Fqn fqn = getFqn(viewNode, fqnMap, createNode, orderRootNode);
          
          try {
            if( orderRootNode == null ) {
              orderRootNode = findGroupNodeByIndex(orderNode, 0);
            }
            // last attempt
            if( !addReferenceNodeToCache(metadata, cache, fqn, orderRootNode, new Long(createNode.getOrderNodeId()), new Long(createNode.getOrderNodeIndex()), createNode.getTextValue(), true, viewNode, propagateToHistoryCache, cacheDataPerspective)) {
              // A reference still unresolved after the retry is only logged. The rest of the
              // update continues.
              LOG.error("Unable to resolve value [" + createNode.getTextValue()+ "] for reference with index [" + createNode.getOrderNodeIndex() + "]");
            }
          }
          catch(CacheException x) {
            LOG.error("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);
            throw new OrderUpdateFailedException("Cache update failure: Cannot update node fqn[" + fqn.toString() + "] on orderId[" + orderId + "]", x);            
          }
        }
        
        // Restored parents and creates parked behind them go back into createNodes after the
        // remaining creates, in ascending node index order.
        createNodes.addAll(missedNodes.values());
      }
    }
    else if(LOG.isDebugEnabled()) {
      LOG.debug("Order " + orderId + " not in cache, update of order cache not required");
    }
  }

  /**
   * Returns true when there is no parent, or when the parent is in the cache and not itself
   * awaiting restore in missedNodes. Otherwise it recreates the parent group and records it in
   * missedNodes, then returns false.
   */
  private static boolean checkCreateDeletedParents(
      TreeCache cache, 
      Map<Long, Fqn> fqnMap, 
      DataInstance parentNode, 
      OrderViewTemplate viewTemplate,
      Map<Long, CreateNodeSQLData> missedNodes,
      boolean updateHistory,
      ViewNode viewNode
      ) throws OrderUpdateFailedException, OMSException 
  {
    if(parentNode == null) {
      return true;
    }
    
    Fqn parentFqn = getParentFqn(fqnMap, parentNode.getIndex(), (Fqn)parentNode.getCacheKey());
    try {
      Node parentCacheNode = cache.get(parentFqn);
      if(parentCacheNode != null) {
        // a parent that is itself in missedNodes is still to be restored
        return (missedNodes.get(new Long(parentNode.getIndex())) == null);
      }
      else {
        ObjectHolder<ViewNode> parentViewNode = new ObjectHolder<ViewNode>(viewNode.getParent());
        
        if( parentViewNode.getObject() instanceof ComplexRootViewNode ) {
          parentViewNode.setObject(parentViewNode.getObject().getParent());
        }

        // Ancestors are restored first so the parent has somewhere to go. The recursive result is
        // ignored because this level already returns false.
        checkCreateDeletedParents(cache, fqnMap, parentNode.getParent(), viewTemplate, missedNodes, updateHistory, parentViewNode.getObject());
        ObjectHolder<Long> complexRootId = new ObjectHolder<Long>(null);
        
        // Only a complex-type root carries a complex type id, looked up by name and namespace.
        // Other groups are added with a null id.
        if( viewNode.isRootComplexType() ) {
          ComplexTypeNamespaceResolver ctResolver = ComplexTypeNamespaceResolver.getInstance();
          NamespaceManager namespaceMgr = ctResolver.getNamespaceManager();
          Long complexTypeId = namespaceMgr.getComplexTypeId(viewNode.getComplexTypeName(), viewNode.getComplexTypeNamespace());
          complexRootId.setObject(complexTypeId);
        }
        
        addGroupNodeToCache(cache, parentFqn, true, viewNode, updateHistory, complexRootId.getObject());
        // The restored parent is recorded as a create with a 0.0 numeric value and no text or clob
        // value.
        missedNodes.put(new Long(parentNode.getIndex()), new CreateNodeSQLData(parentNode, 0.0, null, null, null, complexRootId.getObject()));
      }
    }
    catch(CacheException x) {
      // A cache failure while checking or restoring parents aborts the update.
      throw new OrderUpdateFailedException("Cache update failure:  cannnot check parent existence fqn[" + parentFqn.toString() + "]", x);
    }
    
    return false;
  }

  /**
   * Visits the deleted group in the current cache with read access. Each child the visitor returns
   * is added to missingDeleteItems through OrderUpdater.addDeleteNodeToList, which also receives
   * the shared index set.
   */
  private static void collectMissingDeleteChildren(
      MetaData metadata,
      Fqn orderFqn,
      DeleteNodeSQLData deleteNode,
      Set<Long> allDeleteNodesIndexes,
      Collection<DeleteNodeSQLData> missingDeleteItems,
      DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) throws OMSException, CacheException {
    
    Fqn groupFqn = deleteNode.getDeletedNodeFqn();
    
    DataBaseFormatFactory formatFactory = DataBaseFormatFactory.instance();
    UnaccountedChildrenGroupVisitor visitor = new UnaccountedChildrenGroupVisitor(
        new DataInstanceGroupVisitor(metadata, formatFactory, groupFqn, NO_PIVOT_NODES, NO_PIVOT_NODES, 6, dataPerspective, accessType), 
        allDeleteNodesIndexes,
        deleteNode.getIndex()
    );

    // The first element of the order Fqn is cast to the Long order id.
    CacheVisitorNodeInfo visitorNodeInfo = new CacheVisitorNodeInfo((Long)orderFqn.get(0),deleteNode.getViewNode(),orderFqn,null,null, null, null, null);
    // The last element of a group Fqn is cast to the Long node index.
    visitorNodeInfo.setNodeIndex((Long)groupFqn.getLast());
    visitGroupNodeInstance(
        getCache(),
        DataPerspective.current(), OrderCacheManager.AccessType.READ,
        getGroupNode(groupFqn),
        deleteNode.getViewNode(),
        visitor,
        visitorNodeInfo,
        true, 
        false
     );
    
    // A null root instance means nothing was visited, and nothing is added.
    if(visitor.getRootDataInstance() != null) {
      for(DataInstance childNode : visitor.getRootDataInstance().getChildren()) {    
        OrderUpdater.addDeleteNodeToList(childNode, null, 0.0, null, false, allDeleteNodesIndexes, missingDeleteItems, formatFactory);
      }
    }
  }

}
