/*
 * Declares the order cache contract: lookups that return an Order by task, view or history id,
 * checks of which caches hold an order, order updates and removals, compensation bookkeeping, and
 * builders for current, compensated and historical documents. Integer format codes and two enums
 * whose lowercase strings valueOfDb parses back sit beside these methods. OrderHistoryCacheNode is
 * a serializable snapshot of one history entry. It keeps its view template only as three ids and
 * looks the template up again in the current metadata on each get. Most of its fields are fixed by
 * the constructor; only process status, transition reason and the sequential compensation flag can
 * change afterwards.
 */
package com.brivanex.oms.handler.order.cache;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.OrderUpdateFailedException;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.order.ProcessPosition;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.TaskExecutionItem;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.NodeChangeData;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;

import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.OrderHeader;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.w3c.dom.Document;

public interface OrderCacheManager {

    public static final int NO_ORDER_DATA_FORMAT = 0;
    public static final int XML_ORDER_DATA_FORMAT = 1;
    public static final int NON_VISUAL_DATAINSTANCE_ORDER_DATA_FORMAT = 2;
    /**
     * 2 | 4 evaluates to 6, so this code contains bit 2 of
     * NON_VISUAL_DATAINSTANCE_ORDER_DATA_FORMAT plus bit 4; a test like (format & 2) != 0 is true
     * for both codes, while an == comparison tells them apart.
     */
    public static final int DATAINSTANCE_ORDER_DATA_FORMAT = 2 | 4;
    public static final int DOM_ORDER_DATA_FORMAT = 8;
    public static final int SOAP_ORDER_DATA_FORMAT = 16;
    public static final int DOM_CACHE_ORDER_DATA_FORMAT = 32;
    public static final int XML_ORDER_DATA_FORMAT_WITH_GETORDER_NONS = 64;
    /**
     * From here on the values are not new single bits: 65 is 64|1, 66 is 64|2, 68 is 64|4 and 69
     * is 64|4|1, so under a bitwise AND each overlaps XML_ORDER_DATA_FORMAT_WITH_GETORDER_NONS and
     * some lower codes; only equality separates them, and 67 is not assigned.
     */
    public static final int LAZY_NON_VISUAL_DATAINSTANCE_ORDER_FORMAT = 65;
    public static final int SAX_ORDER_DATA_FORMAT = 66;
    public static final int SAX_ORDER_DATA_FORMAT_WITH_GETORDER_NONS = 68;
    public static final int SAX_ORDER_DATA_FORMAT_WITH_UPDATE_ORDER = 69;

    /**
     * Each constant carries a lowercase string that toString returns and valueOfDb maps back;
     * name() still gives the uppercase identifier, so Enum.valueOf with "read" throws while
     * valueOfDb("read") returns READ.
     */
    public static enum AccessType {
        READ("read"),
        WRITE("write");

        private final String value;

        AccessType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches by exact, case-sensitive equals against each constant's string, so "read" gives
         * READ but "READ", " read" or null fall through to the RuntimeException; a new constant
         * needs its own branch here, since no loop over values() covers it.
         */
        public static AccessType valueOfDb(String value) {
            if (READ.getValue().equals(value)) {
                return READ;
            }
            if (WRITE.getValue().equals(value)) {
                return WRITE;
            }
            throw new RuntimeException("Invalid value:" + value + " for enum " + AccessType.class);
        }

        /**
         * Returning the lowercase string makes logging and concatenation show "read" or "write",
         * the same form valueOfDb accepts, so toString and valueOfDb round-trip.
         */
        @Override
        public String toString() {
            return getValue();
        }
    }

    /**
     * Same pattern as AccessType, with "latest" and "historical" as the string forms.
     */
    public static enum CacheDataType {
        LATEST("latest"),
        HISTORICAL("historical");

        private final String value;

