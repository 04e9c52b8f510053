/*
 * Static entry point for reading, updating and evicting orders held in one shared order cache
 * manager. Most methods are thin overloads that fill in defaults and forward to the manager:
 * request domain 0, history ID -1, no pivot indexes, no data filters, view mode
 * DeriveViewFromContext. The view-by-mnemonic path first looks up the order's type and source,
 * then resolves a numeric view ID. Two view overloads reject a view ID of zero or below before any
 * cache access. The pivot status helpers are the exception: they work only on the maps passed in
 * and never touch the cache.
 */
package com.brivanex.oms.handler.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderViewNotFoundException;
import com.brivanex.oms.handler.getorder.OrderViewAndDataByHistIdProxy;
import com.brivanex.oms.handler.getorder.OrderViewAndDataByHistIdProxyCached;
import com.brivanex.oms.handler.getorder.OrderViewAndDataByViewIdProxy;
import com.brivanex.oms.handler.getorder.OrderViewAndDataByViewIdProxyCached;
import com.brivanex.oms.handler.getorderattask.GetOrderAtTaskProxyCached;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.cache.AbstractOrderCacheManager;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.cache.OrderCacheManagerFactory;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.NodeChangeData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;

import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.OrderHeader;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.Range;
import org.w3c.dom.Document;

public class OrderViewAndData {

    /**
     * Single manager built once when the class loads, from the factory's shared instance. The
     * methods below that read or change order data forward to it, so every caller in the process
     * shares its cached state.
     */
    private static OrderCacheManager cacheManager = OrderCacheManagerFactory.getOrderCacheManagerFactory().createOrderCacheManager();

    /**
     * Result codes of the two pivot status methods: 0 means the node is not constrained by a
     * pivot, 1 means its index is the pivoted one, 2 means another index of that node is pivoted.
     */
    public static final short PIVOT_STATUS_NORMAL = 0;
    public static final short PIVOT_STATUS_LOCKED = 1;
    public static final short PIVOT_STATUS_FILTERED = 2;

    /**
     * Short form that fixes the request domain to 0 and otherwise forwards unchanged to the
     * six-argument overload.
     */
    public static Order getOrderByTaskId(int orderDataFormat, MetaData metaData,
    									 long orderId, Task task, String userName) throws OMSException {
        return getOrderByTaskId(orderDataFormat, metaData, orderId, task, userName, 0);
    }

    public static Order getOrderByTaskId(int orderDataFormat, MetaData metaData,
                                         long orderId, Task task, String userName, long reqDomainId) throws OMSException {
        // Loading by task is left entirely to the cache manager; this class adds no checks or
        // defaults here.
        return cacheManager.getOrderByTaskId(
                orderDataFormat, metaData, orderId, task, userName, reqDomainId);
    }

    public static Set<Order> getRelatedRootOrdersByOrderID(int orderDataFormat, MetaData metaData,
                                                  long orderID, String userName) throws OMSException {
        // Loads the latest state of the order through getCurrentOrder, which uses view 0 and
        // history -1. Cache lookup failures surface here as OMSException before
        // getRelatedRootOrders runs.
        Order thisOrder = getCurrentOrder(orderDataFormat, metaData, orderID, userName);
        return getRelatedRootOrders(thisOrder);
    }

    public static Set<Order> getRelatedRootOrders(Order order) {
    	
    	SortedSet<Long> visitedOrderIDs = new TreeSet<Long>();
    	
    	Set<Order> rootOrders = new HashSet<Order>();
    	
        OrderViewAndData.visitOrder(order, visitedOrderIDs);    	
    	
    	rootOrders.remove(order);
        
		return rootOrders;
	}
    
    /**
     * Only the visited order's ID is recorded. A TreeSet keeps the IDs sorted, and adding the same
     * ID twice leaves one entry.
     */
    private static void visitOrder(Order orderToVisit, SortedSet<Long> visitedOrderIDs) {
    	visitedOrderIDs.add(orderToVisit.getOrderId());    	
    }

    /**
     * Overload without a request domain; forwards with reqDomainId 0.
     */
    public static Order getNextInstanceOfTask(int orderDataFormat, MetaData metaData,
                                              String task, long cartridgeId, boolean accept, String userName, long orderId,
                                              long[] states, TaskExecutionMode.Type executionMode, long[] rejectedOrderIDs) throws OMSException, ProxyException {
        return getNextInstanceOfTask(orderDataFormat, metaData, task, cartridgeId, accept, userName, orderId, states, executionMode, rejectedOrderIDs, 0);
    }

