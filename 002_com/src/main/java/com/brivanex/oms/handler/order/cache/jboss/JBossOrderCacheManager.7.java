package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.ReferenceFormat;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.base.BaseDataInstance;
import com.brivanex.oms.model.order.base.BaseVisualDataInstance;
import com.brivanex.oms.model.order.base.ReferenceDataInstance;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.handler.CircularDependencyException;
import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;

/**
 * Builds an order's cache tree and its DataInstance tree from node info holders, linking
 * references within the order and across orders.
 */
public class JBossOrderCacheManager extends AbstractOrderCacheManager {

    private static final Pattern REF_INDEX_ONLY_PATTERN = ReferenceFormat.REF_INDEX_ONLY_PATTERN;
    private static final Pattern REF_INDEX_AND_ORDER_ID_PATTERN = ReferenceFormat.REF_INDEX_AND_ORDER_ID_PATTERN;
    private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);
    private static final Long OWN_HISTORY = new Long(-1);


    /**
     * Finds the view node for a holder and stores it on the holder. Returns null without a view
     * template, when no parent holder has a view node yet, or when a reference value is not in the
     * index-only form. Only the first parent holder with a view node is consulted.
     */
    private static ViewNode resolveViewNode(OrderViewTemplate viewTemplate, NodeInfoHolder nodeInfoHolder, MultiValueMap<Long, NodeInfoHolder> nodeInfoHoldersByIndex){
    	
    	final ObjectHolder<ViewNode> foundViewNode = new ObjectHolder<ViewNode>(null);
    	
    	//Retrieve Nodes from view only if the view ordering is used
    	if (viewTemplate !=null){
    		//Retrieve the node
	        MasterOrderTemplateNode motNode = nodeInfoHolder.getMotNode();
	        
	        //Special case for root node
	        if (motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)){
	        	foundViewNode.setObject(viewTemplate.getRootViewNode());
	        	nodeInfoHolder.setViewNode(foundViewNode.getObject());
	        } else {	    	
		    	//Find the parent node info holders
		    	Collection<NodeInfoHolder> parentNodeInfoHolders =  nodeInfoHoldersByIndex.getCollection(nodeInfoHolder.getParentNodeIndex());
		        
		    	if(CollectionUtils.isNotEmpty(parentNodeInfoHolders)) {		    		
		    		//Loop over the parent node info holders
		    		for (NodeInfoHolder parentNodeInfoHolder : parentNodeInfoHolders){
		    			//Retrieve Parent node view
		    			ViewNode parentViewNode =parentNodeInfoHolder.getViewNode();
		    			// A parent not yet given a view node cannot place its child. If no parent
		    			// has one, the result stays null.
		    			if (parentViewNode==null){
		    				continue;
		    			}
		    			
		    			//Retrieve Path in view
		    			String childMnemonic = motNode.getMnemonic();
		    			
		    			if (motNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)){			    			
			    			
			    			//Now retrieve the view that matches the complex type
			    			Long complexTypeRootId = nodeInfoHolder.getComplexTypeRootId();
			    			
		    			    NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		    			    String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeRootId);
		    			    String namespace = namespaceMgr.getComplexTypeNamespaceById(complexTypeRootId);
			    			
			    			
			    			ViewNode childViewNode = parentViewNode.findChild(childMnemonic, complexTypeName, namespace);
			    			
			    			foundViewNode.setObject(childViewNode);
			    			nodeInfoHolder.setViewNode(childViewNode);
			    			break;		    			
		    			} else if (motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
		    				
		    				Object nodeValue = nodeInfoHolder.getNodeValue();
		    				String nodeValueString = String.valueOf(nodeValue);
		    				Matcher m = REF_INDEX_ONLY_PATTERN.matcher(nodeValueString);
		    				
		    				if (m.matches()) {
		    					Long nodeIndex = Long.valueOf(m.group(1));		    				
		    					Collection<NodeInfoHolder> referenceNodeInfoHolders =  nodeInfoHoldersByIndex.getCollection(nodeIndex);
		    					
		    					if(CollectionUtils.isNotEmpty(referenceNodeInfoHolders)) {		    		
		    						//Only the first referenced node is used
		    						for (NodeInfoHolder referenceNodeInfoHolder : referenceNodeInfoHolders){
		    							MasterOrderTemplateNode referenceMotNode = referenceNodeInfoHolder.getMotNode();
		    							
		    							if (referenceMotNode.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)){			    			
		    								
		    								//Now retrieve the view that matches the complex type
		    								Long complexTypeRootId = referenceNodeInfoHolder.getComplexTypeRootId();
		    								
		    								NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
		    								String complexTypeName = namespaceMgr.getComplexTypeNameById(complexTypeRootId);
		    								String namespace = namespaceMgr.getComplexTypeNamespaceById(complexTypeRootId);
		    								
		    								
		    								ViewNode childViewNode = parentViewNode.findChild(childMnemonic, complexTypeName, namespace);
		    								
		    								foundViewNode.setObject(childViewNode);
		    								nodeInfoHolder.setViewNode(childViewNode);
		    								break;
		    							} else {
		    								//Non complex type node
		    								ViewNode childViewNode = parentViewNode.findChild(childMnemonic, "omsAny", "urn:com:metasolv:oms:xmlapi:1");
		    								foundViewNode.setObject(childViewNode);
		    								nodeInfoHolder.setViewNode(childViewNode);
		    								break;
		    							}
		    						}	    									        
		    					}	    								
		    				}
		    				break;
		    			//non reference node
		    			} else {		    				
		    				ViewNode childViewNode = parentViewNode.findChild(childMnemonic, "omsAny", "urn:com:metasolv:oms:xmlapi:1");
		    				foundViewNode.setObject(childViewNode);
		    				nodeInfoHolder.setViewNode(childViewNode);
		    				break;		    				
		    			}
		    		}	    								        
		    	}		    							    	
	        }
    	}
    	return foundViewNode.getObject();
    }    
    
	/**
	 * Builds one node: its cache entry under orderFqn and, when requested and in view, its
	 * DataInstance. Returns the root instance if this call or its parent recursion built it,
	 * otherwise null.
	 */
	private static final DataInstance createDataTreeNode(OrderViewTemplate viewTemplate, NodeInfoHolder nodeInfoHolder,
            long orderID,
            Fqn orderFqn,
            TreeCache cache,
            MultiValueMap<Long, NodeInfoHolder> nodeInfoHoldersByIndex,
            Map<Long, Collection<Long>> pivotNodes,
            Map<Long, Fqn> fqnMap,
            Map<Long, DataInstance> dataInstanceMap,
            MultiValueMap<Long, UnresolvedReferenceNodeInfoHolder> unresolvedReferenceDIs,
            Set<Long> referencingOrderIDs,
            MultiValueMap<Long, Fqn> unresolvedReferenceFqns, int orderDataFormat, DataPerspective dataPerspective, OrderCacheManager.AccessType accessType, DataBaseFormatFactory formatFactory, MetaData metadata, boolean dataInstanceResultExpected, boolean canBuildDataInstanceOnTheFly) throws CacheException, OMSException, SQLException {
        DataInstance dataTreeRoot = null;
       
        //Nothing to do if this node has already been processed.
        if(nodeInfoHolder.isHasBeenProcessed()) {
            return dataTreeRoot;
        }

        //Check if there are things to be done for my parent nodes first
        if (!MasterOrderTemplateNode.Type.ROOT.equals(nodeInfoHolder.getNodeType())){
        	// Parents are built first, recursively, so their paths in fqnMap and their data
        	// instances exist before this node looks them up. dataTreeRoot may come back from that
        	// recursion when it reaches the root.
        	Collection<NodeInfoHolder> parentNodeInfoHolders =  nodeInfoHoldersByIndex.getCollection(nodeInfoHolder.getParentNodeIndex());
            if(CollectionUtils.isNotEmpty(parentNodeInfoHolders)) {
            	for (NodeInfoHolder parentNodeInfoHolder : parentNodeInfoHolders) {
            		if(!parentNodeInfoHolder.isHasBeenProcessed()) {
            			dataTreeRoot = createDataTreeNode(viewTemplate, parentNodeInfoHolder, orderID, orderFqn, cache, nodeInfoHoldersByIndex, pivotNodes, fqnMap, dataInstanceMap, unresolvedReferenceDIs,referencingOrderIDs, unresolvedReferenceFqns, orderDataFormat, dataPerspective, accessType, formatFactory, metadata, dataInstanceResultExpected, canBuildDataInstanceOnTheFly);
            		}
            	}
            }
        }
        final String dmlActionCode = nodeInfoHolder.getDmlAction();
        final long nodeID = nodeInfoHolder.getNodeID();
        final long nodeIndex = nodeInfoHolder.getNodeIndex();
        final MasterOrderTemplateNode.Type nodeType = nodeInfoHolder.getNodeType();
        final Object nodeValue = nodeInfoHolder.getNodeValue();
        final long parentNodeIndex = nodeInfoHolder.getParentNodeIndex();
        
        final Long complexTypeRootId = nodeInfoHolder.getComplexTypeRootId();
        MasterOrderTemplateNode motNode = nodeInfoHolder.getMotNode();     
        
        // When a view node resolves, its template node replaces the holder's for paths and
        // mnemonics. nodeType still comes from the holder.
        ViewNode viewNode = resolveViewNode(viewTemplate, nodeInfoHolder, nodeInfoHoldersByIndex);
        if (viewNode !=null){
        	motNode = viewNode.getOrderTemplateNode();
        }        	        
        
        final Fqn fqn;
        // Without an order path nothing is cached; only data instances may be built.
        if (orderFqn == null){
            fqn = null;
        } else  if (motNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
        	fqn = appendFqn(orderFqn, motNode.getMnemonic(), nodeIndex);
        } else {
        	Fqn parentFqn = fqnMap.get(parentNodeIndex);
            // Value nodes store their data on the parent's cache node instead of a node of their
            // own. When the parent has no path, neither does the value, and nothing is cached for
            // it.
            if(parentFqn != null && MasterOrderTemplateNode.Type.VALUE.equals(nodeType)) {
                fqn = parentFqn;
            } else if (parentFqn !=null) {
                fqn = appendFqn(parentFqn, motNode.getMnemonic(), nodeIndex);
            } else {
                fqn = null;
            }
        }

        final short nodePivotStatus =
            OrderViewAndData.getNodePivotCollectionStatus(pivotNodes, nodeID, nodeIndex);
        // Pivot status 2 keeps the node out of the view, and status 1 builds the instance as
        // locked.
        final boolean dataInView = (viewNode !=null && nodePivotStatus != 2);
        final boolean instanceIsLocked = (nodePivotStatus == 1);

        DataInstance dataInstance = null;
        DataInstance rootDataInstance = null;
        
        // Instances are built only when a result is wanted, on-the-fly building is allowed, and
        // the node is in the view. Otherwise only the cache is filled.
        if(dataInstanceResultExpected && (canBuildDataInstanceOnTheFly) && dataInView) {
            if(dataInView) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Data in view: " + motNode.getMnemonicPath() + " " + nodeIndex);
                }
            }
            
            if (motNode.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)) {
	            dataInstance = new ReferenceDataInstance(viewNode, nodeIndex, instanceIsLocked);
	            String nodeValueString = String.valueOf(nodeValue);
	            Matcher m = REF_INDEX_ONLY_PATTERN.matcher(nodeValueString);
	            Long nodeRefValueIndex = null;
	            if(m.matches()) {
	                nodeRefValueIndex = Long.valueOf(m.group(1));
	                DataInstance referredToDI = dataInstanceMap.get(nodeRefValueIndex);
	                if(referredToDI != null) {
	                    ((ReferenceDataInstance)dataInstance).setReferencedDataInstance(referredToDI);
	                } else {
	                    // The target instance does not exist yet. The reference waits under the
	                    // target's index and is linked when a non-reference instance with that
	                    // index is built below.
	                    unresolvedReferenceDIs.put(nodeRefValueIndex,
	                        new UnresolvedReferenceNodeInfoHolder(fqn, motNode, motNode.getReferencedMotNode(), (ReferenceDataInstance)dataInstance));
	                }
	            } else {
	                // A malformed reference is only logged here. If the node has a path, the cache
	                // step below throws for it.
	                LOG.error("Value '" + nodeValueString + "' for reference data instance '" +
	                    dataInstance + "' is invalid; value must be of the form: {<order_node_id>}");
	            }
	        } else {
	            if (isSet(orderDataFormat, 6)) {
	                dataInstance = new BaseVisualDataInstance(viewNode, nodeIndex, parentNodeIndex, instanceIsLocked);
	            } else {
	                dataInstance = new BaseDataInstance(viewNode, nodeIndex, parentNodeIndex, instanceIsLocked);
	            }
	            // Links every reference waiting for this index and removes it from the wait list,
	            // so each waiting reference is linked once.
	            Collection<UnresolvedReferenceNodeInfoHolder> referenceDIs = unresolvedReferenceDIs.getCollection(nodeIndex);
	            if(CollectionUtils.isNotEmpty(referenceDIs)) {
	                Iterator<UnresolvedReferenceNodeInfoHolder> i = referenceDIs.iterator();
	                while(i.hasNext()) {
	                    ReferenceDataInstance reference = i.next().getUnresolvedDI();
	                    reference.setReferencedDataInstance(dataInstance);
	                    i.remove();
	                }
	            }
	        }
	        if(MasterOrderTemplateNode.Type.ROOT.equals(nodeType)) {
	            dataTreeRoot = dataInstance;
	        }
	        
	        dataInstance.setCacheKey(fqn);
	        dataInstanceMap.put(nodeIndex, dataInstance);
    
	        // The instance at index 0 holds the total instance count. If there is none, counts are
	        // not kept.
	        rootDataInstance = dataInstanceMap.get(0L);
	        DataInstance parentDataInstance = dataInstanceMap.get(parentNodeIndex);
	        if(parentDataInstance != null && !MasterOrderTemplateNode.Type.ROOT.equals(nodeType)) {
	            parentDataInstance.addChild(dataInstance);
	        }
        }
        
        if(fqn != null) {
            switch (nodeType) {
                case VALUE: {
                	//Use view node if it exists
                	DataType dataType = viewNode!=null ? viewNode : motNode;
                        if (isHistoricalCacheDataType(dataPerspective, accessType)) {
                            addToHistoryCache(fqn, nodeInfoHolder.getContextID(), nodeInfoHolder.getBaseHistID(), nodeID, nodeIndex, nodeValue, true, null);
                        } else
                        {
                            DataValue dataValue = createAndCacheNodeValue(dataType, nodeValue, formatFactory, (dataInView && (dataInstance != null)), cache, fqn, nodeID, nodeIndex);
                            
                            if(dataInstance != null) {
                                dataInstance.setDataValue(dataValue);
                                if(dataValue == null) {
                                    Object tempDisplay = nodeValue;
                                    if(tempDisplay == null) {
                                        tempDisplay = "";
                                    }
                                    dataInstance.setTempDisplayValue(tempDisplay.toString());
                                }
                            }
                            
                            //Keep track of the total value instance count
                            if (rootDataInstance != null) {
                                rootDataInstance.setTotalInstanceCount(rootDataInstance.getTotalInstanceCount() + 1);
                            }
                        }
                    
                    // A value shares its parent's cache node, so references to it get a path one
                    // level deeper, keyed by the value's own index. That path goes into fqnMap so
                    // later and waiting references point at it rather than at the parent group.
                    Fqn dummyFQN = new Fqn(fqn, nodeIndex);
                    fqnMap.put(nodeIndex, dummyFQN);

                    // References waiting on this value get the deeper path. No back-link is
                    // written here, unlike the group case.
                    Collection<Fqn> referenceValueNodes = unresolvedReferenceFqns.getCollection(nodeIndex);
                    if(CollectionUtils.isNotEmpty(referenceValueNodes)) {
                        for (Fqn referenceFqn : referenceValueNodes) {
                            Map<String, Object> refMap = (Map<String, Object>) new HashMap<String, Object>(1);
                            refMap.put("referencedFqn", dummyFQN);
                            cache.put(referenceFqn, refMap);
                        }
                        unresolvedReferenceFqns.remove(nodeIndex);
                    }
                    break;
                }
                case REFERENCE: {
                    String nodeValueString = String.valueOf(nodeValue);
                    Matcher m = REF_INDEX_ONLY_PATTERN.matcher(nodeValueString);
                    Matcher m1 = REF_INDEX_AND_ORDER_ID_PATTERN.matcher(nodeValueString);
                    // Entering this branch means the value is neither an index alone nor an index
                    // with this same order ID, so it points into another order or is malformed.
                    // The short-circuit keeps group(1) from being read when the second pattern
                    // does not match.
                    if((!m.matches()) && (!(m1.matches() && orderID == Long.parseLong(m1.group(1))))) {
                        if(m1.matches()) {
                            long refOrderID = Long.parseLong(m1.group(1));
                            long refNodeIndex = Long.parseLong(m1.group(2));
                            //Load the referenced order into the cache if it is not there yet
                            Node refFetched = getOrderNode(refOrderID, dataPerspective, accessType);
                            
                            if (refFetched == null) {
                            	// The current order is recorded before the other order is loaded.
                            	// A chain of references that leads back here then raises
                            	// CircularDependencyException, which is rethrown as OMSException.
                            	referencingOrderIDs.add(orderID);
                                try {
                                    loadOrderInCache(metadata, refOrderID, orderDataFormat, referencingOrderIDs);
                                } catch (CircularDependencyException e) {
                                    String message = "Reference to data instance identified by value '" + nodeValueString + "' will not be loaded; circular dependency detected.";
                                    LOG.error(message, e);
                                    throw new OMSException(message,e);
                                }

                                refFetched = getOrderNode(refOrderID, dataPerspective, accessType);                    	
                                
                            }
                            // If the referenced index is not found in the other order, no
                            // reference entry is written and no back-link is added.
                            Node refNode = findGroupNodeByIndex(refFetched, refNodeIndex,
                                viewNode.getOrderTemplateNode().getMnemonicPath().getPath(), 0);
                            if (refNode != null) {
                                Map<String, Object> refMap = (Map<String, Object>) new HashMap<String, Object>(1);
                                refMap.put("referencedFqn", refNode.getFqn());
                                cache.put(fqn, refMap);
                                addReferenceNodeToReferenced(fqn, refNode);
                            }
                        } else {
                            String message = "Value '" + nodeValueString + "' for reference data instance '" +
                                dataInstance + "' is invalid; value must be of the form: " +
                                m1.pattern().pattern();
                            LOG.error(message);
                            throw new OMSException(message);
                        }
                    } else {
                        // Same-order reference: the index comes from whichever pattern matched. If
                        // the target has no path yet, this node's path waits under the target
                        // index and is filled in when that target is processed.
                        long refIndex = Long.valueOf(m.matches() ? m.group(1) : m1.group(2));
                        Fqn refFqn = fqnMap.get(refIndex);
                        if (refFqn != null){
                            Map<String, Object> refMap = (Map<String, Object>) new HashMap<String, Object>(1);
                            refMap.put("referencedFqn", refFqn);
                            cache.put(fqn, refMap);
                            Node referencedNode = cache.get(refFqn);
                            addReferenceNodeToReferenced(fqn, referencedNode);
                        } else {
                            unresolvedReferenceFqns.put(refIndex, fqn);
                        }
                    }

                    if (rootDataInstance != null) {
                        rootDataInstance.setTotalInstanceCount(rootDataInstance.getTotalInstanceCount() + 1);
                    }
                    break;
                }
                case GROUP:
                case COMPLEX_TYPE:
                case ROOT: {
                    fqnMap.put(nodeIndex, fqn);
                    // Skipped when dataTreeRoot is set, which happens for the root itself or when
                    // the root was built during this call's parent recursion.
                    if (rootDataInstance != null && dataTreeRoot == null) {
                        rootDataInstance.setTotalInstanceCount(rootDataInstance.getTotalInstanceCount() + 1);
                    }
                    if (isHistoricalCacheDataType(dataPerspective, accessType)) {
                    	// Group nodes have no node ID, index or value, so OWN_HISTORY stands in
                    	// for them. A delete action records a null value instead.
                    	addToHistoryCache(fqn, nodeInfoHolder.getContextID(), nodeInfoHolder.getBaseHistID(), OWN_HISTORY, OWN_HISTORY, "D".equals(dmlActionCode)? null: OWN_HISTORY, true, complexTypeRootId);
                    } else   {
                    	addGroupNodeToCache(cache, fqn, complexTypeRootId);
                    }

                    // References waiting on this group get its path, and the group records them as
                    // back-links.
                    Collection<Fqn> referenceGroupNodes = unresolvedReferenceFqns.getCollection(nodeIndex);
                    if(CollectionUtils.isNotEmpty(referenceGroupNodes)) {
                        for (Fqn referenceFqn : referenceGroupNodes) {
                            Map<String, Object> refMap = (Map<String, Object>) new HashMap<String, Object>(1);
                            refMap.put("referencedFqn", fqn);
                            cache.put(referenceFqn, refMap);
                            Node referencedNode = cache.get(fqn);
                            addReferenceNodeToReferenced(referenceFqn, referencedNode);
                        }
                        unresolvedReferenceFqns.remove(nodeIndex);
                    }
                    break;
                }
            }
        } 

        // Marked even when nothing was built or cached, so later calls for the same node return at
        // once.
        nodeInfoHolder.setHasBeenProcessed(true);
        return dataTreeRoot;
    }	
	
    /**
     * Keeps on the referenced node the set of paths that refer to it. A set holds the same
     * referrer once, and it is put back so a newly created set is stored.
     */
    private static void addReferenceNodeToReferenced(Fqn fqn, Node referencedNode) {
        Collection<Fqn> referencesFqns = (Collection<Fqn>)referencedNode.get("referencesFqn");
        if (referencesFqns == null) {
            referencesFqns = new HashSet<Fqn>();
        }
        referencesFqns.add(fqn);
        referencedNode.put("referencesFqn", referencesFqns);
    }

    /*
     * Looks up the child with the given index; if there is none, searches the
     * group children (those not keyed by a Long index) recursively. Nodes marked
     * for removal are skipped.
     */
    public static Node findGroupNodeByIndex(Node parentNode, long index) {
        Map<Object, Node> children = parentNode.getChildren(true);
        if (children != null) {
            // Instances are keyed by a Long index, groups by other keys. A direct hit marked for
            // removal ends the search with null instead of looking deeper.
            Node node = children.get(index);
            if (node != null) {
                if (node.isMarkedForRemoval()) {
                    return null;
                } else {
                    return node;
                }
            }
            for (Object child : children.values()) {
                Node childNode = (Node) child;
                if (!childNode.isMarkedForRemoval()) {
                    // Only non-indexed children, the groups, are descended into, and the first
                    // match in depth-first order wins.
                    if (!(childNode.getFqn().getLast() instanceof Long)) { 
                        Node grandchildNode = findGroupNodeByIndex(childNode, index);
                        if (grandchildNode != null) {
                            return grandchildNode;
                        }
                    }
                }
            }
        }
        return null;
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getNodeValue(MetaData metaData, long orderId, FieldPathDef path) throws OMSException, SQLException {
      // Single-path form of getNodeValues. Returns null when the result has no entry for the path.
      Map<FieldPathDef,String> result =  getNodeValues(metaData, orderId, Collections.singletonList(path), null);
      return result.get(path);
    }    

}
