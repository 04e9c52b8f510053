/*
 * Saves an order's node deletions, updates and creations through one anonymous PL/SQL block, and
 * in the same block runs a queued amendment, fetches JMS events and threads, submits order
 * component error changes and reads order jeopardy names. When an expected duration is known and
 * no amendment is queued, it also checks order jeopardy timers. Callers set the inputs through
 * setters, and the SQL text from formSQL is then bound by prepareStatement, whose positions must
 * match that text one for one. After execution, retrieveOutputValues reads the out parameters back
 * into fields, overwriting addThread and the notification list, and the getters expose them.
 */
package com.brivanex.oms.handler.order;

import com.brivanex.oms.handler.transition.JMSEventsProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.util.StringUtil;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.handler.order.NotificationOrderNodeSQLData;
import oracle.communications.ordermanagement.handler.order.NotificationOrderNodesSQLData;
import oracle.communications.ordermanagement.model.order.OrderHeader;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderComponentErrorEventOracleData;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.oratypes.OrderComponentErrorEventOracleTableType;
import oracle.communications.ordermanagement.orderjeopardy.AbstractOrderJeopardyCheckProxy;
import oracle.communications.ordermanagement.util.DateUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

/**
 * UpdateOrderProxy saves the node changes of an order in a single PL/SQL block.</p>
 * It can also process a queued amendment, submit order component error changes and check order jeopardy timers.</p>
 * It returns the JMS events and threads, notification nodes and order jeopardy names produced by the save.
 */
public class UpdateOrderProxy extends AbstractOrderJeopardyCheckProxy implements JMSEventsProxy {
    
    private static final Log LOG = LogFactory.getLog(UpdateOrderProxy.class);
    private static final String OM_T_OM_TEXTVALS = "OM_T_OM_TEXTVALS";
    private static final String NOTIFICATION_ORDER_NODES_SQL_TYPE = "OM_T_NOTIFICATION_ORDER_NODES";
    private static final String JMS_EVENTS_SQLTYPE="OM_T_JMS_EVENTS";
    private static final String JMS_THREADS_SQLTYPE="OM_T_JMS_THREADS";
    
    /**
     * Assigns the three node arrays to package variables first, so the save_order call that
     * follows in the same block can use them.
     */
    private static final String BASE_SQL = 
          "BEGIN om_ord_inst_pkg.v_delete_nodes  := ?; om_ord_inst_pkg.v_update_nodes  := ?; om_ord_inst_pkg.v_create_nodes1 := ?;";

    private static final String SAVE_ORDER_SQL = " om_handler_pkg.save_order(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    
    private static final String AMENDMENT =" om_handler_pkg.process_queued_amendment(?,?,?,?,?,?,?,?,?,?,?);";
    
    private static final String EVENTS  = " ? := om_event_pkg.get_events; ? := om_wf_api.get_jms_threads;";
   
    private static final String SQL_ORDER_COMPONENT_ERRORS = " om_handler_pkg.submit_ocoi_error_changes (?);";
    
    private static final String SQL_ORDER_JEOPARDY_TIMER = " ? := om_order_jeopardy_pkg.get_order_jeopardy(?);";
    private static final String SQL_EXPECTED_DURATION_JEOPARDY = " ? := om_order_jeopardy_pkg.check_order_jeopardy_timer(?,?,?);";
    private static final String SQL_END = "END;";
    