        CacheDataType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Inverse of toString; any other input, including null or a different case such as
         * "Latest", throws a RuntimeException naming the value.
         */
        public static CacheDataType valueOfDb(String value) {
            if (LATEST.getValue().equals(value)) {
                return LATEST;
            }
            if (HISTORICAL.getValue().equals(value)) {
                return HISTORICAL;
            }
            throw new RuntimeException("Invalid value:" + value + " for enum " + CacheDataType.class);
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    /**
     * dataFormat here and in the lookups below is a plain int, so the compiler does not restrict
     * it to the constants above.
     */
    public Order getOrderByTaskId(int dataFormat, MetaData metaData, long userId, Task task, String taskStatusHint, long orderId) throws OMSException;

    /**
     * Unlike getOrderByTaskId, the user id here is a String, and order types are passed as arrays
     * of long ids, separately for the normal and the compensation case.
     */
    public Order getNextInstanceOfTask(int dataFormat, MetaData metaData, String userId, long amendmentId, boolean createNewCompensationLayer, String taskName, long taskInstanceId, long[] orderTypeIds, TaskExecutionMode.Type executionMode, long[] compensationOrderTypeIds, long compensationTaskId) throws OMSException, ProxyException;

    public Order getOrderByViewId(int dataFormat, MetaData metaData, long userId, long amendmentId, long histID, String taskStatusHint, boolean loadAll, Map<Long, Collection<Long>> map, String[] type) throws OMSException;

    /**
     * Identical to the overload above except for the trailing long baseHistID, which is the only
     * thing that selects this version.
     */
    public Order getOrderByViewId(int dataFormat, MetaData metaData, long userId, long amendmentId, long histID, String taskStatusHint, boolean loadAll, Map<Long, Collection<Long>> map, String[] type, long baseHistID) throws OMSException;

    public Order getOrderByHistoryId(int dataFormat, MetaData metaData, long orderId, long viewId, boolean withPivots, boolean immediateValidation, String userId, boolean loadAll, boolean redoStackRead, String[] type) throws OMSException;

    /**
     * Adds a long taskId before the String[] compared with the overload above.
     */
    public Order getOrderByHistoryId(int dataFormat, MetaData metaData, long orderId, long viewId, boolean withPivots, boolean immediateValidation, String userId, boolean loadAll, boolean redoStackRead, long taskId, String[] type) throws OMSException;

    /**
     * Has the same eleven parameter types as the overload above but with String[] and long swapped
     * at the end, so the position of the array argument, not the parameter names, decides which
     * method a call binds to.
     */
    public Order getOrderByHistoryId(int dataFormat, MetaData metaData, long orderId, long histID, boolean checkAvailability, boolean fromRedo, String userId, boolean loadAll, boolean takeLatestState, String[] orderType, long taskID) throws OMSException;

    /**
     * Adds a trailing baseHistId to the overload above; here taskId comes before the String[], as
     * in the viewId-based overload.
     */
    public Order getOrderByHistoryId(int dataFormat, MetaData metaData, long orderId, long histID, boolean checkAvailability, boolean fromRedo, String userId, boolean loadAll, boolean takeLatestState, long taskId, String[] orderType, long baseHistId) throws OMSException;

    public boolean orderInCache(long orderId, DataPerspective dp, OrderCacheManager.AccessType accessType) throws OMSException;

    public boolean orderInRedoCache(long orderId) throws OMSException;

    public boolean orderInHistoricalCache(long orderId) throws OMSException;    

    public boolean orderInCache(long orderId) throws OMSException;

    public boolean orderInCompensation(long orderId) throws OMSException;

    public void checkNodes(MetaData metaData, long orderId, long smth, Status status) throws OMSException;

    public void updateOrder(final MetaData metaData, long orderId, long histId, boolean checkSchema, boolean compensated, String status, long orderTypeId, Short orderState, String userId, final boolean isProcessOrder) throws OMSException;

    public void updateOrder(MetaData metaData, long orderId, long orderTypeID, boolean takeLatestState, Collection<UpdateNodeSQLData> updateNodes, Collection<DeleteNodeSQLData> deleteNodes, Collection<CreateNodeSQLData> createNodes, boolean compensated, String processStatus, long amendmentId, Short state, boolean isProcessOrder) throws OMSException;

    /**
     * Distinguished from the other updateOrder overloads by the OrderViewTemplate in second
     * position and the OrderHeader at the end.
     */
    public void updateOrder(MetaData metaData, OrderViewTemplate viewTemplate, long orderId, boolean createAmendment, Collection<UpdateNodeSQLData> updateNodes, Collection<DeleteNodeSQLData> deleteNodes, Collection<CreateNodeSQLData> createNodes, long remarkCount, boolean isProcessOrder, OrderHeader header) throws OMSException;

    public void incrementRemarkCount(long orderId, long increment) throws OMSException;

    public void updateOrderCacheWithQueuedAmendment(long orderId, long amendmentId, long histId, long remarkCount, CompensationType.Type amendmentType, String userId) throws OMSException;

    public void clearOrderCacheOfQueuedAmendment(long orderId) throws OMSException;

    public void updateCompensationStage(long orderId, CompensationStage.Type stage) throws OMSException;

    public void updateCompensationId(long orderId, long amendmentId) throws OMSException;

    public DataValue getDataNodeValue(DataType type, Object value, DataFormatFactory dateFormatFactory);

    public OrderTypeNSource getOrderTypeNSource(long orderId) throws OMSException;

    /**
     * Each Range<Integer> is an inclusive commons-lang3 interval, given separately with its own
     * format code for latest and historical entries.
     */
    public void removeOrdersFromCache(int latestDataFormat, Range<Integer> latestCacheTimeout, int historicalDataFormat, Range<Integer> historicalCacheTimeout) throws OMSException;

    public void removeOrderFromCache(long orderId) throws OMSException;

    public void removeOrderFromRedoCache(long orderId) throws OMSException;

    public void removeOrderFromHistoricalCache(long orderId) throws OMSException;    

    public OrderHistoryCacheNode getOrderHistoryCacheNode(MetaData metaData, long orderId, long histId, boolean checkAvailability) throws OMSException;

    public void removeOrderHistoryCacheNode(Long orderId, Long viewId);

    public long getNextOrderNodeIndex(Long orderId);

    public void visitOrder(long orderId, ViewNode viewNode, OrderVisitor orderVisitor, DataPerspective dp, OrderCacheManager.AccessType accessType) throws OMSException;

    public void setOrderState(MetaData metaData, long orderId, OrderState.Type srcState, OrderState.Type destState) throws OrderUpdateFailedException, OMSException, SQLException;

    public void setProcessStatus(MetaData metaData, long orderId, String status) throws OrderUpdateFailedException, OMSException, SQLException;

    public LockRootProcessProxy lockOrderRootProcess(long orderId) throws OMSException, ProxyException;

    public CachedOrder getCachedOrder(MetaData metaData, XMLDataFormatFactory formatFactory, long orderId) throws OMSException, SQLException;

    public CachedOrder getCachedOrder(MetaData metaData, XMLDataFormatFactory formatFactory, long orderId, long histId) throws OMSException, SQLException;

    public Document getContemporaryExpectedDocument(MetaData metaData, long orderId, long histID, ViewTemplate.Type documentType) throws OMSException, SQLException, ParserConfigurationException;

    public Document getContemporaryExpectedDocument(MetaData metaData, long orderId, long histID, ViewTemplate.Type documentType, long viewId) throws OMSException, SQLException, ParserConfigurationException;

    public Document getCompensatedDocument(MetaData metaData, long orderId, long viewId, boolean useLatestState, ViewTemplate.Type documentType) throws OMSException, SQLException, ParserConfigurationException;

    public Document getCompensatedDocument(MetaData metaData, long orderId, long histId, boolean forUpdate, ViewTemplate.Type documentType, long viewId, String compensationType) throws OMSException, SQLException, ParserConfigurationException;

    public DataInstance getHistoricalPerspectiveAsDataInstance(MetaData metaData, long orderId, long histId) throws OMSException, SQLException, ParserConfigurationException;

    public Document getCurrentDocumentForCompensationTask(MetaData metaData, long orderID, long histID, boolean viewCurrentChanges, String compensationType) throws OMSException, SQLException, ParserConfigurationException;

    public Document getLastSubmittedDocument(MetaData metaData, long orderID) throws OMSException, SQLException, ParserConfigurationException;

    public void setNodeIndexGeneratorSeedValue(Long orderId, Long seedValue);

    public void clearNodeIndexGenerator(Long orderId);

    Long getParentIndex(Object nodeKey);

    Object getParentCacheKey(Object nodeKey);

    Order createOrder(MetaData metaData, OrderViewTemplate viewTemplate, String createdByUserID, long movedByOrderID, Short orderState, String processStatus, NodeChangeData changeData, boolean processOrder, int dataFormat) throws OMSException;

    Object getNodeValue(MetaData metaData, long orderId, FieldPathDef fieldPath) throws OMSException, SQLException;

    Document getLatestBeforeLastSubmittedDocument(MetaData metaData, long orderId) throws OMSException, SQLException, ParserConfigurationException;

    DataInstance getLatestBeforeLastSubmittedAsDataInstance(MetaData metaData, long orderId) throws OMSException, SQLException, ParserConfigurationException;

    void clearCompensationStage(long orderId) throws OMSException;

    public Map<FieldPathDef, String> getNodeValues(MetaData metaData, long orderId, Collection<FieldPathDef> fieldPaths, String userId) throws OMSException, SQLException;

    public Map<Long, List<String>> getValuesForPath(MetaData metaData, long orderId, FieldPathDef fieldPath) throws OMSException, SQLException;

    Source getNodeValue(MetaData metaData, long orderId, FieldPathDef fieldPath, String[] userId, String type) throws OMSException, SQLException;

    public static class OrderHistoryCacheNode implements Serializable {

        /**
         * The constructor calls every private setter once and nothing else calls them, so those
         * fields stay fixed afterwards; orderViewTemplate must be non-null with a root view node,
         * order type and order source, or a NullPointerException is thrown here, while a null
         * history map is accepted.
         */
        public OrderHistoryCacheNode(OrderViewTemplate orderViewTemplate, Map<Long, Collection<Long>> pivotNodes, String acceptedByUser, State state, ProcessPosition processPosition, TaskExecutionMode.Type executionMode, long compensatedHistId, long baseHistID, Map<Long, TaskExecutionItem> taskExceutionHistories, long orderChangeId, State compensatedState) {
            setOrderViewTemplate(orderViewTemplate);
            setPivotNodes(pivotNodes);
            setAcceptedByUserId(acceptedByUser);
            setState(state);
            setProcessPosition(processPosition);
            setExecutionMode(executionMode);
            setCompensatedHistId(compensatedHistId);
            setBaseHistID(baseHistID);
            setTaskExecutionHistories(taskExceutionHistories);
            setOrderChangeId(orderChangeId);
            setCompensatedState(compensatedState);
        }    

        /**
         * The map is assigned as given, not copied, so the caller and this node share it and
         * changes on either side are seen by both.
         */
        private void setPivotNodes(Map<Long, Collection<Long>> pivotNodes) {
            this.pivotNodes = pivotNodes;
        }

        public Map<Long, Collection<Long>> getPivotNodes() {
            return pivotNodes;
        }

        private void setAcceptedByUserId(String acceptedByUserId) {
            this.acceptedByUserId = acceptedByUserId;
        }

        public String getAcceptedByUserId() {
            return acceptedByUserId;
        }

        /**
         * Only the three ids are stored; the template object is not kept, and getOrderViewTemplate
         * rebuilds it from them.
         */
        private void setOrderViewTemplate(OrderViewTemplate orderViewTemplate) {
            this.viewId = orderViewTemplate.getRootViewNode().getViewTemplate().getID();
            this.orderTypeId = orderViewTemplate.getOrderType().getID();
            this.orderSourceId = orderViewTemplate.getOrderSource().getID();
        }

        /**
         * Looks the template up again on every call through MetaDataManager.getMetaData(), so the
         * result reflects whatever metadata is current at that moment and need not be the instance
         * passed to the constructor.
         */
        public OrderViewTemplate getOrderViewTemplate() {
            MetaData metaData = MetaDataManager.getMetaData();
            return metaData.getOrderViewTemplate(viewId, orderTypeId, orderSourceId);
        }

        private void setState(State state) {
            this.state = state;
        }

        public State getState() {
            return state;
        }

        private void setProcessPosition(ProcessPosition processPosition) {
            this.processPosition = processPosition;
        }

        public ProcessPosition getProcessPosition() {
            return processPosition;
        }

        private void setExecutionMode(TaskExecutionMode.Type executionMode) {
            this.executionMode = executionMode;
        }

        public TaskExecutionMode.Type getExecutionMode() {
            return executionMode;
        }

        private void setCompensatedHistId(long compensatedHistId) {
            this.compensatedHistId = compensatedHistId;
        }

        public long getCompensatedHistId() {
            return compensatedHistId;
        }

        private void setCompensatedState(State state) {
            this.compensatedState = state;
        }

        public State getCompensatedState() {
            return compensatedState;
        }
        
        private void setBaseHistID(long baseHistID) {
            this.baseHistID = baseHistID;
        }

        public long getBaseHistID() {
            return baseHistID;
        }

        /**
         * One of the three fields with a public setter; it is null until set.
         */
        public void setTransitionReason(String reason) {
            this.transitionReason = reason;
        }

        public String getTransitionReason() {
            return transitionReason;
        }

        /**
         * Also null until set, since the constructor does not assign it.
         */
        public void setProcessStatus(String processStatus) {
            this.processStatus = processStatus;
        }

        public String getProcessStatus() {
            return processStatus;
        }

        /**
         * Never null: setTaskExecutionHistories replaces a null argument with an empty map, and
         * the returned map is the stored instance, so edits by the caller change this node.
         */
        public Map<Long, TaskExecutionItem> getTaskExecutionHistories() {
            return taskExecutionHistories;
        }

        /**
         * @return orderChangeId value, or -1 if it is not positive
         */
        public Long getOrderChangeId() {
            // orderChangeId is boxed from a primitive in setOrderChangeId and so is never null
            // here; for example 0 or -5 yields -1 and 42 yields 42, and because new Long(-1) is a
            // fresh object each time, results should be compared with equals or after unboxing.
            if (orderChangeId > 0) {
                return orderChangeId;
            }
            return new Long(-1);
        }

        private void setTaskExecutionHistories(Map<Long, TaskExecutionItem> taskExceutionHistories) {
            // A null map becomes an empty ListOrderedMap, which keeps keys in insertion order, so
            // iteration follows the order in which entries are added.
            if (taskExceutionHistories == null) {
                taskExceutionHistories = new ListOrderedMap();
            }
            this.taskExecutionHistories = taskExceutionHistories;
        }

        private void setOrderChangeId(long orderChangeId) {
            this.orderChangeId = orderChangeId;
        }

        /**
         * ReflectionToStringBuilder reads every field by reflection, including the pivot and
         * history maps, so the text grows with the size of those maps.
         */
        public String toString() {
            return new ReflectionToStringBuilder(this).toString();
        }

        /**
         * Public setter with no constructor argument, so the flag is false until a caller sets it.
         */
        public void setCompensationTaskInSequentialContext(
                boolean isCompensationTaskInSequentialContext) {
            this.isCompensationTaskInSequentialContext = isCompensationTaskInSequentialContext;
        }

        public boolean isCompensationTaskInSequentialContext() {
            return isCompensationTaskInSequentialContext;
        }
        /**
         * Fixed at 1, so the serialized form is not checked against changes to the field list
         * below.
         */
        private static final long serialVersionUID = 1L;
        private OrderViewTemplate orderViewTemplate;
        private Map<Long, Collection<Long>> pivotNodes;
        private String acceptedByUserId;
        private State state;
        private ProcessPosition processPosition;
        private TaskExecutionMode.Type executionMode;
        private long compensatedHistId;
        private State compensatedState;
        private long baseHistID;
        private Map<Long, TaskExecutionItem> taskExecutionHistories;
        /**
         * Boxed so getOrderChangeId can return it as a Long; it is only ever assigned from a
         * primitive.
         */
        private Long orderChangeId;
        private String processStatus;
        private String transitionReason;
        /**
         * These three ids identify the view template that getOrderViewTemplate looks up in the
         * metadata.
         */
        private long viewId;
        private long orderTypeId;
        private long orderSourceId;
        private boolean isCompensationTaskInSequentialContext = false;
    }

}
