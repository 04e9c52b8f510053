package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.cache.compensation.FalloutNodeInstancesProxy;
import com.brivanex.oms.handler.order.visitor.CacheVisitorNodeInfo;
import com.brivanex.oms.handler.order.visitor.base.DOMOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.DisplayDOMOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.LazyDataInstanceOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.ProcessingDOMOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.SAXOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.SAXUpdateOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.SOAPOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.dom.JBossDOMOrderVisitor;
import com.brivanex.oms.handler.orderprocesshistory.OrderDOMHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplate;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.base.BaseDataInstance;
import com.brivanex.oms.model.order.base.BaseVisualDataInstance;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.util.MultiKeyComparator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPElement;
import javax.xml.transform.Source;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Factory;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiValueMap;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;
import org.jboss.cache.TreeNode;
import org.w3c.dom.Document;

/**
 * Reads orders held in a JBoss TreeCache. A visitor walks the cached tree, and this class turns it
 * into SAX, DOM, SOAP or data instance results. It also builds the cached tree from database rows.
 */
public class JBossOrderCacheManager extends AbstractOrderCacheManager {

    /**
     * Index paired with "root" to form the root node Fqn under an order.
     */
    public static final Long ROOT_INDEX = new Long(0L);

    private static Source getOrderAsSAXSourceFromCache(MetaData metaData, String userName, Order order,
            Fqn orderFqn, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes,
            DataPerspective dataPerspective, boolean includeGetOrderRootElement) throws OMSException {
        ViewNode rootViewNode = order.getRootTemplateNode().getRoot();

        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        final SAXOrderVisitor saxVisitor =
            new SAXOrderVisitor(formatFactory, filteredNodes, pivotNodes,
                                includeGetOrderRootElement, userName, order);

        visitOrder(orderFqn, rootViewNode, saxVisitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return saxVisitor.getSAXSource();

    }

    /**
     * Like the read above, but the SAX output takes the form of an update order response.
     */
    private static Source getOrderAsSAXSourceWithUpdateOrderResponseFromCache(MetaData metaData, String userName,
                                            Order order, Fqn orderFqn, Map<Long, Collection<Long>> filteredNodes,
                                            Map<Long, Collection<Long>> pivotNodes, DataPerspective dataPerspective,
                                            boolean includeGetOrderRootElement) throws OMSException {
        ViewNode rootViewNode = order.getRootTemplateNode().getRoot();

        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        final SAXOrderVisitor saxVisitor =
            new SAXUpdateOrderVisitor(formatFactory, filteredNodes, pivotNodes,
                                       userName, order);

        visitOrder(orderFqn, rootViewNode, saxVisitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return saxVisitor.getSAXSource();
    }

    /**
     * The walk always reads; accessType reaches only the visitor.
     */
    private static DataInstance getOrderAsDataInstanceFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                                Map<Long, Collection<Long>> filteredNodes,
                                                                Map<Long, Collection<Long>> pivotNodes,
                                                                int orderDataFormat,
                                                                DataPerspective dataPerspective,
                                                                OrderCacheManager.AccessType accessType) throws OMSException {
        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        final Fqn rootFqn = appendFqn(orderFqn, "root", ROOT_INDEX);

        getCache(dataPerspective, OrderCacheManager.AccessType.READ);

        final DataInstanceOrderVisitor visitor = new DataInstanceOrderVisitor(
                    metaData, formatFactory, rootFqn,
                    filteredNodes, pivotNodes, orderDataFormat,
                    dataPerspective, accessType);

        visitOrder(orderFqn, rootViewNode, visitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return visitor.getRootDataInstance();
    }

    /**
     * Builds the data instance for the node that referenceFqn points to. For a group or complex
     * node, the subtree is built (when addChildren allows) and ancestors are attached up to the
     * order root. parentIndex is used only for VALUE nodes.
     */
    static DataInstance getDataInstanceFromCache(long orderID, Fqn orderFqn, long nodeIndex,
                                                 TreeCache cache, MetaData metadata, Map<Long, Collection<Long>> pivotNodes,
                                                 int orderDataFormat, DataPerspective dataPerspective,
                                                 OrderCacheManager.AccessType accessType, boolean addChildren,
                                                 Fqn referenceFqn, long parentIndex, ViewNode rootViewNode)
            throws OMSException, CacheException {
        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        
        // Resolves which view node the referenced cache node belongs to.
        ViewNode viewNode = getReferencedViewNode(cache, rootViewNode, referenceFqn);
        MasterOrderTemplateNode.Type nodeType =
            MasterOrderTemplateNode.Type.valueOfTypeCode(viewNode.getOrderTemplateNode().getNodeTypeCode());

        DataInstance dataInstance = null;
        Fqn nodeFqn = null;
        // Only VALUE nodes are handled outside groups and complex types. Any other type, such as
        // REFERENCE, leaves the result null.
        if ((!MasterOrderTemplateNode.Type.GROUP.equals(nodeType)) && (!MasterOrderTemplateNode.Type.COMPLEX_TYPE.equals(nodeType))) {
            if (MasterOrderTemplateNode.Type.VALUE.equals(nodeType)) {
                // Drops the last element of referenceFqn, so the values are read from the
                // enclosing node. For example, /a/b/c becomes /a/b.
                nodeFqn = referenceFqn.getFqnChild(referenceFqn.size() - 1);
                Node referencedNode = cache.get(nodeFqn);
                Map<Long, Map<Long, HistoricalOrderItemInfo>> valueNodeMap =
                    getValueNodeInstances(cache, referencedNode, viewNode, dataPerspective, OrderCacheManager.AccessType.READ);
                Map<Long, HistoricalOrderItemInfo> valuesForChild =
                    valueNodeMap.get(viewNode.getNodeID());
                dataInstance =
                    createValueDataInstance(orderID, orderDataFormat,
                                            viewNode, nodeFqn, nodeIndex,
                                            dataPerspective, OrderCacheManager.AccessType.READ,
                                            valuesForChild, parentIndex, formatFactory);
            }
        } else {
            // build data instance subtree using visitor
            nodeFqn = referenceFqn;
            // Builds the group or complex subtree by walking from this node with a visitor, rather
            // than walking the whole order.
            DataInstanceOrderVisitor visitor =
                new DataInstanceOrderVisitor(metadata, formatFactory, nodeFqn,
                                             pivotNodes, pivotNodes,
                                             orderDataFormat, dataPerspective, accessType);
            Node node = cache.get(nodeFqn);
            CacheVisitorNodeInfo visitorNodeInfo =
                new CacheVisitorNodeInfo(orderID, viewNode, orderFqn, cache,
                                         dataPerspective, OrderCacheManager.AccessType.READ,
                                         nodeFqn, node);
            visitorNodeInfo.setNodeIndex(nodeIndex);
            visitGroupNodeInstance(cache, dataPerspective, OrderCacheManager.AccessType.READ,
                                   node, viewNode, visitor, visitorNodeInfo,
                                   addChildren);
            dataInstance = visitor.getRootDataInstance();

            // Same root Fqn as the one built in the order-level readers.
            final Fqn rootFqn = appendFqn(orderFqn, "root", ROOT_INDEX);
            // Climbs two levels from the node. The first level up is the name level and the second
            // is the enclosing instance, whose Fqn ends with its index. That is the same
            // name/index pair that appendFqn adds for "root".
            TreeNode parentNode = node.getParent();
            parentNode = parentNode != null ? parentNode.getParent() : null;
            Fqn parentFqn = (parentNode != null) ? parentNode.getFqn() : null;
            // Stops at the order root. Each ancestor is built by a recursive call with addChildren
            // false, so the parent chain holds no sibling subtrees.
            if ((parentFqn != null) && (!rootFqn.equals(parentFqn))) {
                // fetch the parent data instance
                long parentNodeIndex = (Long) parentFqn.getLast();
                DataInstance parentDataInstance =
                    getParentDataInstanceFromCache(orderID, orderFqn, parentNodeIndex,
                                                   parentFqn, cache, metadata, pivotNodes,
                                                   orderDataFormat, dataPerspective,
                                                   accessType, rootViewNode);
                dataInstance.setParent(parentDataInstance);
            }
        }

        return dataInstance;
    }

    private static DataInstance getParentDataInstanceFromCache(long orderId, Fqn orderFqn, long parentNodeIndex,
                                                               Fqn parentFqn,
                                                               TreeCache cache, MetaData metadata,
                                                               Map<Long, Collection<Long>> pivotNodes,
                                                               int orderDataFormat,
                                                               DataPerspective dataPerspective,
                                                               OrderCacheManager.AccessType accessType, ViewNode rootViewNode)
            throws OMSException, CacheException {
        // A parent needs no children of its own and has no enclosing group index, hence false and
        // -1.
        return
                getDataInstanceFromCache(orderId, orderFqn, parentNodeIndex, cache,
                                         metadata, pivotNodes, orderDataFormat,
                                         dataPerspective, accessType, false,
                                         parentFqn, -1, rootViewNode);
    }

    private static DataInstance createValueDataInstance(long orderId, int orderDataFormat,
                                                        ViewNode viewNode, Fqn instanceFqn,
                                                        long nodeIndex, DataPerspective dataPerspective,
                                                        OrderCacheManager.AccessType accessType,
                                                        Map<Long, ? extends Object> valuesForChild,
                                                        long currentGroupIndex,
                                                        DataFormatFactory formatFactory)
            throws CacheException {
        // Value instances get a node info without a cache or node. Only the first element of
        // instanceFqn is passed as the order Fqn.
        CacheVisitorNodeInfo visitorNodeInfo =
            new CacheVisitorNodeInfo(orderId, viewNode,
                                     instanceFqn.getFqnChild(1), null,
                                     dataPerspective, accessType, instanceFqn, null);

        fillVisitorValueNodeInfo(viewNode, nodeIndex, valuesForChild.get(nodeIndex),
                                 dataPerspective, accessType, visitorNodeInfo);

        DataInstance dataInstance;
        // Flag 6 of orderDataFormat selects a visual instance over a plain one.
        if (isSet(orderDataFormat, 6)) {
            dataInstance = new BaseVisualDataInstance(viewNode, nodeIndex,
                                                      currentGroupIndex, false);
        } else {
            dataInstance = new BaseDataInstance(viewNode, nodeIndex,
                                                currentGroupIndex, false);
        }
        // The instance keeps its Fqn as the cache key, so it can be looked up in the cache again
        // later.
        dataInstance.setCacheKey(instanceFqn);
        dataInstance.setFallout(visitorNodeInfo.getFallout());

        DataValue dataValue =
            OrderViewAndData.getDataNodeValue(viewNode, visitorNodeInfo.getValue(),
                                              formatFactory);
        dataInstance.setDataValue(dataValue);

        return dataInstance;
    }

    /**
     * Same walk as the eager variant, but the visitor builds instances lazily.
     */
    private static DataInstance getOrderAsLazyDataInstanceFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                                    Map<Long, Collection<Long>> filteredNodes,
                                                                    Map<Long, Collection<Long>> pivotNodes,
                                                                    int orderDataFormat,
                                                                    DataPerspective dataPerspective,
                                                                    OrderCacheManager.AccessType accessType)
            throws OMSException {
        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        final Fqn rootFqn = appendFqn(orderFqn, "root", ROOT_INDEX);
        
        final LazyDataInstanceOrderVisitor visitor = 
            new LazyDataInstanceOrderVisitor(
                metaData, formatFactory, rootFqn,
                filteredNodes, pivotNodes, orderDataFormat, dataPerspective,
                accessType);
        visitOrder(orderFqn, rootViewNode, visitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return visitor.getRootDataInstance();
    }

    private static Document getOrderAsDOMFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                   Map<Long, Collection<Long>> filteredNodes,
                                                   Map<Long, Collection<Long>> pivotNodes,
                                                   DataPerspective dataPerspective,
                                                   boolean displayPresentation, String namespaceUri)
            throws OMSException,
                   ParserConfigurationException {
        // displayPresentation chooses a display-oriented DOM over a processing-oriented one.
        final DOMOrderVisitor domVisitor =
            displayPresentation ?
            new DisplayDOMOrderVisitor(DataBaseFormatFactory.instance(), filteredNodes,
                                       pivotNodes, namespaceUri) :
            new ProcessingDOMOrderVisitor(DataBaseFormatFactory.instance(), filteredNodes,
                                          pivotNodes, namespaceUri);
        visitOrder(orderFqn, rootViewNode, domVisitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return domVisitor.getOrderDocument();
    }

    private static Document getOrderAsJBossDOMFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                   Map<Long, Collection<Long>> filteredNodes,
                                                   Map<Long, Collection<Long>> pivotNodes,
                                                   DataPerspective dataPerspective,
                                                   boolean displayPresentation)
            throws OMSException,
                   ParserConfigurationException {
        final JBossDOMOrderVisitor domVisitor = new JBossDOMOrderVisitor(DataBaseFormatFactory.instance(), 
                                       filteredNodes, 
                                       pivotNodes);
        visitOrder(orderFqn, rootViewNode, domVisitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return domVisitor.getDocument();
    }    
    
    private static Collection<SOAPElement> getOrderAsSOAPElementFromCache(MetaData metaData, ViewNode rootViewNode, Fqn orderFqn,
                                                                          Map<Long, Collection<Long>> filteredNodes,
                                                                          Map<Long, Collection<Long>> pivotNodes,
                                                                          DataPerspective dataPerspective)
            throws OMSException, ParserConfigurationException {
        // No namespace URI is given to the SOAP visitor.
        final SOAPOrderVisitor visitor = new SOAPOrderVisitor(DataBaseFormatFactory.instance(), filteredNodes, pivotNodes, null);
        visitOrder(orderFqn, rootViewNode, visitor, dataPerspective,
                   OrderCacheManager.AccessType.READ);
        return visitor.getResults();
    }    

    /**
     * Creates data tree from the specified DB records.
     *
     * @param metaData The meta data
     * @param viewTemplate The view template
     * @param dataRS The data result set
     * @param orderId The order ID
     * @param orderFqn The order FQN
     * @param cache The cache
     * @param pivotNodes The pivot nodes
     * @param orderDataFormat The order data format
     * @param dataPerspective The data perspective
     * @param accessType The access type
     * @param referencingOrderIDs The referencing order IDs
     * @return data instance tree
     * @throws SQLException in case of problems reading from the result set
     * @throws CacheException in case of a problem accessing the cache
     * @throws OMSException in case of problems building the data tree
     */
    private static DataInstance createDataTree(MetaData metaData, OrderViewTemplate viewTemplate,
                                               ResultSet dataRS, long orderId, Fqn orderFqn,
                                               TreeCache cache, 
                                               Map<Long, Collection<Long>> pivotNodes, int orderDataFormat, 
                                               DataPerspective dataPerspective, OrderCacheManager.AccessType accessType, 
                                               Set<Long> referencingOrderIDs)
            throws SQLException, CacheException, OMSException {
        // The holder starts as null so the finally block always runs. If the order lookup or the
        // context entry throws, exitSolutionContext receives null.
        final ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
        
        try {
            final OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderId);
            sctx.setObject(SolutionContext.enterSolutionContext(Long.valueOf(typeNSource.getCartridgeId())));
        
        
            // Rows are processed in the order MultiKeyComparator gives to (node index, context ID,
            // base history ID), not in result set order. A second row with an equal key replaces
            // the first. In non-historical mode neither ID is set, so only the node index varies
            // between keys.
            final Map<MultiKey, NodeInfoHolder> orderedNodeInfoHolders = new TreeMap<MultiKey, NodeInfoHolder>(new MultiKeyComparator());
            // Gives each node index its own TreeSet, so the holders sharing an index are kept
            // sorted and duplicates by that ordering collapse. NodeInfoHolder must be comparable
            // for this to work.
            final Factory factory = new Factory() {
                @Override
                public Object create() {
                    return new TreeSet<NodeInfoHolder>();
                }
            };
            final MultiValueMap<Long,NodeInfoHolder> nodeInfoHoldersByIndex = MultiValueMap.multiValueMap(new TreeMap<>(), factory);
            final MasterOrderTemplate mot = metaData.getMasterOrderTemplate();
            final DataBaseFormatFactory formatFactory = DataBaseFormatFactory.instance();
            // Flag 2 of orderDataFormat means the caller wants a data instance tree back.
            final boolean dataInstanceResultExpected =
                isSet(orderDataFormat, 2);
            // Instances are built during the first pass only for non-historical data. Historical
            // data relies on the rebuild below.
            final boolean canBuildDataInstanceOnTheFly = !isHistoricalCacheDataType(dataPerspective, accessType);
    
    
            // create fallout info 
            if (isHistoricalCacheDataType(dataPerspective, accessType)) {
                getHistoricalCache().put(orderFqn, "FalloutNodeInstances",
                                         FalloutNodeInstancesProxy.getFalloutNodeInstances(orderId));
            }
    
            while (dataRS.next()) {
                // Column layout: 1 is the node ID, 2 the node index, 3 the type code and 4 the
                // parent index. The historical columns 10 to 12 are read only for historical data.
                NodeInfoHolder nodeInfoHolder = new NodeInfoHolder (dataRS.getLong(2));
                nodeInfoHolder.setNodeID(dataRS.getLong(1));
                nodeInfoHolder.setNodeType(MasterOrderTemplateNode.Type.valueOfTypeCode(dataRS.getString(3)));
                nodeInfoHolder.setParentNodeIndex(dataRS.getLong(4));
                if (isHistoricalCacheDataType(dataPerspective, accessType)) {   
                    nodeInfoHolder.setContextID(dataRS.getLong(10));
                    nodeInfoHolder.setBaseHistID(dataRS.getLong(11));
                    nodeInfoHolder.setDmlAction(dataRS.getString(12));    
                } else {
                    // Non-historical rows always carry a null DML action, so the deleted-value
                    // branch below never applies to them.
                    nodeInfoHolder.setDmlAction(null);                    
                }
    
                final MasterOrderTemplateNode motNode = mot.findMasterOrderTemplateNode(nodeInfoHolder.getNodeID(), nodeInfoHolder.getNodeType().getTypeCode());
                nodeInfoHolder.setMotNode(motNode);
    
                DataType dataType = motNode;
    
                switch (nodeInfoHolder.getNodeType()) {
                    case VALUE:
                        // deleted historical values carry no value
                        if (isHistoricalCacheDataType(dataPerspective, accessType)
                            && "D".equals(nodeInfoHolder.getDmlAction())) {
                            break;
                        } else {
                            nodeInfoHolder.setNodeValue(OrderDOMHelper.getDataValue(dataType, dataRS));  
                        }
                        break;
                    case REFERENCE:
                        nodeInfoHolder.setNodeValue(OrderDOMHelper.getDataValue(dataType, dataRS));
                        break;
                    // getLong returns 0 when the column is SQL NULL. The missing break falls into
                    // default, which does nothing.
                    case COMPLEX_TYPE:
                        Long complexTypeId = dataRS.getLong(9);
                        nodeInfoHolder.setComplexTypeRootId(complexTypeId);
                    default:
                        // do nothing
                }
    
                // Each holder is indexed twice: by full key for ordered processing, and by node
                // index for lookups while building.
                orderedNodeInfoHolders.put(new MultiKey(nodeInfoHolder.getNodeIndex(),
                                                        nodeInfoHolder.getContextID(), 
                                                        nodeInfoHolder.getBaseHistID()),
                                           nodeInfoHolder);
                nodeInfoHoldersByIndex.put(nodeInfoHolder.getNodeIndex(), nodeInfoHolder);
            }
    
            DataInstance dataTreeRoot = null;
        
            final Map<Long,Fqn> fqnMap = new HashMap<Long,Fqn>();
            final Map<Long, DataInstance> dataInstanceMap = new HashMap<Long, DataInstance>();
            // Both maps are keyed by the index of the referenced node and are filled while the
            // tree nodes are created.
            final MultiValueMap<Long, Fqn> unresolvedReferenceFqns = new MultiValueMap<Long, Fqn>();
            final MultiValueMap<Long, UnresolvedReferenceNodeInfoHolder> unresolvedReferenceDIs = 
                new MultiValueMap<Long, UnresolvedReferenceNodeInfoHolder>();
            // createDataTreeNode returns non-null only for the tree root. If more than one root is
            // returned, the last one in key order wins.
            for (NodeInfoHolder nodeInfoHolder : orderedNodeInfoHolders.values()) {
                final DataInstance rootDI =
                    createDataTreeNode(viewTemplate, nodeInfoHolder, orderId,
                                       orderFqn, cache, nodeInfoHoldersByIndex,
                                       pivotNodes, fqnMap, dataInstanceMap, 
                                       unresolvedReferenceDIs, referencingOrderIDs,
                                       unresolvedReferenceFqns, orderDataFormat,
                                       dataPerspective, accessType, formatFactory,
                                       metaData, dataInstanceResultExpected,
                                       canBuildDataInstanceOnTheFly);
                if (rootDI != null) {
                    dataTreeRoot = rootDI;
                }
            }
    
            // resolve REFERENCE type nodes
            final OrderTypeNSource typeAndSource = getOrderTypeAndSource(orderId);
            // References are resolved against the view template for the order's own type and
            // source, not against the viewTemplate argument.
            final OrderViewTemplate masterViewTemplate = 
                metaData.getOrderViewTemplate(typeAndSource.getViewTemplate(), 
                                              typeAndSource.getOrderType(),
                                              typeAndSource.getOrderSource());
            boolean hasResolvedNode = false;
            for (Long referencedNodeIndex : unresolvedReferenceDIs.keySet()) {
                final Collection<UnresolvedReferenceNodeInfoHolder> unresolvedDIs = unresolvedReferenceDIs.getCollection(referencedNodeIndex);
                if (!CollectionUtils.isEmpty(unresolvedDIs)) {
                    // Only the first holder for a referenced index is used for the cache lookup.
                    // Its reference Fqn and parent index apply to every holder that shares that
                    // index.
                    final UnresolvedReferenceNodeInfoHolder unresolvedRefNodeInfoHolder = unresolvedDIs.iterator().next();
                    // The reference target is stored as an attribute on the referring cache node.
                    final Fqn refFqn = (Fqn)cache.get(unresolvedRefNodeInfoHolder.getUnresolvedReferenceFqn(), "referencedFqn");
                    final long refParentIndex = unresolvedRefNodeInfoHolder.getUnresolvedDI().getParentIndex();
                    // The literal 6 is passed as orderDataFormat instead of the caller's format.
                    // The referenced subtree is therefore built with that fixed format, whatever
                    // format the caller asked for.
                    final DataInstance di = getDataInstanceFromCache(orderId, orderFqn, referencedNodeIndex, cache, 
                                                                     metaData, pivotNodes, 6, 
                                                                     dataPerspective, accessType, true,
                                                                     refFqn, refParentIndex, masterViewTemplate.getRootViewNode());
                    // Every unresolved instance for the same index gets the same DataInstance
                    // object, not a copy per referrer.
                    for (UnresolvedReferenceNodeInfoHolder unresolvedNodeInfo : unresolvedDIs) {
                        unresolvedNodeInfo.getUnresolvedDI().setReferencedDataInstance(di);
                        hasResolvedNode = true;
                    }
                }
            }
            
            // The whole tree is rebuilt from the cache when a data instance is expected and either
            // the first pass could not build it (historical data) or a reference was resolved.
            // Otherwise the root from the first pass is returned, and it may be null.
            if (dataInstanceResultExpected && 
                (!canBuildDataInstanceOnTheFly || hasResolvedNode)) {
                dataTreeRoot = getOrderAsDataInstanceFromCache(metaData, viewTemplate.getRootViewNode(), orderFqn, 
                                                               pivotNodes, 
                                                               pivotNodes, orderDataFormat, dataPerspective, accessType);
            }
        
            return dataTreeRoot;
        
        } finally {
            // Always leaves the solution context entered above, whether the build succeeds or
            // fails.
            SolutionContext.exitSolutionContext(sctx.getObject());
        }
    
    }
}