    /**
     * Positions count the placeholders in the order they appear in the text built by formSQL: 3 in
     * BASE_SQL, 16 in SAVE_ORDER_SQL (4 to 19), 11 in AMENDMENT (20 to 30), 2 in EVENTS (31, 32),
     * 1 for the error changes (33), 2 for the jeopardy names (34, 35) and 4 for the optional timer
     * check (36 to 39). Reordering the fragments or adding a placeholder means renumbering all
     * later positions.
     */
    private static final int P001_DELETE_ARRAY = 1;
    private static final int P002_UPDATE_ARRAY = 2;
    private static final int P003_CREATE_ARRAY = 3;
    private static final int P004_ORDER_ID = 4;
    private static final int P005_ORDER_HIST_ID = 5;
    private static final int P006_USER_NAME = 6;
    private static final int P007_FORCE = 7;
    private static final int P008_ORDER_VIEW_ID = 8;
    private static final int P009_NEW_REFERENCE = 9;
    private static final int P010_ADD_THREAD = 10;
    private static final int P011_PRIORITY = 11;
    private static final int P012_ORDER_KEY = 12;
    private static final int P013_CONTEXT_TYPE = 13;
    private static final int P014_ORDER_VERSION = 14;
    private static final int P015_NOTIFY_NODES = 15;
    private static final int P016_EXPECTED_ORDER_DELIVERY_DATE = 16;
    private static final int P017_REQUESTED_DELIVERY_DATE = 17;
    private static final int P018_EXPECTED_START_DATE = 18;
    private static final int P019_EXPECTED_DURATION = 19;
    private static final int P020_ORDER_ID_PROCESS_QUEUED_AMENDMENT = 20;
    private static final int P021_AMENDMENT_ID = 21;
    private static final int P022_AMENDMENT_AUTHOR = 22;
    private static final int P023_TIMEOUT = 23;
    private static final int P024_INTERVAL = 24;
    private static final int P025_REASON = 25;
    private static final int P026_IMMEDIATE_TRANSACTION = 26;
    private static final int P027_IS_ORDER_IN_GRACE_PERIOD = 27;
    private static final int P028_CHANGE_STATE = 28;
    private static final int P029_ORDER_JEOPARDY_TIMERS = 29;
    private static final int P030_ORDER_JEOPARDY_TIMER_CHECKS = 30;
    private static final int P031_JMS_EVENTS = 31;
    private static final int P032_JMS_THREADS= 32;
    private static final int P033_ORDER_COMPONENT_ERROR_OCOI_CHANGES = 33;
    private static final int P034_ORDER_JEOPARDY_TIMER_NAMES = 34;
    private static final int P035_ORDER_JEOPARDY_TIMER_ORDER_ID = 35;
    private static final int P036_ORDER_JEOPARDY_TIMERS = 36;
    private static final int P037_ORDER_JEOPARDY_TIMER_ORDER_ID = 37;
    private static final int P038_ORDER_JEOPARDY_TIMER_TO_STATE = 38;
    private static final int P039_ORDER_JEOPARDY_TIMER_CHECKS = 39;

    
    private static final String EMPTY_RERERENCE_REPRESENTATION = " ";
    
    /**
     * Set once in the constructor; orderID is also bound at positions 20, 35 and 37.
     */
    private final long orderID;
    private final long orderHistID;
    private final String userName;
    
    private boolean forceSave;
    /**
     * Null means the view id is bound as a SQL NULL.
     */
    private Long orderViewID;
    private String newReference;
    private Date expectedOrderCompletionDate;
    private Date requestedDeliveryDate;
    private Date expectedStartDate;
    private GDuration expectedDuration;

    private boolean addThread;
    private boolean addNotification;
    private Collection<CreateNodeSQLData> createNodesList;
    private Collection<UpdateNodeSQLData> updateNodesList;
    private Collection<DeleteNodeSQLData> deleteNodesList;
    private List<NotificationOrderNodeSQLData> notificationList;
    
    /**
     * Both stay null until an execution whose returned add-thread flag is "Y".
     */
    private Array events = null;
    private Array threads = null;
    
    /**
     * Priority, amendment key, context type and version are each bound as typed SQL NULLs when
     * left null.
     */
    private Short priority = null;
    private OrderAmendmentKeySQLData orderKey=null;
    private String contextType=null;
    /**
     * Only setProcessQueuedAmendment turns this on; nothing in this class turns it off again.
     */
    private boolean processQueuedAmendment=false;
    private long waitForDuration;
    private long interval;
    private String amendmentAuthor;
    private String reason;
    private long amendmentOrderID;
    private boolean immediateTransaction;
    private Long version;
    private boolean isOrderInGracePeriod;
    /**
     * Defaults to true, so an amendment sends "Y" at position 28 unless told otherwise.
     */
    private boolean changeState=true;
    private Collection<OrderComponentErrorEventOracleData> orderComponentOrderItemErrorUpdates;
    private String [] orderJeopardyNames;
    
