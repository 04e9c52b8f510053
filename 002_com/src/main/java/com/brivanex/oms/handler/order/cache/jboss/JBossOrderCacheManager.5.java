package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.cache.compensation.FalloutNodeInstancesProxy;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.base.XMLOrderVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.base.BaseDataInstance;
import com.brivanex.oms.model.order.base.BaseVisualDataInstance;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.response.OrderStateTransaction;
import com.brivanex.oms.view.visitor.base.CommonsLoggingViewVisitor;
import com.brivanex.oms.view.visitor.base.DefaultViewWalker;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPElement;
import javax.xml.transform.Source;
import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.handler.InvalidOrderDataFilterException;
import oracle.communications.ordermanagement.handler.order.cache.OrderCacheConcurrencyException;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.impl.OrderImpl;
import oracle.communications.ordermanagement.orchestration.execution.cache.jboss.impl.AbstractJBossOrchestrationCacheProvider;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.communications.ordermanagement.util.GuardHelper;
import oracle.communications.ordermanagement.util.ResourceGuard;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;
import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.Node;
import org.jboss.cache.TreeCache;
import org.jboss.cache.lock.UpgradeException;
import org.w3c.dom.Document;

public class JBossOrderCacheManager extends AbstractOrderCacheManager {

    /**
     * Index of the single root group node under an order's "root" path.
     */
    public static final Long ROOT_INDEX = new Long(0);
    private static final Log LOG = LogFactory.getLog(JBossOrderCacheManager.class);
    /**
     * Static and volatile so that every instance and thread sees the same cache references.
     */
    private static volatile TreeCache orderCache;
    private static volatile TreeCache orderRedoCache;
    private static volatile TreeCache closedOrderCache;
    /**
     * The guard hands out one read/write lock per order id and is shared by all instances.
     */
    private static final ResourceGuard<Long> orderLoadGuard;
    private static final Object NULL_VALUE;

    static {
        orderLoadGuard = new ResourceGuard<>(1000);
        // A shared sentinel stored under the "Null" key, so creating an order node never stores a
        // null value.
        NULL_VALUE = new Object();
    }