    public static Order getNextInstanceOfTask(int orderDataFormat, MetaData metaData,
                                              String task, long cartridgeId, boolean accept, String userName, long orderId,
                                              long[] states, TaskExecutionMode.Type executionMode, long[] rejectedOrderIDs, long reqDomainId) throws OMSException, ProxyException {
        // States, execution mode and rejected order IDs are passed through untouched; choosing the
        // next instance is done by the manager.
        return cacheManager.getNextInstanceOfTask(
                orderDataFormat, metaData, task, cartridgeId, accept, userName, orderId, states, executionMode, rejectedOrderIDs, reqDomainId);
    }

    /**
     * Mnemonic-based lookup with request domain 0; the overload below shows how the mnemonic
     * becomes a numeric view ID.
     */
    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, String viewMnemonic, UserInfo userInfo,
                                         String userName, boolean failOnAcceptError, Map<Long, Collection<Long>> otidFIndexes,
                                         String[] orderDataFilters) throws OMSException {
        return getOrderByViewId(orderDataFormat, metaData, orderId, viewMnemonic, userInfo,
                userName, failOnAcceptError, otidFIndexes, orderDataFilters, 0);
    }

    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, String viewMnemonic, UserInfo userInfo,
                                         String userName, boolean failOnAcceptError, Map<Long, Collection<Long>> otidFIndexes,
                                         String[] orderDataFilters, long reqDomainId) throws OMSException {
        // The order's type and source are fetched first because both lookups below need them: the
        // cartridge ID for the user view and the whole object for the workgroup view.
        final OrderTypeNSource typeNSource = getOrderTypeNSource(
                orderId);
        long viewId = userInfo.getUserViewID(viewMnemonic, typeNSource.getCartridgeId());
        // Only a positive user view ID is replaced by the workgroup view that metaData picks for
        // this user, mnemonic and order type and source. A zero or negative ID stays as it is.
        // Example: a user view of 0 reaches the nine-argument numeric overload unchanged, which
        // enforces security and throws OrderViewNotFoundException for it.
        if (viewId > 0) {
            viewId = metaData.getWorkgroupView(userInfo, viewMnemonic,
                    typeNSource);
        }
        return getOrderByViewId(orderDataFormat, metaData, orderId, viewId, userName,
                failOnAcceptError, otidFIndexes, orderDataFilters, reqDomainId);
    }

    /**
     * Convenience overload with an empty pivot index map, an empty filter array and domain 0.
     */
    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, String viewMnemonic, UserInfo userInfo,
                                         String userName, boolean failOnAcceptError) throws OMSException {
        return getOrderByViewId(orderDataFormat, metaData, orderId, viewMnemonic, userInfo,
                userName, failOnAcceptError, Collections.emptyMap(), new String[0], 0);
    }

    /**
     * Same as the overload above, except the caller chooses the domain.
     */
    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, String viewMnemonic, UserInfo userInfo,
                                         String userName, boolean failOnAcceptError, long domainId) throws OMSException {
        return getOrderByViewId(orderDataFormat, metaData, orderId, viewMnemonic, userInfo,
                userName, failOnAcceptError, Collections.emptyMap(), new String[0], domainId);
    }

    /**
     * Numeric view entry with histID fixed at -1 and enforceSecurity fixed at true. A view ID of
     * zero or below is therefore rejected here by the full form.
     */
    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, long viewId, String userName, boolean failOnAcceptError, Map<Long, Collection<Long>> otidFIndexes,
                                         String[] orderDataFilters, long reqDomainId) throws OMSException {
        return getOrderByViewId(orderDataFormat, metaData, orderId, viewId, -1, userName,
                failOnAcceptError, true, otidFIndexes, orderDataFilters, reqDomainId);
    }

    /**
     * Minimal numeric view overload. It goes through the eight-argument form with histID -1 and
     * security on, which then adds domain 0, no pivot indexes and no filters.
     */
    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, long viewId, String userName, boolean failOnAcceptError) throws OMSException {
        return getOrderByViewId(orderDataFormat, metaData, orderId, viewId, -1, userName,
                failOnAcceptError, true);
    }

    /**
     * Full form. The view ID check runs before any cache access, so a rejected view never reaches
     * the manager. With enforceSecurity false, any view ID, including 0 or a negative one, is
     * passed on.
     */
    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, long viewId, long histID, String userName, boolean failOnAcceptError,
                                         boolean enforceSecurity, Map<Long, Collection<Long>> otidFIndexes,
                                         String[] orderDataFilters, long reqDomainId) throws OMSException {

        // Check if the viewID is valid for the user

        if (enforceSecurity && (viewId <= 0)) {
            // Example: enforceSecurity true with viewId 0 throws with the message "View ID[0] is
            // invalid.".
            throw new OrderViewNotFoundException("View ID["
                    + Long.toString(viewId) + "] is invalid.");
        }

        return cacheManager.getOrderByViewId(
                orderDataFormat, metaData, orderId, viewId, histID, userName, failOnAcceptError, otidFIndexes, orderDataFilters, reqDomainId);
    }

    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, long viewId, long histID, String userName, boolean failOnAcceptError,
                                         boolean enforceSecurity) throws OMSException {
        // Forwards with request domain 0.
        return getOrderByViewId(orderDataFormat, metaData, orderId, viewId, histID,
                userName, failOnAcceptError, enforceSecurity, 0);
    }

    /**
     * Applies the same guard as the full form, but sends the manager an empty pivot map and an
     * empty filter array instead of caller values.
     */
    public static Order getOrderByViewId(int orderDataFormat, MetaData metaData,
                                         long orderId, long viewId, long histID, String userName, boolean failOnAcceptError,
                                         boolean enforceSecurity, long reqDomainId) throws OMSException {

        // Check if the viewID is valid for the user

        if (enforceSecurity && (viewId <= 0)) {
            throw new OrderViewNotFoundException("View ID["
                    + Long.toString(viewId) + "] is invalid.");
        }

        return cacheManager.getOrderByViewId(orderDataFormat, metaData, orderId,
                viewId, histID, userName, failOnAcceptError, Collections.emptyMap(), new String[0], reqDomainId);
    }

    public static Order getCurrentOrder(int orderDataFormat, MetaData metaData,
                                        long orderId, String userName) throws OMSException {
        // Reads the latest order with view 0, history -1 and failOnAcceptError false. It calls the
        // manager directly rather than a local getOrderByViewId overload, so the check that
        // rejects view 0 does not apply.
        return cacheManager.getOrderByViewId(orderDataFormat, metaData, orderId, 0,
                -1, userName, false, Collections.emptyMap(), new String[0]);

    }

    /**
     * Shortest history overload: accept false, no user name, no security bypass. The chain below
     * then adds activeThreadOnly true, domain 0 and the manager's no-filter constant.
     */
    public static Order getOrderByHistoryId(int orderDataFormat, MetaData metaData,
                                            long orderId, long orderHistId, boolean failOnAcceptError) throws OMSException {
        return getOrderByHistoryId(orderDataFormat, metaData, orderId, orderHistId,
                false, (String) null, failOnAcceptError, false);
    }

    /**
     * Adds domain 0 and forwards.
     */
    public static Order getOrderByHistoryId(int orderDataFormat, MetaData metaData, long orderId,
                                            long orderHistId, boolean accept, String userName,
                                            boolean failOnAcceptError, boolean securityBypass) throws OMSException {
        return getOrderByHistoryId(orderDataFormat, metaData, orderId, orderHistId, accept, userName,
                failOnAcceptError, securityBypass, 0);
    }

    public static Order getOrderByHistoryId(int orderDataFormat, MetaData metaData, long orderId,
                                            long orderHistId, boolean accept, String userName, boolean failOnAcceptError, boolean securityBypass,
                                            long domainId) throws OMSException {
        // Fixes activeThreadOnly to true. This lands on the overload that supplies
        // AbstractOrderCacheManager.NO_ORDER_DATA_FILTERS.
        return getOrderByHistoryId(orderDataFormat, metaData, orderId, orderHistId,
                accept, true, userName, failOnAcceptError, securityBypass, domainId);
    }

    public static Order getOrderByHistoryId(int orderDataFormat, MetaData metaData, long orderId,
                                            long orderHistId, boolean accept, boolean activeThreadOnly, String userName,
                                            boolean failOnAcceptError, boolean securityBypass, String[] orderDataFilters,
                                            long reqDomainId) throws OMSException {

        // Caller supplies the filters and domain directly; nothing is defaulted on this path.
        return cacheManager.getOrderByHistoryId(orderDataFormat, metaData, orderId, orderHistId,
                accept, activeThreadOnly, userName, failOnAcceptError, securityBypass, orderDataFilters, reqDomainId);
    }

    public static Order getOrderByHistoryId(int orderDataFormat, MetaData metaData, long orderId,
                                            long orderHistId, boolean accept, boolean activeThreadOnly, String userName,
                                            boolean failOnAcceptError, boolean securityBypass) throws OMSException {
        // Forwards with domain 0.
        return getOrderByHistoryId(orderDataFormat, metaData, orderId, orderHistId,
                accept, activeThreadOnly, userName, failOnAcceptError, securityBypass, 0);
    }

    public static Order getOrderByHistoryId(int orderDataFormat, MetaData metaData, long orderId,
                                            long orderHistId, boolean accept, boolean activeThreadOnly, String userName,
                                            boolean failOnAcceptError, boolean securityBypass, long domainId) throws OMSException {

        // Uses the manager's shared no-filter constant rather than allocating a new empty array on
        // each call.
        return cacheManager.getOrderByHistoryId(
                orderDataFormat, metaData, orderId, orderHistId, accept, activeThreadOnly,
                userName, failOnAcceptError, securityBypass, AbstractOrderCacheManager.NO_ORDER_DATA_FILTERS, domainId);
    }

    /**
     * Variant that also targets a specific order change ID; it calls the manager overload that
     * accepts orderChangeId.
     */
    public static Order getOrderByHistoryId(int orderDataFormat,
                                            MetaData metaData, long orderId, long orderHistId, boolean accept,
                                            boolean activeThreadOnly, String userName, boolean failOnAcceptError,
                                            boolean securityBypass, long orderChangeId, String[] orderDataFilters,
                                            long reqDomainId) throws OMSException {


        return cacheManager.getOrderByHistoryId(
                orderDataFormat, metaData, orderId, orderHistId, accept, activeThreadOnly,
                userName, failOnAcceptError, securityBypass, orderChangeId,
                orderDataFilters, reqDomainId);
    }

    public static void checkNodes(MetaData metaData, long orderId,
                                  long orderHistId, Status compStatus) throws OMSException {
        // Passes the order, history entry and status straight to the manager's node check; any
        // OMSException it raises propagates.
        cacheManager.checkNodes(metaData, orderId, orderHistId, compStatus);
    }

    /**
     * Header-level update with no node changes: reference, remark count, priority, user name and
     * versioning flag go straight to the manager.
     */
    public static void updateOrder(MetaData metaData, long orderId,
                                   long orderHistId, boolean forceSave, boolean updateReference,
                                   String reference,
                                   long newRemarkCount, Short priority, String userName,
                                   boolean isOrderDataVersioned) throws OMSException {
        cacheManager.updateOrder(
                metaData,
                orderId,
                orderHistId,
                forceSave,
                updateReference,
                reference,
                newRemarkCount, priority, userName, isOrderDataVersioned);
    }

    /**
     * Node-level update. The update, delete and create collections are handed to the manager as
     * they are, with no copy or validation in this method.
     */
    public static void updateOrder(MetaData metadata, long orderId,
                                   long orderHistId, boolean forceSave,
                                   Collection<UpdateNodeSQLData> updateNodesData,
                                   Collection<DeleteNodeSQLData> deleteNodesData,
                                   Collection<CreateNodeSQLData> addNodesData,
                                   boolean updateReference, String reference, long newRemarkCount, Short priority,
                                   boolean isDataVersioned) throws OMSException {
        cacheManager.updateOrder(
                metadata, orderId, orderHistId, forceSave, updateNodesData, deleteNodesData,
                addNodesData, updateReference, reference, newRemarkCount, priority, isDataVersioned);
    }

    /**
     * Update driven by a view template and an order header rather than by a history ID.
     */
    public static void updateOrder(MetaData metadata, OrderViewTemplate viewTemplate, long orderId,
                                   boolean forceSave,
                                   Collection<UpdateNodeSQLData> updateNodesData,
                                   Collection<DeleteNodeSQLData> deleteNodesData,
                                   Collection<CreateNodeSQLData> addNodesData, long newRemarkCount,
                                   boolean isDataVersioned, OrderHeader orderHeader) throws OMSException {
        cacheManager.updateOrder(metadata, viewTemplate, orderId, forceSave, updateNodesData, deleteNodesData,
                addNodesData, newRemarkCount, isDataVersioned, orderHeader);
    }

    public static void updateOrder(MetaData metadata, OrderViewTemplate viewTemplate, long orderId,
                                   boolean forceSave,
                                   Collection<UpdateNodeSQLData> updateNodesData,
                                   Collection<DeleteNodeSQLData> deleteNodesData,
                                   Collection<CreateNodeSQLData> addNodesData, boolean isDataVersioned,
                                   OrderHeader orderHeader) throws OMSException {
        // The new remark count is fixed at 0; the int widens to the long parameter of the overload
        // above.
        int remarkCount = 0;
        updateOrder(metadata, viewTemplate, orderId, forceSave, updateNodesData, deleteNodesData, addNodesData, remarkCount, isDataVersioned, orderHeader);
    }

    public static void updateOrderRemarkData(long orderId, long remarkCount) throws OMSException {
        // Passes remarkCount to the manager's incrementRemarkCount for this order.
        cacheManager.incrementRemarkCount(orderId, remarkCount);
    }

    public static void updateOrderCacheWithQueuedAmendment(long orderId,
                                                           long amendmentOrderId, long amendmentHistId, long compensationID, CompensationType.Type compType, String amendmentAuthor) throws OMSException {
        // Forwards the amending order's ID, history ID, compensation ID, compensation type and
        // author together in one call for the given order.
        cacheManager.updateOrderCacheWithQueuedAmendment(orderId,
                amendmentOrderId, amendmentHistId, compensationID, compType, amendmentAuthor);
    }

    public static void updateCompensationStage(long orderId, CompensationStage.Type stage) throws OMSException {
        cacheManager.updateCompensationStage(orderId, stage);
    }

    public static void clearCompensationStage(long orderId) throws OMSException {
        cacheManager.clearCompensationStage(orderId);
    }


    public static void clearOrderCacheOfQueuedAmendment(long orderId) throws OMSException {
        cacheManager.clearOrderCacheOfQueuedAmendment(orderId);
    }

    public static void updateCompensationId(long orderId, long compensationId) throws OMSException {
        cacheManager.updateCompensationId(orderId, compensationId);
    }

    /**
     * Returns PIVOT_STATUS_NORMAL if the node has no pivot, PIVOT_STATUS_LOCKED if the pivot index
     * equals nodeIndex, otherwise PIVOT_STATUS_FILTERED.
     */
    public static short getNodePivotStatus(Map<Long, Long> pivotNodes, Long nodeId, Long nodeIndex) {
        short result;
        // MapUtils.isEmpty is true for both null and an empty map, so either yields NORMAL without
        // a lookup. Example: with pivots {5 -> 2}, node 5 at index 2 is LOCKED, node 5 at index 3
        // is FILTERED, and node 7 is NORMAL.
        if (MapUtils.isEmpty(pivotNodes)) {
            result = PIVOT_STATUS_NORMAL;
        } else {
            Long pivotNodeIndex = pivotNodes.get(nodeId);
            if (pivotNodeIndex == null) {
                result = PIVOT_STATUS_NORMAL;
            } else if (pivotNodeIndex.equals(nodeIndex)) {
                result = PIVOT_STATUS_LOCKED;
            } else {
                result = PIVOT_STATUS_FILTERED;
            }
        }
        return result;
    }

    /**
     * Collection form: a node may be pivoted at several indexes. Example: with {5 -> [2, 4]}, node
     * 5 at index 4 is LOCKED, node 5 at index 3 is FILTERED, and a node absent from the map is
     * NORMAL.
     */
    public static short getNodePivotCollectionStatus(Map<Long, Collection<Long>> pivotNodes, Long nodeId, Long nodeIndex) {
        short result;
        if (MapUtils.isEmpty(pivotNodes)) {
            result = PIVOT_STATUS_NORMAL;
        } else {
            Collection<Long> pivotNodeIndexes = pivotNodes.get(nodeId);
            if (pivotNodeIndexes == null) {
                result = PIVOT_STATUS_NORMAL;
            } else if (pivotNodeIndexes.contains(nodeIndex)) {
                result = PIVOT_STATUS_LOCKED;
            } else {
                result = PIVOT_STATUS_FILTERED;
            }
        }
        return result;
    }

    public static DataValue getDataNodeValue(DataType dataType, Object simpleValue, DataFormatFactory formatFactory) {
        // Converting a raw value into a typed DataValue with the given format factory is done
        // entirely by the manager.
        return cacheManager.getDataNodeValue(dataType, simpleValue, formatFactory);
    }


    protected static OrderViewAndDataByViewIdProxy createOrderViewAndDataViewIdProxy(long orderId, long viewId,
                                                                                     String userName, boolean getData) {

        // Each call builds a new proxy. The cached subclass is returned, typed as the base view-ID
        // proxy.
        return new OrderViewAndDataByViewIdProxyCached(orderId, viewId, userName,
                getData);
    }

    protected static OrderViewAndDataByHistIdProxy createOrderViewAndDataHistIdProxy(long orderId, long histId,
                                                                                     boolean accept, String userName, boolean getData) {

        // Returns the cached history-ID proxy typed as its base class. The fourth constructor
        // argument is fixed to true here rather than taken from the caller.
        return new OrderViewAndDataByHistIdProxyCached(orderId, histId, accept,
                true, userName, getData);
    }

    protected static GetOrderAtTaskProxyCached createOrderViewAndDataTaskIdProxy(
            long orderId, long taskID, char taskType, String userName, boolean getData) {
        // Unlike the two factories above, this one returns the cached proxy type itself rather
        // than a base type.
        return new GetOrderAtTaskProxyCached(orderId, taskID, taskType, userName,
                getData);
    }

    public static OrderTypeNSource getOrderTypeNSource(long orderId) throws OMSException {
        // Used by the mnemonic-based view lookup above to get the cartridge ID and the workgroup
        // view input.
        return cacheManager.getOrderTypeNSource(orderId);
    }

    public static void removeOrdersFromCache(int oldClusterSlotSize,
                                             Range<Integer> oldLocalMemberSlotRange, int newClusterSlotSize,
                                             Range<Integer> newLocalMemberSlotRange) throws OMSException {

        // The old and new slot sizes and the old and new local slot ranges are forwarded together
        // in a single manager call.
        cacheManager.removeOrdersFromCache(oldClusterSlotSize, oldLocalMemberSlotRange,
                newClusterSlotSize, newLocalMemberSlotRange);
    }

    public static void removeOrderFromCache(long orderId) throws OMSException {
        // Removes from the main cache only; the redo and historical caches are handled by their
        // own methods below.
        cacheManager.removeOrderFromCache(orderId);
    }

    public static void removeOrderFromRedoCache(long orderId) throws OMSException {
        cacheManager.removeOrderFromRedoCache(orderId);
    }

    public static void removeOrderFromHistoricalCache(long orderId) throws OMSException {
        cacheManager.removeOrderFromHistoricalCache(orderId);
    }

    public static long getNextOrderNodeIndex(Long orderId) {
        // Returns the next node index for the order as a primitive long, taken from the manager.
        return cacheManager.getNextOrderNodeIndex(orderId);
    }

    public static void removeOrderHistoryCacheNode(Long orderId, Long histId) {
        cacheManager.removeOrderHistoryCacheNode(orderId, histId);
    }


    public static OrderCacheManager.OrderHistoryCacheNode getOrderHistoryCacheNode(MetaData metaData,
                                                long orderId, long orderHistId, boolean loadRedoCacheIfNeeded) throws OMSException {
        // The caller decides whether the manager may load the redo cache when the node is not
        // already present.
        return cacheManager.getOrderHistoryCacheNode(metaData, orderId,
                orderHistId, loadRedoCacheIfNeeded);
    }

    public static OrderCacheManager.OrderHistoryCacheNode getOrderHistoryCacheNode(MetaData metaData,
                                                long orderId, long orderHistId) throws OMSException {
        // Defaults loadRedoCacheIfNeeded to true.
        return cacheManager.getOrderHistoryCacheNode(metaData, orderId,
                orderHistId, true);
    }

    public static void setOrderState(MetaData metaData, long orderId,
                                     OrderState.Type state, OrderState.Type targetState) throws OMSException,
            SQLException {
        // Unlike most forwards here, this one can also throw SQLException, declared alongside
        // OMSException.
        cacheManager.setOrderState(metaData, orderId, state, targetState);
    }

    public static void setProcessState(MetaData metaData, long orderId,
                                       String processState) throws OMSException, SQLException {
        // Forwards the process state string to the manager's setProcessStatus.
        cacheManager.setProcessStatus(metaData, orderId, processState);
    }

    public static LockRootProcessProxy lockOrderRootProcess(long orderId)
            throws OMSException, ProxyException {
        // Returns the manager's lock proxy; ProxyException may propagate to the caller.
        return cacheManager.lockOrderRootProcess(orderId);
    }

    public static CachedOrder getCachedOrder(MetaData metadata,
                                             XMLDataFormatFactory formatFactory, long orderId, long domainId) throws OMSException, SQLException {
        // Loads the cached order with an explicit format factory and domain; SQLException may
        // propagate.
        return cacheManager.getCachedOrder(metadata, formatFactory,
                orderId, domainId);
    }

    public static CachedOrder getCachedOrder(MetaData metadata,
                                             XMLDataFormatFactory formatFactory, long orderId)
            throws OMSException, SQLException {
        // Domain 0 default.
        return getCachedOrder(metadata, formatFactory, orderId, 0);
    }

    public static Document getContemporaryExpectedDocument(MetaData metaData,
                                                           long orderID, long histID) throws OMSException, SQLException, ParserConfigurationException {

        // Defaults the view mode to DeriveViewFromContext.
        return getContemporaryExpectedDocument(metaData, orderID, histID, ViewTemplate.Type.DeriveViewFromContext);
    }

    public static Document getContemporaryExpectedDocument(MetaData metaData,
                                                           long orderID, long histID, ViewTemplate.Type mode)
            throws OMSException, SQLException, ParserConfigurationException {

        return cacheManager.getContemporaryExpectedDocument(metaData, orderID, histID, mode);
    }

    public static Document getContemporaryExpectedDocument(MetaData metaData,
                                                           long orderID, long histID, ViewTemplate.Type mode, long contextId)
            throws OMSException, SQLException, ParserConfigurationException {

        // Adds a context ID to the mode-based request.
        return cacheManager.getContemporaryExpectedDocument(metaData, orderID, histID, mode, contextId);
    }

    public static Document getCompensatedDocument(MetaData metaData,
                                                  long orderID, long histID) throws OMSException, SQLException, ParserConfigurationException {
        // Defaults the view mode to DeriveViewFromContext; the mode overload then sends
        // withPresentation false.
        return getCompensatedDocument(metaData, orderID, histID, ViewTemplate.Type.DeriveViewFromContext);
    }


    public static Document getCompensatedDocument(MetaData metaData,
                                                  long orderID, long histID, long orderChangeId, String namespaceUri) throws OMSException, SQLException, ParserConfigurationException {

        // No presentation and a derived view mode, plus the order change ID and namespace URI.
        return cacheManager.getCompensatedDocument(
                metaData, orderID, histID, false, ViewTemplate.Type.DeriveViewFromContext, orderChangeId, namespaceUri);
    }

    public static Document getCompensatedDocument(MetaData metaData,
                                                  long orderID, long histID, ViewTemplate.Type mode) throws OMSException, SQLException, ParserConfigurationException {
        // Presentation is off; only the view mode is chosen by the caller.
        return cacheManager.getCompensatedDocument(
                metaData, orderID, histID, false, mode);
    }

    public static Document getCompensatedDocument(MetaData metaData,
                                                  long orderID, long histID, boolean withPresentation) throws OMSException, SQLException, ParserConfigurationException {
        // The presentation flag comes from the caller; the view mode is derived from context.
        return cacheManager.getCompensatedDocument(
                metaData, orderID, histID, withPresentation, ViewTemplate.Type.DeriveViewFromContext);
    }

    public static Document getCompensatedDocument(MetaData metaData,
                                                  long orderID, long histID, boolean withPresentation,
                                                  long orderChangeId, String namespaceUri) throws OMSException,
            SQLException, ParserConfigurationException {
        // Full form with the caller's presentation flag, change ID and namespace URI, and a
        // derived view mode.
        return cacheManager.getCompensatedDocument(
                metaData, orderID, histID, withPresentation, ViewTemplate.Type.DeriveViewFromContext, orderChangeId, namespaceUri);
    }

    public static Document getCurrentDocumentForCompensationTask(
            MetaData metaData, long orderID, long histID,
            boolean withPresentation, String namespaceUri)
            throws OMSException, SQLException, ParserConfigurationException {
        // Presentation flag and namespace URI are passed through; the manager builds the document
        // for the compensation task.
        return cacheManager.getCurrentDocumentForCompensationTask(metaData, orderID, histID, withPresentation, namespaceUri);
    }

    public static Document getLastSubmittedDocument(MetaData metaData,
                                                    long orderID) throws OMSException, SQLException, ParserConfigurationException {
        // Only the order ID is needed; which history entry counts as last submitted is resolved by
        // the manager.
        return cacheManager.getLastSubmittedDocument(metaData, orderID);
    }

    public static DataInstance getHistoricalPerspectiveAsDataInstance(MetaData metaData,
                                                                     long orderID, long histID) throws OMSException, SQLException, ParserConfigurationException {
        // Returns the historical state as a DataInstance rather than an XML Document.
        return cacheManager.getHistoricalPerspectiveAsDataInstance(metaData, orderID, histID);
    }

    public static boolean isOrderInCache(long orderId) throws OMSException {
        // Cache membership checks in this group ask the manager and add no logic of their own.
        return cacheManager.orderInCache(orderId);
    }

    public static boolean isOrderInRedoCache(long orderId) throws OMSException {
        return cacheManager.orderInRedoCache(orderId);
    }

    public static boolean isOrderInHistoricalCache(long orderId) throws OMSException {
        return cacheManager.orderInHistoricalCache(orderId);
    }

    public static boolean isOrderInCompensation(long orderId) throws OMSException {
        return cacheManager.orderInCompensation(orderId);
    }

    public static void setNodeIndexGeneratorSeedValue(Long orderId, Long maxNodeIndex) {
        // Gives the manager maxNodeIndex as the seed for this order's node index generator.
        cacheManager.setNodeIndexGeneratorSeedValue(orderId, maxNodeIndex);
    }

    public static void clearNodeIndexGenerator(Long orderId) {
        cacheManager.clearNodeIndexGenerator(orderId);
    }

    public static Long getParentIndex(Object cacheKey) {
        // Cache keys are opaque Objects here; how a key maps to a parent index is left to the
        // manager.
        return cacheManager.getParentIndex(cacheKey);
    }

    public static Object getParentCacheKey(Object cacheKey) {
        return cacheManager.getParentCacheKey(cacheKey);
    }

    public static Order createOrder(MetaData metaData, OrderViewTemplate creationView, String reference,
                                    long remarkCount, Short priority, String userName, NodeChangeData orderData,
                                    boolean addMandatory, int clientType, long domainId) throws OMSException {
        // View, reference, remark count, priority, user, order data, addMandatory and clientType
        // go to the manager's createOrder.
        return cacheManager.createOrder(metaData, creationView, reference, remarkCount, priority,
                userName, orderData, addMandatory, clientType);
    }

    public static Object getNodeValue(MetaData metaData, long orderId, FieldPathDef path) throws OMSException, SQLException {
        // Single-path read returning the value as a plain Object.
        return cacheManager.getNodeValue(metaData, orderId, path);
    }

    public static Document getLatestBeforeLastSubmittedDocument(MetaData metaData, long orderId) throws OMSException, SQLException, ParserConfigurationException {
        return cacheManager.getLatestBeforeLastSubmittedDocument(metaData, orderId);
    }

    public static DataInstance getLatestBeforeLastSubmittedAsDataInstance(MetaData metaData, long orderId) throws OMSException, SQLException, ParserConfigurationException {
        return cacheManager.getLatestBeforeLastSubmittedAsDataInstance(metaData, orderId);
    }

    public static Map<FieldPathDef, String> getNodeValues(MetaData metaData, long orderId, Collection<FieldPathDef> paths, String defaultIfNull) throws OMSException, SQLException {
        // Batch read over several paths; defaultIfNull is handed to the manager together with the
        // paths.
        return cacheManager.getNodeValues(metaData, orderId, paths, defaultIfNull);
    }

    public static Map<Long, List<String>> getValuesForPath(MetaData metaData, long orderId, FieldPathDef path) throws OMSException, SQLException {
        // Returns the manager's map of Long keys to string lists for the single path.
        return cacheManager.getValuesForPath(metaData, orderId, path);
    }

    public static Source getNodeValue(MetaData metaData, long orderId, FieldPathDef path, String[] orderDataFilters, String responseSourceClass) throws OMSException, SQLException {
        // Overload returning an XML Source; the filters and the response source class name are
        // passed to the manager.
        return cacheManager.getNodeValue(metaData, orderId, path, orderDataFilters, responseSourceClass);
    }
}