    /**
     * Starts with no view id, no new reference, no forced save, no thread or notification request
     * and no node lists; the list getters later replace the null lists with empty ones.
     */
    public UpdateOrderProxy(long orderID, long orderHistID, String userName) {
        super();
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.userName = userName;
        
        this.orderViewID = null;
        this.newReference = null;
        this.forceSave = false;
        addThread = false;
        addNotification = false;
        createNodesList = null;
        updateNodesList = null;
        deleteNodesList = null;
        notificationList = null;
    }
    
    /**
     * Always includes the save, amendment, events, error-change and jeopardy-name fragments, so
     * positions 1 to 35 exist on every call. Only the timer check is optional: with an expected
     * duration and no queued amendment the block has 39 placeholders, otherwise 35.
     */
    @Override
    protected String formSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append(BASE_SQL)
            .append(SAVE_ORDER_SQL)
            .append(AMENDMENT)
            .append(EVENTS)
            .append(SQL_ORDER_COMPONENT_ERRORS)
            .append(SQL_ORDER_JEOPARDY_TIMER);
        
        // Uses the same test as prepareStatement, so expectedDuration and the amendment flag must
        // not change between forming the SQL and binding it, or positions 36 to 39 would be bound
        // against text that lacks them, or left unbound.
        if(isJeopardyTimerCheckNecessary()) {
            sb.append(SQL_EXPECTED_DURATION_JEOPARDY);
        }
             
        sb.append(SQL_END);

        String querySQL = sb.toString();