    @Override
    protected Order getOrder(int orderDataFormat, MetaData metadata, String userName, ResultSet orderDataRS, OrderViewTemplate viewTemplate, long orderId, String reference,
                             Map<Long, Collection<Long>> filterNodes, Map<Long, Collection<Long>> pivotNodes, long remarkCount,
                             short priority, OrderState.Type orderState, OrderState.Type orderTargetState, boolean isEditable, boolean isOrderDataVersioned,
                             DataPerspective dataPerspective, Date creationDate, Date expectedOrderDeliveryDate, Date requestedDeliveryDate,
                             Date expectedStartDate, GDuration expectedDuration, Date startDate, String processStatus,
                             CompensationContext compensationCtx, String[] orderDataFilters,
                             List<OrderStateTransaction> orderStateTransactionHistory, long reqDomainId) throws java.sql.SQLException, com.brivanex.oms.OMSException {
        // This runs outside the try, so a failure here is not logged or wrapped as "Error
        // retrieving order from cache".
        OrderTypeNSource typeNSource = getOrderTypeNSource(orderId);
        try {
            Node orderNode = getOrderNode(orderId, dataPerspective, OrderCacheManager.AccessType.READ);
            if (LOG.isDebugEnabled()) {
                LOG.debug("** orderNode=" + orderNode);
                LOG.debug("** isOrderDataVersioned=" + java.lang.Boolean.toString(isOrderDataVersioned));
            }

            Order order;
            Fqn orderFqn;
            // A cache miss builds the header node and data tree. A hit only rebuilds the Order
            // object from the caller's header values. In both cases the data itself is read from
            // the cache by getOrderData.
            if (orderNode == null) {
                order = createOrderInCache(metadata, orderDataRS, viewTemplate, orderId, reference,
                        pivotNodes, remarkCount, priority, orderState, orderTargetState, dataPerspective,
                        creationDate, startDate,
                        expectedOrderDeliveryDate,requestedDeliveryDate, expectedStartDate, expectedDuration, processStatus, orderDataFormat, isEditable, typeNSource, compensationCtx, orderStateTransactionHistory, reqDomainId);
                // The node path is derived from the order id, the same way createOrderCacheNode
                // builds it.
                orderFqn = createOrderFqn(order.getOrderId());
            }
            else {
                orderFqn = orderNode.getFqn();
                order = createOrderImpl(viewTemplate, orderId, reference, remarkCount, priority, orderState, orderTargetState, isEditable,
                        creationDate, expectedOrderDeliveryDate, requestedDeliveryDate, expectedStartDate, processStatus, expectedDuration, typeNSource, reqDomainId);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Order " + orderFqn.toString() + " is in cache.");
                }
            }

            getOrderData(metadata, userName, viewTemplate, filterNodes, pivotNodes, dataPerspective, order, orderDataFormat, orderFqn, orderDataFilters);


            // Only the first entry of the fallout map is used, so which mnemonic is set depends on
            // the map's iteration order.
            if (dataPerspective.getEnumValue() != DataPerspective.Type.CURRENT) {
                //for non-current perspectives, fetch the current fallout node.
                Map<Long, FalloutNodeInstancesProxy.FalloutNodeInstance> falloutMap = getFalloutNodeInstanceMap(orderFqn);
                if (falloutMap != null) {
                    Iterator<FalloutNodeInstancesProxy.FalloutNodeInstance> iter = falloutMap.values().iterator();
                    if (iter.hasNext()) {
                        FalloutNodeInstancesProxy.FalloutNodeInstance falloutInstance = iter.next();
                        order.setFallout(falloutInstance.getFalloutMnemonic());
                    }
                }
            }

            // Trace output prefers the data-instance tree over the XML. A failure while
            // pretty-printing is only logged, so it cannot fail the retrieval.
            if (LOG.isTraceEnabled()) {
                if ((order != null) && (order.getRootDataInstance() != null)) {
                    DefaultViewWalker.getInstance().visitView(order.getRootDataInstance(), new CommonsLoggingViewVisitor(LOG));
                }
                else if ((order != null) && (order.getOrderDataXML() != null)) {
                    try {
                        LOG.trace(XMLHelper.prettyPrintXML(order.getOrderDataXML().toString()));
                    } catch(Throwable x) {
                        LOG.warn(x.getLocalizedMessage(), x);
                    }
                }
            }

            return order;
        }
        catch (InvalidOrderDataFilterException x) {
            throw x;
        }
        catch (Exception x) {
            String message = "Error retrieving order from cache orderId[" + orderId + "]";
            LOG.error(message, x);
            throw new OMSException(message, x);
        }
    }

    private void getOrderData(MetaData metadata, String userName, OrderViewTemplate viewTemplate, Map<Long, Collection<Long>> filterNodes,
                              Map<Long, Collection<Long>> pivotNodes, DataPerspective dataPerspective, Order order, int applicableOrderDataFormat, Fqn orderFqn,
                              String[] orderDataFilters) throws OMSException {
        Map<Long, Collection<Long>> pivotNodesWithFilters;
        if (ArrayUtils.isNotEmpty(orderDataFilters)) {
            Collection<VisitorNode> visitorNodes;

            try {
                TreeCache cache = getCache(dataPerspective, OrderCacheManager.AccessType.READ);
                Node orderNode = getOrderNode(order.getOrderId(), cache);
                // An order not yet in this perspective's cache is loaded first, so the
                // visitor-node lookup has a node to walk.
                if (orderNode == null) {
                    loadOrderInCache(metadata, order.getOrderId());
                    orderNode = getOrderNode(order.getOrderId());
                }
                visitorNodes = getVisitorNodes(metadata, order.getOrderId(), cache, orderNode, viewTemplate, orderDataFilters);
            } catch (SQLException e) {
                throw new OMSException(e.getMessage(), e);
            }
            // An empty or null visitor result leaves the caller's pivots as they are.
            if(CollectionUtils.isNotEmpty(visitorNodes)) {
                Map<Long, Collection<Long>> visitorNodePivots = toPivotNodes(visitorNodes);

                // Caller pivots are put after the filter-derived pivots, so a caller entry
                // replaces a filter entry with the same key. Filter nodes at the next step replace
                // both in the same way.
                if (MapUtils.isNotEmpty(pivotNodes)) {
                    visitorNodePivots.putAll(pivotNodes);
                }
                pivotNodesWithFilters = visitorNodePivots;
            }
            else{
                pivotNodesWithFilters = pivotNodes;
            }
        }
        else {
            pivotNodesWithFilters = pivotNodes;
        }

        // When visitor nodes added nothing, this map is the caller's pivotNodes, so putAll writes
        // filterNodes into the caller's map. When the pivots are empty or null, filterNodes is
        // used alone and may itself be null.
        if(MapUtils.isNotEmpty(pivotNodesWithFilters)) {
            if(MapUtils.isNotEmpty(filterNodes)) {
                pivotNodesWithFilters.putAll(filterNodes);
            }
        }
        else {
            pivotNodesWithFilters = filterNodes;
        }

        // Each case sets exactly one representation on the order. The booleans separate 1 from 64
        // and 66 from 68. An unlisted format leaves the order without data and raises no error.
        switch (applicableOrderDataFormat) {
            case 1: {
                StringBuffer xml = getOrderAsXMLFromCache(metadata, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, false);
                order.setOrderDataXML(xml);
                break;
            }
            case 2:
            case 6:
            {
                DataInstance root = getOrderAsDataInstanceFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, applicableOrderDataFormat, dataPerspective, OrderCacheManager.AccessType.READ);
                order.setRootDataInstance(root);
                break;
            }
            case 8:                  {
                try {
                    Document doc = getOrderAsDOMFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true, "");
                    order.setOrderDataAsDom(doc);
                } catch (ParserConfigurationException x) {
                    throw new OMSException("Cannot serialize order as DOM", x);
                }
                break;
            }
            case 16:
                try {
                    Collection<SOAPElement> orderData = getOrderAsSOAPElementFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective);
                    order.setOrderDatAsElements(orderData);
                } catch (ParserConfigurationException x) {
                    throw new OMSException("Cannot serialize order as SOAPElement", x);
                }
                break;
            case 32: {
                try {
                    Document doc = getOrderAsJBossDOMFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true);
                    if (doc == null){
                        LOG.debug("doc is null");
                    }
                    order.setOrderDataAsDom(doc);
                } catch (ParserConfigurationException x) {
                    throw new OMSException("Cannot serialize order as DOM", x);
                }
                break;
            }
            case 64: {
                StringBuffer xml = getOrderAsXMLFromCache(metadata, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true);
                order.setOrderDataXML(xml);
                break;
            }
            case 65: {
                DataInstance root = getOrderAsLazyDataInstanceFromCache(metadata, viewTemplate.getRootViewNode(), orderFqn, pivotNodesWithFilters, pivotNodes, applicableOrderDataFormat ,dataPerspective, OrderCacheManager.AccessType.READ);
                order.setRootDataInstance(root);
                break;
            }
            case 66: {
                Source source = getOrderAsSAXSourceFromCache(metadata, userName, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, false);
                order.setOrderDataAsSource(source);
                break;
            }
            case 68: {
                Source source = getOrderAsSAXSourceFromCache(metadata, userName, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true);
                order.setOrderDataAsSource(source);
                break;
            }
            case 69: {
                Source source = getOrderAsSAXSourceWithUpdateOrderResponseFromCache(metadata, userName, order, orderFqn, pivotNodesWithFilters, pivotNodes, dataPerspective, true);
                order.setOrderDataAsSource(source);
                break;
            }
            default:
                break;
        }
    }

    private Order createOrderImpl(OrderViewTemplate viewTemplate, long orderId, String reference, long remarkCount,
                                  short priority, OrderState.Type orderState, OrderState.Type orderTargetState,
                                  boolean isEditable, Date creationDate, Date expectedOrderDeliveryDate,
                                  Date requestedDeliveryDate, Date expectedStartDate, String processStatus,
                                  GDuration expectedDuration, OrderTypeNSource typeNSource, long domainId) {
        Order order = new OrderImpl();
        order.setOrderDefinition(typeNSource);
        order.setOrderViewTemplate(viewTemplate);
        order.setEditable(isEditable);
        order.setRootTemplateNode(viewTemplate.getRootViewNode());
        order.setOrderId(orderId);
        order.setReference(reference);
        order.setRemarkCount(remarkCount);
        order.setCreationDate(creationDate);
        order.setExpectedOrderCompletionDate(expectedOrderDeliveryDate);
        order.setRequestedDeliveryDate(requestedDeliveryDate);
        order.setExpectedStartDate(expectedStartDate);
        order.setExpectedDuration(expectedDuration);
        order.setProcessStatus(processStatus);

        // An out-of-range priority is replaced by the value the order type and source allow, and a
        // warning is logged. An in-range value passes through unchanged.
        short newPriority = typeNSource.checkPriorityInRange(priority);

        if (newPriority != priority) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Supplied priority[" + priority + "] for new order type[" + typeNSource.getOrderType().getMnemonic() + "] source[" + typeNSource.getOrderSource().getMnemonic() + "] is out of range: min[" + typeNSource.getMinPriority() + "] max[" + typeNSource.getMaxPriority() + "]. A priority value of[" + newPriority + "] will be used");
            }
        }
        else {
            newPriority = priority;
        }

        order.setPriority(newPriority);
        order.setOrderState(orderState, orderTargetState);
        order.setDomainId(domainId);

        return order;
    }
    
    @Override
    protected Order createOrderInCache(final MetaData metadata, final ResultSet orderDataRS,
            final OrderViewTemplate viewTemplate, final long orderId, final String reference,
            final Map<Long, Collection<Long>> pivotNodes, final long remarkCount, final short priorityParam,
            final OrderState.Type orderState, final OrderState.Type orderTargetState, final DataPerspective dataPerspective,
            final Date creationDate, final Date startDate, final Date expectedOrderDeliveryDate,
            final Date requestedDeliveryDate, final Date expectedStartDate, final GDuration expectedDuration,
            final String processStatus, final int applicableOrderDataFormat, final boolean isEditable,
            final OrderTypeNSource typeNSource, final CompensationContext compensationCtx,
            final List<OrderStateTransaction> orderStateTransactionHistory, final long domainId) throws Exception {
        // The cache is chosen with READ access even though this path writes the new order into it.
        final TreeCache cache = getCache(dataPerspective, OrderCacheManager.AccessType.READ);
        final short priority = priorityParam;
        final Order order = createOrderImpl(viewTemplate, orderId, reference, remarkCount, priority, orderState,
                orderTargetState, isEditable, creationDate, expectedOrderDeliveryDate, requestedDeliveryDate,
                expectedStartDate, processStatus, expectedDuration, typeNSource, domainId);
        order.setTask(viewTemplate.getOrderTypeNSource().getCreationTask());
        // Creation is serialized per order id with the guard's write lock, so two threads that
        // both missed the order cannot both build its cache node. If another thread loaded it
        // first, the existing node is kept and the returned order has no root data instance
        // attached.
        GuardHelper.lockAndRun(orderLoadGuard.getLock(Long.valueOf(orderId)).writeLock(), new Callable<Fqn>() {

            public Fqn call() throws Exception {
                // must check again after obtaining exclusive entry lock
                Node orderNode = getOrderNode(orderId, dataPerspective, OrderCacheManager.AccessType.READ);
                if (orderNode == null) {
                    Node loadedOrderNode = createOrderCacheNode(orderId, reference, remarkCount, priority,
                            expectedOrderDeliveryDate, orderState, orderTargetState, cache, creationDate,
                            requestedDeliveryDate, expectedStartDate, processStatus, expectedDuration, startDate,
                            compensationCtx, orderStateTransactionHistory, domainId);
                    DataInstance root;
                    if (orderDataRS != null) {
                        root = createDataTree(metadata, viewTemplate, orderDataRS, orderId,
                                loadedOrderNode.getFqn(), cache, pivotNodes, applicableOrderDataFormat,
                                dataPerspective, OrderCacheManager.AccessType.READ, new TreeSet<>());
                        // With a result set, the built tree is attached to the order only when the
                        // format includes 2. Otherwise it stays in the cache only.
                        if (isSet(applicableOrderDataFormat, 2)) {
                            order.setRootDataInstance(root);
                        }
                    } else {
                        // With no result set, an empty "root" group node at index ROOT_INDEX is
                        // still added, so later reads of the order find a root. The root data
                        // instance is attached even when it is null.
                        Fqn rootFqn = appendFqn(loadedOrderNode.getFqn(), "root", ROOT_INDEX);
                        addGroupNodeToCache(cache, rootFqn, null);
                        root = createRootNodeDataInstance(viewTemplate, applicableOrderDataFormat,
                                loadedOrderNode.getFqn());
                        order.setRootDataInstance(root);
                    }
                    return loadedOrderNode.getFqn();
                }
                return orderNode.getFqn();
            }
        });

        return order;
    }

    private DataInstance createRootNodeDataInstance(OrderViewTemplate viewTemplate,
            int applicableOrderDataFormat, Fqn rootFqn) throws CacheException, OrderUpdateFailedException,
            OMSException {
        DataInstance root;
        // Format 6 is tested before 2, so a format matching both gets the visual data instance.
        // When neither matches, the root is null.
        if (isSet(applicableOrderDataFormat, 6)) {
            root = new BaseVisualDataInstance(viewTemplate.getRootViewNode(), 0L, 0L, false);
            root.setCacheKey(rootFqn);
        } else if (isSet(applicableOrderDataFormat, 2)) {
            root = new BaseDataInstance(viewTemplate.getRootViewNode(), 0L, 0L, false);
            root.setCacheKey(rootFqn);
        } else {
            root = null;
        }
        return root;
    }

    @Override
    protected DataInstance createRootNodeDataInstance(OrderViewTemplate viewTemplate,
            int applicableOrderDataFormat, long orderId) throws OMSException {
        // Builds the same root path as order creation, the order path plus "root" at ROOT_INDEX,
        // so a data instance made here points at that cache node.
        Fqn orderFqn = createOrderFqn(orderId);
        Fqn rootFqn = appendFqn(orderFqn, "root", ROOT_INDEX);
        try {
            return createRootNodeDataInstance(viewTemplate, applicableOrderDataFormat, rootFqn);
        } catch (CacheException e) {
            throw new OMSException(e.getMessage(), e);
        }
    }

    public static TreeCache createCache(String cacheType, String configFileName) {
        // With the parameters absent, the cache holds up to 1000 entries and evicts after 3600
        // seconds of inactivity, one hour.
        int cacheSize = MetaDataManager.getMetaData().getParameterAsInt("OrderCacheMaxEntries", 1000);
        int cacheTimeToLive = MetaDataManager.getMetaData().getParameterAsInt("OrderCacheInactivityTimeout", 3600);
        return createCache(cacheType, configFileName, cacheSize, cacheTimeToLive);
    }

    public static TreeCache createCache(String cacheType, String configFileName, int cacheSize,
            int cacheTimeToLiveSeconds) {
        return AbstractJBossOrchestrationCacheProvider.createCache(cacheType, configFileName, cacheSize,
                cacheTimeToLiveSeconds);
    }

    /**
     * The cache is compared against the three static caches. Any other cache, including one
     * compared while a static is still null, is described as "historical order". The result is
     * used only in log text.
     */
    protected static String getCacheDescription(TreeCache cache) {
        if (cache.equals(orderCache)) {
            return "order";
        } else if (cache.equals(orderRedoCache)) {
            return "redo order";
        } else if (cache.equals(closedOrderCache)) {
            return "closed order";
        } else {
            return "historical order";
        }
    }

    private static Node createOrderCacheNode(long orderId, String reference, long remarkCount,
            short priority, Date expectedOrderDeliveryDate, OrderState.Type orderState, OrderState.Type orderTargetState,
            TreeCache cache, Date creationDate, Date requestedDeliveryDate, Date expectedStartDate,
            String processStatus, GDuration expectedDuration, Date startDate,
            CompensationContext compensationCtx, List<OrderStateTransaction> orderStateHistory,
            long reqDomainId) throws CacheException {
        Fqn orderFqn = createOrderFqn(orderId);
        Node orderNode = OrderHeaderFacade.createOrderCacheNode(orderFqn, reference, remarkCount, priority,
                expectedOrderDeliveryDate, orderState, orderTargetState, creationDate, requestedDeliveryDate,
                expectedStartDate, expectedDuration, startDate, processStatus, compensationCtx,
                orderStateHistory, reqDomainId);

        if (LOG.isDebugEnabled()) LOG.debug("Loading order " + orderFqn.toString() + " into " + getCacheDescription(cache)
                + " cache.");

        int sleepCounter = 0;
        while (true) {
            try {
                // Putting the "Null" key creates the order node in the tree cache. A lock upgrade
                // conflict is retried after a sleep. The loop ends only on a successful put or
                // when the sleep helper throws; both checked exceptions are rethrown as
                // CacheException.
                cache.put(orderFqn, "Null", NULL_VALUE);
                return orderNode;
            } catch (UpgradeException x) {
                try {
                    sleepCounter = sleepAfterLockUpgradeException(orderFqn, sleepCounter, x);
                } catch (OrderCacheConcurrencyException e) {
                    throw new CacheException(e.getMessage(), e);
                } catch (InterruptedException e) {
                    throw new CacheException(e.getMessage(), e);
                }
            }
        }

    }

    private static StringBuffer getOrderAsXMLFromCache(MetaData metaData, Order order, Fqn orderFqn, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes, DataPerspective dataPerspective, boolean includeGetOrderRootElement) throws OMSException {
        // The walk starts at the top of the order's template tree. Filtered and pivot node maps
        // decide which instances the XML visitor emits.
        ViewNode rootViewNode = order.getRootTemplateNode().getRoot();
        DataFormatFactory formatFactory = DataBaseFormatFactory.instance();
        // The last flag adds the GetOrder root element; format 64 passes true and format 1 passes
        // false.
        XMLOrderVisitor xmlVisitor = new XMLOrderVisitor(formatFactory, filteredNodes, pivotNodes, includeGetOrderRootElement);
        visitOrder(orderFqn, rootViewNode, xmlVisitor, dataPerspective, OrderCacheManager.AccessType.READ);

        return xmlVisitor.getOrderDataXML();
    }

    
}