        if (LOG.isTraceEnabled()) {
            LOG.trace("formed the following SQL:" + SystemUtils.LINE_SEPARATOR + querySQL);
        }
        return querySQL;
    }
    
    /**
     * Binds every position the formed text contains, group by group in text order; the amendment
     * and error-change groups bind NULLs rather than being skipped, because their calls are always
     * present in the block.
     */
    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException {
        if (LOG.isDebugEnabled()) {
            // Node changes are only logged at debug level, since logging walks all three lists.
            logNodeChanges();
        }
        bindNodeChanges(statement);
        bindSaveOrder(statement);
        bindProcessQueuedAmendment(statement);
        bindJMSResults(statement);
        bindSubmitOCOIErrorChange(statement);
        bindGetOrderJeopardy(statement);
        if(isJeopardyTimerCheckNecessary()) {
            bindCheckOrderJeopardyTimers(statement);
        }
    }
    
    /**
     * The getters never return null, so each wrapper receives at least an empty collection and an
     * empty array is sent when nothing changed.
     */
    private void bindNodeChanges(CallableStatement statement) throws SQLException {
        CreateNodesSQLData createNodes = new CreateNodesSQLData(getCreateNodesList());
        UpdateNodesSQLData updateNodes = new UpdateNodesSQLData(getUpdateNodesList());
        DeleteNodesSQLData deleteNodes = new DeleteNodesSQLData(getDeleteNodesList());
        
        statement.setObject(P001_DELETE_ARRAY, deleteNodes);
        statement.setObject(P002_UPDATE_ARRAY, updateNodes);
        statement.setObject(P003_CREATE_ARRAY, createNodes);
    }
    
    /**
     * Binds the sixteen save_order arguments; Boolean flags are sent as the strings "Y" or "N",
     * and each nullable value gets a typed NULL so the database knows its type.
     */
    private void bindSaveOrder(CallableStatement statement) throws SQLException {
        NotificationOrderNodesSQLData notifyNodes = new NotificationOrderNodesSQLData(getNotificationOrderNodesList());

        statement.setLong(P004_ORDER_ID, orderID);    
        statement.setLong(P005_ORDER_HIST_ID, orderHistID);
        statement.setString(P006_USER_NAME, userName);
        statement.setString(P007_FORCE, forceSave ? "Y" : "N");
        
        if (orderViewID == null) {
            statement.setNull(P008_ORDER_VIEW_ID, Types.NUMERIC);
        }
        else {
            statement.setLong(P008_ORDER_VIEW_ID, orderViewID);
        }
        if (newReference == null) {
            statement.setNull(P009_NEW_REFERENCE, Types.VARCHAR);
        }
        else if (StringUtil.isEmpty(newReference)) {
            // An empty reference is sent as a single space so it can be told apart from null.
            statement.setString(P009_NEW_REFERENCE, EMPTY_RERERENCE_REPRESENTATION);
        }
        else {
            statement.setString(P009_NEW_REFERENCE, newReference);
        }
        statement.setString(P010_ADD_THREAD, addThread ? "Y" : "N");
        // Position 10 is in/out: it sends the caller's add-thread request and returns the
        // database's decision, which retrieveOutputValues reads back.
        statement.registerOutParameter(P010_ADD_THREAD, Types.VARCHAR);
        
        if(priority==null){
            statement.setNull(P011_PRIORITY, Types.NUMERIC);  
        }
        else{
            statement.setShort(P011_PRIORITY, priority);
        }
        
        if(orderKey==null){
            // The NULL carries the struct type name, since a typed object parameter needs it even
            // when empty.
            statement.setNull(P012_ORDER_KEY, Types.STRUCT, "OM_T_AMENDMENT_KEY");
        }
        else{
            statement.setObject(P012_ORDER_KEY, orderKey);
        }
        if(contextType==null){
            statement.setNull(P013_CONTEXT_TYPE, Types.VARCHAR);  
        }
        else{
            statement.setString(P013_CONTEXT_TYPE, contextType);
        }
        
        if (version == null) {
            statement.setNull(P014_ORDER_VERSION, Types.NUMERIC);
        }
        else {
            statement.setLong(P014_ORDER_VERSION, version);
        }
        
        statement.setObject(P015_NOTIFY_NODES, notifyNodes);
        // Position 15 is also in/out, so the notification nodes sent in can come back changed as
        // an array of the named type.
        statement.registerOutParameter(P015_NOTIFY_NODES, Types.ARRAY, NOTIFICATION_ORDER_NODES_SQL_TYPE);

        setTimestamp(statement, P016_EXPECTED_ORDER_DELIVERY_DATE, expectedOrderCompletionDate);
        setTimestamp(statement, P017_REQUESTED_DELIVERY_DATE, requestedDeliveryDate);
        setTimestamp(statement, P018_EXPECTED_START_DATE, expectedStartDate);
        // The duration is sent as the long returned by DateUtil.secondsFromDuration, or as a
        // NUMERIC NULL when no duration was set.
        if (expectedDuration == null) {
            statement.setNull(P019_EXPECTED_DURATION, Types.NUMERIC);
         }
        else {
            statement.setLong(P019_EXPECTED_DURATION, DateUtil.secondsFromDuration(expectedDuration));
        }
    }
    
    /**
     * With no amendment queued, the inputs 20 to 25, 28 and 30 are bound as typed NULLs, while 26,
     * 27 and 29 are still registered as outputs, because the process_queued_amendment call is in
     * the text either way.
     */
    private void bindProcessQueuedAmendment(CallableStatement statement) throws SQLException {
        if(isProcessQueuedAmendment()){
            statement.setLong(P020_ORDER_ID_PROCESS_QUEUED_AMENDMENT, orderID);
            statement.setLong(P021_AMENDMENT_ID, amendmentOrderID);
            statement.setString(P022_AMENDMENT_AUTHOR, amendmentAuthor);
            statement.setLong(P023_TIMEOUT, waitForDuration);
            statement.setLong(P024_INTERVAL, interval);
            statement.setString(P025_REASON, reason);
            statement.registerOutParameter(P026_IMMEDIATE_TRANSACTION, Types.VARCHAR);
            statement.registerOutParameter(P027_IS_ORDER_IN_GRACE_PERIOD, Types.VARCHAR);
            statement.setString(P028_CHANGE_STATE, changeState ? "Y" : "N");
            statement.registerOutParameter(P029_ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
            // When no jeopardy timer checks were supplied, a dummy checks object from the parent
            // is sent in their place.
            if(getOrderJeopardyTimerChecksSQLData() == null){
                statement.setObject(P030_ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
            }
            else {
                statement.setObject(P030_ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
            }
        }
        else{
            statement.setNull(P020_ORDER_ID_PROCESS_QUEUED_AMENDMENT, Types.INTEGER);
            statement.setNull(P021_AMENDMENT_ID, Types.INTEGER);
            statement.setNull(P022_AMENDMENT_AUTHOR, Types.VARCHAR);
            statement.setNull(P023_TIMEOUT, Types.INTEGER);
            statement.setNull(P024_INTERVAL, Types.INTEGER);
            statement.setNull(P025_REASON, Types.VARCHAR);
            statement.registerOutParameter(P026_IMMEDIATE_TRANSACTION, Types.VARCHAR);
            statement.registerOutParameter(P027_IS_ORDER_IN_GRACE_PERIOD, Types.VARCHAR);
            statement.setNull(P028_CHANGE_STATE, Types.VARCHAR);
            statement.registerOutParameter(P029_ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
            statement.setNull(P030_ORDER_JEOPARDY_TIMER_CHECKS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_CHECKS");
        }
    }
    
    /**
     * Positions 31 and 32 receive the results of get_events and get_jms_threads; they are only
     * read later when the add-thread flag comes back "Y".
     */
    private void bindJMSResults(CallableStatement statement) throws SQLException {
        statement.registerOutParameter(P031_JMS_EVENTS, Types.ARRAY, JMS_EVENTS_SQLTYPE);
        statement.registerOutParameter(P032_JMS_THREADS, Types.ARRAY, JMS_THREADS_SQLTYPE);
    }
    
    /**
     * Position 34 receives the jeopardy names for the order bound at 35; this pair is always
     * present in the block.
     */
    private void bindGetOrderJeopardy(CallableStatement statement) throws SQLException {
        statement.registerOutParameter(P034_ORDER_JEOPARDY_TIMER_NAMES, Types.ARRAY, OM_T_OM_TEXTVALS);
        statement.setLong(P035_ORDER_JEOPARDY_TIMER_ORDER_ID, orderID);
    }
    
    /**
     * Only called when the timer check fragment was appended, so positions 36 to 39 exist.
     */
    private void bindCheckOrderJeopardyTimers(CallableStatement statement) throws SQLException {
        statement.registerOutParameter(P036_ORDER_JEOPARDY_TIMERS, Types.ARRAY, "OM_T_ORDER_JEOPARDY_TIMERS");
        statement.setLong(P037_ORDER_JEOPARDY_TIMER_ORDER_ID, orderID);
        // Position 38 is in/out: -1 is sent in, and the value returned is later used as the order
        // state the timers were checked against.
        statement.setLong(P038_ORDER_JEOPARDY_TIMER_TO_STATE, -1);
        statement.registerOutParameter(P038_ORDER_JEOPARDY_TIMER_TO_STATE, Types.INTEGER);
        if(getOrderJeopardyTimerChecksSQLData() == null){
            statement.setObject(P039_ORDER_JEOPARDY_TIMER_CHECKS, getDummyOrderJeopardyTimerChecksSQLData());
        }
        else {
            statement.setObject(P039_ORDER_JEOPARDY_TIMER_CHECKS, getOrderJeopardyTimerChecksSQLData());
        }
    }
    
    /**
     * Sends the error changes only when the collection is non-null and non-empty; otherwise a NULL
     * of the named table type is bound.
     */
    private void bindSubmitOCOIErrorChange(CallableStatement statement) throws SQLException {
        if(isOLMOCOIProcessingStateUpdateNecessary()) {
            statement.setObject(P033_ORDER_COMPONENT_ERROR_OCOI_CHANGES, new OrderComponentErrorEventOracleTableType(orderComponentOrderItemErrorUpdates));
        }
        else {
            statement.setNull(P033_ORDER_COMPONENT_ERROR_OCOI_CHANGES, Types.ARRAY, "OM_T_ORCH_COMP_ERR_EVENT_TBL");
        }
    }
    
    private void logNodeChanges() {
        LOG.debug("Order Update: OrderId: " + getOrderID() + " OrderHistId: " + getOrderHistID());
        LOG.debug("Create Nodes");
        for (CreateNodeSQLData data : getCreateNodesList()) {
            LOG.debug(data);
        }
        LOG.debug("Updated Nodes");
        for (UpdateNodeSQLData data : getUpdateNodesList()) {
            LOG.debug(data);
        }
        LOG.debug("Deleted Nodes");
        for (DeleteNodeSQLData data : getDeleteNodesList()) {
            LOG.debug(data);
        }
    }
    
    /**
     * Reads outputs into fields and always returns null, so callers read results through the
     * getters instead of a result set.
     */
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        String result = statement.getString(P010_ADD_THREAD);
        
        // With an amendment, the timers come from position 29 and the checked state is fixed to
        // AMENDING. Otherwise, when an expected duration was set, the same condition that appended
        // the timer check holds, so positions 36 and 38 were registered and can be read.
        if(isProcessQueuedAmendment()){
            // Only the exact string "Y" counts as true here; any other value means false.
            immediateTransaction=statement.getString(P026_IMMEDIATE_TRANSACTION).equals("Y");
            setOrderInGracePeriod(statement.getString(P027_IS_ORDER_IN_GRACE_PERIOD).equals("Y"));
            setOrderJeopardyTimersSQLData(statement.getArray(P029_ORDER_JEOPARDY_TIMERS));
            setOrderStateCheckedByJeopardyTimer(OrderState.Type.AMENDING.value());
        } else if (expectedDuration != null){
            setOrderJeopardyTimersSQLData(statement.getArray(P036_ORDER_JEOPARDY_TIMERS));
            setOrderStateCheckedByJeopardyTimer(statement.getLong(P038_ORDER_JEOPARDY_TIMER_TO_STATE));
        }
        
        // The database's answer replaces the caller's request, so isAddThread reports the returned
        // decision after execution.
        if (result.equalsIgnoreCase("Y")) {
            addThread = true;
        }
        else {
            addThread = false;
        }
        
        // Notifications are only read back when setNotificationOrderNodesList was called before
        // execution.
        if (addNotification) {
            Array notifications = statement.getArray(P015_NOTIFY_NODES);

            if (notifications != null) {
                Connection conn = getConnection();
                 
                Map<String,Class<?>> map = conn.getTypeMap();
                // Registers the mapping from the element SQL type to NotificationOrderNodeSQLData
                // on the connection only when it is not already there, so getArray(map) builds
                // those objects instead of generic structs.
                if(!NotificationOrderNodeSQLData.class.equals(map.get("OM_T_NOTIFICATION_ORDER_NODE"))){
                    map.put("OM_T_NOTIFICATION_ORDER_NODE", NotificationOrderNodeSQLData.class);
                    conn.setTypeMap(map);
                }
                
                List<Object> objectList = Arrays.asList((Object[])notifications.getArray(map));
                // The returned array replaces whatever list was supplied before execution.
                notificationList = new ArrayList<NotificationOrderNodeSQLData>();
                for(Object object : objectList){
                    notificationList.add((NotificationOrderNodeSQLData)object);
                }
                
                if (LOG.isDebugEnabled()) {
                    for (NotificationOrderNodeSQLData node : notificationList) {
                        LOG.debug("Notification List: " + node.toString());
                    }
                }
            }
        }
        
        // JMS events and threads are only fetched when a thread is to be added; otherwise they
        // keep their previous values, null on a fresh proxy.
        if(addThread){
            events = statement.getArray(P031_JMS_EVENTS);
            threads = statement.getArray(P032_JMS_THREADS);
        }
        
        // Read on every execution, since the jeopardy name call is always in the block.
        orderJeopardyNames = (String[]) statement.getArray(P034_ORDER_JEOPARDY_TIMER_NAMES).getArray();
        return null;
    }
    
    public long getOrderID() {
        return orderID;
    }

    public long getOrderHistID() {
        return orderHistID;
    }

    public String getUserName() {
        return userName;
    }

    public void setOrderViewID(long orderViewID) {
        this.orderViewID = orderViewID;
    }

    public long getOrderViewID() {
        return orderViewID;
    }

    public void setForceSave(boolean save) {
        forceSave = save;
    }

    public boolean isForceSave() {
        return forceSave;
    }

    public void setNewReference(String reference) {
        newReference = reference;
    }

    public String getNewReference() {
        return newReference;
    }

    public void setAddThread(boolean addThread) {
        this.addThread = addThread;
    }

    public boolean isAddThread() {
        return addThread;
    }
    
    public void setCreateNodesList(Collection<CreateNodeSQLData> createList) {
        createNodesList = createList;
    }
    
    /**
     * A null list is replaced by an immutable empty list, which is also stored, so binding and
     * logging never see null; callers must not try to add to the returned collection.
     */
    public Collection<CreateNodeSQLData> getCreateNodesList() {
        if (createNodesList == null) {
            createNodesList = Collections.emptyList();
        }
        return createNodesList;
    }
    
    public void setUpdateNodesList(Collection<UpdateNodeSQLData> updateList) {
        this.updateNodesList = updateList;
    }
    
    public Collection<UpdateNodeSQLData> getUpdateNodesList() {
        if (updateNodesList == null) {
            updateNodesList = Collections.emptyList();
        }
        return updateNodesList;
    }
    
    public void setDeleteNodesList(Collection<DeleteNodeSQLData>deleteList) {
        this.deleteNodesList = deleteList;
    }
    
    public Collection<DeleteNodeSQLData> getDeleteNodesList() {
        if (deleteNodesList == null) {
            deleteNodesList = Collections.emptyList();
        }
        return deleteNodesList;
    }
    
    /**
     * The list must not be null, since each node is given the parent's connection. Setting it also
     * turns on the read-back of notifications, and nothing turns that off again.
     */
    public void setNotificationOrderNodesList(List<NotificationOrderNodeSQLData> notificationList) throws SQLException{
        if (!addNotification) {
            addNotification = true;
        }
        for(NotificationOrderNodeSQLData node : notificationList){
            node.setConnection(getConnection());
        }
        this.notificationList = notificationList;
    }
    
    /**
     * Returns the read-back list after execution when notifications were requested, and the
     * supplied or empty list before.
     */
    public List<NotificationOrderNodeSQLData> getNotificationOrderNodesList() {
        if(notificationList==null){
            notificationList = Collections.emptyList();
        }
        return notificationList;
    }
    
    /**
     * Null until an execution that returned "Y" for adding a thread.
     */
    @Override
    public Array getJMSEvents() {
        return events;
    }
    
    @Override
    public Array getJMSThreads() {
        return threads;
    }


    public void setPriority(Short priority){
        this.priority=priority;
    }
    
    public Short getPriority(){
        return this.priority;
    }

    public void setOrderAmendmentKeySQLData(OrderAmendmentKeySQLData orderKey){
        this.orderKey=orderKey;
    }
    
    public void setContextType(String contextType){
        this.contextType=contextType;
    }
    
    public String getContextType(){
        return contextType;
    }

    /**
     * Turns on the amendment call. The changeState argument is the value sent at position 28.
     */
    public void setProcessQueuedAmendment(boolean changeState, long amendmentOrderID, String amendmentAuthor, long waitForDuration, long interval, String reason) {
        this.processQueuedAmendment=true;
        this.changeState=changeState;
        this.amendmentOrderID=amendmentOrderID;
        this.interval=interval;
        this.waitForDuration=waitForDuration;
        this.amendmentAuthor=amendmentAuthor;
        this.reason=reason;
    }
    
    public boolean isProcessQueuedAmendment() {
        return processQueuedAmendment;
    }
    
    /**
     * Set from position 26 only after an execution with a queued amendment; false otherwise.
     */
    public boolean isImmediateTransaction() {
        return immediateTransaction;
    }
    
    public void setVersion(Long version) {
        this.version = version;
    }
    
    /**
     * These private setters ignore null, so a header without a value keeps any value already held
     * rather than clearing it.
     */
    private void setRequestedDeliveryDate(Date requestedDeliveryDate) {
        if (requestedDeliveryDate != null) {
            this.requestedDeliveryDate = requestedDeliveryDate;
        }
    }

    private void setExpectedStartDate(Date expectedStartDate) {
        if (expectedStartDate != null) {
            this.expectedStartDate = expectedStartDate;
        }
    }
    
    private void setExpectedDuration(GDuration expectedDuration) {
        if (expectedDuration != null) {
            this.expectedDuration = expectedDuration;
        }
    }

    private void setExpectedOrderCompletionDate(Date expectedOrderCompletionDate) {
        if (expectedOrderCompletionDate != null) {
            this.expectedOrderCompletionDate = expectedOrderCompletionDate;
        }
    }
    
    /**
     * A null header is ignored; a header with an expected duration makes the timer check part of
     * the next formed SQL, unless an amendment is queued.
     */
    public void setOrderHeaders(OrderHeader orderHeaders) {
        if (orderHeaders != null) {
            setExpectedOrderCompletionDate(orderHeaders.getExpectedOrderCompletionDate());
            setRequestedDeliveryDate(orderHeaders.getRequestedDeliveryDate());
            setExpectedStartDate(orderHeaders.getExpectedStartDate());
            setExpectedDuration(orderHeaders.getExpectedDuration());
        }
    }
    
    private void setOrderInGracePeriod(boolean isOrderInGracePeriod) {
        this.isOrderInGracePeriod = isOrderInGracePeriod;
    }

    /**
     * Returns false only when the amendment call reported the order in its grace period; before
     * any such execution the flag is false, so this returns true.
     */
    public boolean continueProcessAmendment() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("isOrderInGracePeriod:" + isOrderInGracePeriod);
        }
        return !isOrderInGracePeriod;
    }
    
    public void setChangeState(boolean changeState) {
        this.changeState = changeState;
    }

    /**
     * Null until retrieveOutputValues has run.
     */
    public String [] getOrderJeopardyNames() {
        return orderJeopardyNames;
    }

    public void setOrderComponentOrderItemErrorUpdates(Collection<OrderComponentErrorEventOracleData> orderComponentOrderItemErrorUpdates) {
        this.orderComponentOrderItemErrorUpdates = orderComponentOrderItemErrorUpdates;
    }

    /**
     * True only with an expected duration and no queued amendment; formSQL, prepareStatement and
     * the read-back all depend on this same condition.
     */
    private boolean isJeopardyTimerCheckNecessary() {
        return expectedDuration != null && !isProcessQueuedAmendment();
    }
    
    private boolean isOLMOCOIProcessingStateUpdateNecessary(){
        return CollectionUtils.isNotEmpty(orderComponentOrderItemErrorUpdates);
    }

    private void setTimestamp(CallableStatement statement, String bindName, Date date) throws SQLException {
        DataBaseFormatFactory.instance().bindTimestampOnCallableStatement(statement, bindName, date);
    }
    
    /**
     * Timestamp binding, including any handling of null dates, is left to DataBaseFormatFactory.
     */
    private void setTimestamp(CallableStatement statement, int bindPosition, Date date) throws SQLException {
        DataBaseFormatFactory.instance().bindTimestampOnCallableStatement(statement, bindPosition, date);
    }
}
