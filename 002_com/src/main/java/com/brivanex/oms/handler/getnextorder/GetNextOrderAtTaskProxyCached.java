/*
 * Fetches the next order waiting at a task through one Oracle anonymous PL/SQL block, then keeps
 * every returned value on this object for the getters. formSQL supplies the statement text,
 * prepareStatement binds the inputs and registers the outputs, and retrieveOutputValues reads them
 * back after execution, so the three run in that order on one instance. The Params enum fixes
 * every bind position, so its order, the placeholders in both SQL strings and both methods must
 * stay in step. The getData flag decides whether the compensation struct and data cursor are
 * requested, and that shifts the two trailing JMS binds by two.
 */
package com.brivanex.oms.handler.getnextorder;

import com.brivanex.oms.handler.getorder.OrderViewAndDataProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.util.DateUtil;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationContext;
import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

public class GetNextOrderAtTaskProxyCached extends AbstractGetNextOrderAtTaskProxy {
    private static final Log LOG = LogFactory.getLog(AbstractGetNextOrderAtTaskProxy.class);

    /**
     * Each constant's ordinal plus one is its JDBC bind position, so the declaration order must
     * match the placeholders in SQL exactly: the header call takes 1 and 2, CNEXT_ORDER_AT_TASK
     * takes 3 through 32, and the events and threads functions take 33 and 34. Inserting or moving
     * a constant shifts every later position.
     */
    private enum Params
    {
        // INPUT ORDER_ID_HEADER, TASK_MNEMONIC, USER_NAME, WRITABLE, STATES_DATUM, REJECTED_ORDER_IDS_DATUM, CARTRIDGE_ID, ORDER_ID
        ORDER_ID_HEADER,
        // OUTPUT HEADER
        ORDER_HEADER_CURSOR,

        // INPUT (USER_NAME and WRITABLE are also OUTPUT)
        TASK_MNEMONIC,
        USER_NAME,
        WRITABLE,

        // OUTPUT
        REFERENCE,
        ORDER_ID,
        ORDER_VIEW_ID,
        ORDER_TYPE_ID,
        ORDER_SOURCE_ID,
        ORDER_HIST_ID,
        STATE_ID,
        PROCESS_ID,
        PROCESS_POSITION_ID,

        // INPUT STATES_DATUM
        STATES_DATUM,
        CARTRIDGE_ID,

        // OUTPUT param for pivot nodes pair
        PIVOT_NODE_ID,
        PIVOT_NODE_INDEX,

        // OUTPUT remarks
        NUM_REMARKS,

        // OUTPUT priority
        PRIORITY,

        // OUTPUT order state, target order state
        ORD_STATE_ID,
        ORD_TARGET_STATE_ID,
        
        // INPUT/OUTPUT task execution mode
        EXECUTION_MODE,

        // OUTPUT compensation task's compensated history id
        COMPENSATED_HIST_ID,

        // OUTPUT compensation task's compensated base task's history id
        BASE_HIST_ID,

        // INPUT Rejected Order Ids param
        REJECTED_ORDER_IDS_DATUM,

        COMPENSATED_STATE_ID,

        // OUTPUT ORDER STATE HISTORY
        ORDER_STATE_HISTORY_CURSOR,

        // OUTPUT IS COMPENSATION TASK IN SEQUENTIAL CONTEXT
        IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT,
        
        DOMAIN_ID,     

        // OUTPUT compensation data
        COMPENSATION_DATA,

        // OUTPUT data cursor
        DATA_CURSOR,

        // implicit OUTPUT of an oracle package function
        JMS_EVENTS,

        // implicit OUTPUT of an oracle package function
        JMS_THREADS,

        /**
         * Position 35 has no placeholder in either SQL string; the requested delivery date is read
         * from column 3 of the header cursor instead.
         */
        REQUESTED_DELIVERY_DATE;

        int bindPosition()
        {
            // JDBC positions start at 1, hence the +1, so ORDER_ID_HEADER binds at 1.
            return ordinal() + 1;
        }

    };

    static
    {
        // The header cursor is opened into local x and returned through bind 2, then the
        // 30-argument procedure runs, then the two package functions. No newlines are appended, so
        // each fragment starts with spaces or follows a semicolon to keep PL/SQL tokens apart.
        StringBuilder sql = new StringBuilder();
        sql.append("declare");
        sql.append("  x om_const_pkg.genericcur;");
        sql.append("begin");
        sql.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);");
        sql.append("  ? := x;");
        sql.append("  OM_HANDLER_PKG.CNEXT_ORDER_AT_TASK(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        sql.append("  ? := OM_EVENT_PKG.GET_EVENTS;");
        sql.append("  ? := OM_WF_API.GET_JMS_THREADS;");
        // On any error the header cursor is closed if it is still open, and the exception is
        // re-raised, so the caller still sees the failure.
        sql.append("exception");
        sql.append("  when others then");
        sql.append("    if x%isopen then");
        sql.append("      close x;");
        sql.append("    end if;");
        sql.append("    raise;");
        sql.append("end;");
        SQL = sql.toString();
    }
    private static final String SQL;

    static
    {
        StringBuilder sql = new StringBuilder();
        sql.append("declare");
        sql.append("  x om_const_pkg.genericcur;");
        sql.append("begin");
        sql.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);");
        sql.append("  ? := x;");
        // Same block with 28 procedure arguments: COMPENSATION_DATA and DATA_CURSOR (31 and 32)
        // drop out, so the events and threads functions land on 31 and 32.
        sql.append("  OM_HANDLER_PKG.CNEXT_ORDER_AT_TASK(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        sql.append("  ? := OM_EVENT_PKG.GET_EVENTS;");
        sql.append("  ? := OM_WF_API.GET_JMS_THREADS;");
        sql.append("exception");
        sql.append("  when others then");
        sql.append("    if x%isopen then");
        sql.append("      close x;");
        sql.append("    end if;");
        sql.append("    raise;");
        sql.append("end;");
        SQL_NO_DATA = sql.toString();
    }
    private static final String SQL_NO_DATA;

    /**
     * This class does not close it, so it is handed to the caller open; it stays null when getData
     * is false.
     */
    private ResultSet dataCursor = null;
    /**
     * Picks SQL or SQL_NO_DATA and decides whether positions 31 and 32 are registered and read; it
     * must not change between prepareStatement and retrieveOutputValues, or the JMS offsets
     * disagree.
     */
    private boolean getData;
    /**
     * Built from the two pivot node arrays at the end of retrieveOutputValues; null until then.
     */
    private Map<Long, Collection<Long>> pivotNodes;
    private long remarkCount;
    private short priority;
    private OrderState.Type orderState;
    private OrderState.Type orderTargetState;
    private long processID;
    private long processPositionID;
    private TaskExecutionMode.Type executionMode;
    private long compensatedHistID;
    private long compensatedStateID;
    private long baseHistID;
    /**
     * The header dates and duration come from the first row of the header cursor and stay null
     * when that cursor has no rows.
     */
    private Date creationDate;      
    private Date startDate;
    private Date requestedDeliveryDate;
    private Date expectedStartDate;
    private GDuration expectedDuration;
    /**
     * Stored without being read or closed here, unlike the header cursor.
     */
    private ResultSet orderStateHistoryCursor = null;
    private boolean isCompensationTaskInSequentialContext = false;
    /**
     * Zero until retrieveOutputValues reads DOMAIN_ID.
     */
    private long reqDomainId = 0;

    public GetNextOrderAtTaskProxyCached(final String task, final String userName, final boolean writeable,
                                   final long[] states, final long cartridgeId,
                                   final long orderId, final boolean getData,
                                   final TaskExecutionMode.Type executionMode,
                                   final long[] rejectedOrderIds) {
        // Rejected ids go to the parent; order id and execution mode are stored here so
        // prepareStatement can bind them as the input half of the in/out ORDER_ID and
        // EXECUTION_MODE.
        super(task, userName, writeable, states, cartridgeId, rejectedOrderIds);
        setOrderID(orderId);
        setExecutionMode(executionMode);
        this.getData = getData;
    }

    @Override
    protected String formSQL() {
        // This choice must agree with what prepareStatement registers, and both read the same
        // getData flag.
        if(isGetData()) {
            return SQL;
        } else {
            return SQL_NO_DATA;
        }
    }

    @Override
    public void prepareStatement(final CallableStatement stmt) throws SQLException {
        // Outputs are registered first; USER_NAME, WRITABLE, ORDER_ID and EXECUTION_MODE are
        // in/out, so they are registered here and also set below.
        stmt.registerOutParameter(Params.ORDER_HEADER_CURSOR.bindPosition(), oracle.jdbc.OracleTypes.CURSOR);
        stmt.registerOutParameter(Params.USER_NAME.bindPosition(), OracleTypes.VARCHAR);
        stmt.registerOutParameter(Params.WRITABLE.bindPosition(), OracleTypes.VARCHAR);
        stmt.registerOutParameter(Params.REFERENCE.bindPosition(), OracleTypes.VARCHAR);
        stmt.registerOutParameter(Params.ORDER_ID.bindPosition(), Types.BIGINT);
        stmt.registerOutParameter(Params.ORDER_VIEW_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.ORDER_TYPE_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.ORDER_SOURCE_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.ORDER_HIST_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.STATE_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.PROCESS_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.PROCESS_POSITION_ID.bindPosition(), OracleTypes.INTEGER);
        // Both pivot arrays come back as the OM_T_NUMBERS collection type and are later read as
        // BigDecimal arrays.
        stmt.registerOutParameter(Params.PIVOT_NODE_ID.bindPosition(), Types.ARRAY, "OM_T_NUMBERS");
        stmt.registerOutParameter(Params.PIVOT_NODE_INDEX.bindPosition(), Types.ARRAY, "OM_T_NUMBERS");
        stmt.registerOutParameter(Params.NUM_REMARKS.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.PRIORITY.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.ORD_STATE_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.ORD_TARGET_STATE_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.EXECUTION_MODE.bindPosition(), OracleTypes.VARCHAR);
        stmt.registerOutParameter(Params.COMPENSATED_HIST_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.BASE_HIST_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.COMPENSATED_STATE_ID.bindPosition(), OracleTypes.INTEGER);
        stmt.registerOutParameter(Params.ORDER_STATE_HISTORY_CURSOR.bindPosition(), OracleTypes.CURSOR);
        stmt.registerOutParameter(Params.IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT.bindPosition(), OracleTypes.CHAR);
        stmt.registerOutParameter(Params.DOMAIN_ID.bindPosition(), OracleTypes.INTEGER);        
        if(isGetData()) {
            // Runs right before the struct registration, and only when the struct is requested.
            cleanTypeMapIfNeeded(stmt);
            stmt.registerOutParameter(Params.COMPENSATION_DATA.bindPosition(), Types.STRUCT, CompensationContext.getSQLType());
            stmt.registerOutParameter(Params.DATA_CURSOR.bindPosition(), OracleTypes.CURSOR);
        }
        // Offset example: with getData true JMS_EVENTS binds at 33; with it false it binds at 33 -
        // 2 = 31, which matches SQL_NO_DATA.
        stmt.registerOutParameter(Params.JMS_EVENTS.bindPosition() + parameterBindOffsetByGetData(), Types.ARRAY, "OM_T_JMS_EVENTS");
        stmt.registerOutParameter(Params.JMS_THREADS.bindPosition() + parameterBindOffsetByGetData(), Types.ARRAY, "OM_T_JMS_THREADS");

        stmt.setLong(Params.ORDER_ID_HEADER.bindPosition(), getOrderID());
        stmt.setLong(Params.ORDER_ID.bindPosition(), getOrderID());

        stmt.setString(Params.TASK_MNEMONIC.bindPosition(), getTask());
        stmt.setString(Params.USER_NAME.bindPosition(), getUserName());
        // The procedure takes the flag as the string Y or N, and retrieveOutputValues reads it
        // back the same way.
        stmt.setString(Params.WRITABLE.bindPosition(), isWriteable() ? "Y" : "N");
        stmt.setObject(Params.STATES_DATUM.bindPosition(), getStatesDatum());
        stmt.setObject(Params.REJECTED_ORDER_IDS_DATUM.bindPosition(), getRejectedOrdersDatum());
        stmt.setLong(Params.CARTRIDGE_ID.bindPosition(), getCartridgeID());
        // A null mode is bound as SQL NULL instead of calling dbValue on null.
        if (getExecutionMode() != null) {
            stmt.setString(Params.EXECUTION_MODE.bindPosition(), getExecutionMode().dbValue());
        } else {
            stmt.setNull(Params.EXECUTION_MODE.bindPosition(), Types.VARCHAR);
        }
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement stmt) throws SQLException {
        // Any returned value other than exactly Y, SQL NULL included, makes the proxy read-only.
        setWriteable("Y".equals(stmt.getString(Params.WRITABLE.bindPosition())));
        setReference(stmt.getString(Params.REFERENCE.bindPosition()));

        // getLong and getShort return 0 for SQL NULL, so an absent numeric output becomes zero
        // rather than failing.
        setOrderID(stmt.getLong(Params.ORDER_ID.bindPosition()));
        setViewID(stmt.getLong(Params.ORDER_VIEW_ID.bindPosition()));
        setOrderSourceID(stmt.getLong(Params.ORDER_SOURCE_ID.bindPosition()));
        setOrderTypeID(stmt.getLong(Params.ORDER_TYPE_ID.bindPosition()));
        setOrderHistID(stmt.getLong(Params.ORDER_HIST_ID.bindPosition()));
        setStateID(stmt.getLong(Params.STATE_ID.bindPosition()));
        setProcessID(stmt.getLong(Params.PROCESS_ID.bindPosition()));
        setProcessPositionID(stmt.getLong(Params.PROCESS_POSITION_ID.bindPosition()));

        // The arrays are copied out here but turned into the pivot map only after every other
        // output is read.
        BigDecimal[] ids = (BigDecimal[]) stmt.getArray(Params.PIVOT_NODE_ID.bindPosition()).getArray();
        BigDecimal[] indexes = (BigDecimal[]) stmt.getArray(Params.PIVOT_NODE_INDEX.bindPosition()).getArray();

        setRemarkCount(stmt.getLong(Params.NUM_REMARKS.bindPosition()));

        setPriority(stmt.getShort(Params.PRIORITY.bindPosition()));

        // The short codes are converted through OrderState.Type.valueOf.
        setOrderState(stmt.getShort(Params.ORD_STATE_ID.bindPosition()));
        setOrderTargetState(stmt.getShort(Params.ORD_TARGET_STATE_ID.bindPosition()));

        // The procedure's output replaces the mode bound on input, converted by the String
        // overload.
        setExecutionMode(stmt.getString(Params.EXECUTION_MODE.bindPosition()));
        
        setCompensatedHistID(stmt.getLong(Params.COMPENSATED_HIST_ID.bindPosition()));
        setBaseHistID(stmt.getLong(Params.BASE_HIST_ID.bindPosition()));
        setCompensatedStateID(stmt.getLong(Params.COMPENSATED_STATE_ID.bindPosition()));

        // Order Header
        ResultSet orderHeaderRS = null;
        try
        {
            // Only the first header row is read; columns 1 to 5 are creation date, expected order
            // delivery date, requested delivery date, expected start date and expected duration in
            // seconds.
            orderHeaderRS = (ResultSet) stmt.getObject(Params.ORDER_HEADER_CURSOR.bindPosition());
            if(orderHeaderRS.next()) {
                setCreationDate(orderHeaderRS.getTimestamp(1));
                setExpectedOrderDeliveryDate(orderHeaderRS.getTimestamp(2));
                setRequestedDeliveryDate(orderHeaderRS.getTimestamp(3));
                setExpectedStartDate(orderHeaderRS.getTimestamp(4));
                // getLong gives 0 for NULL, so wasNull decides: a NULL duration leaves
                // expectedDuration null instead of a zero duration, while a value such as 90 is
                // passed to DateUtil.durationFromSeconds.
                Long d = orderHeaderRS.getLong(5);
                if(!orderHeaderRS.wasNull()) {
                    setExpectedDuration(DateUtil.durationFromSeconds(d));
                }
            }
        }
        finally
        {
            // The header cursor is closed here whether or not the read succeeds, because its
            // values are already copied into fields.
            if(orderHeaderRS != null) {
               orderHeaderRS.close();
            }
        }
        // This cursor is stored unread, for the caller to use through the getter.
        setOrderStateHistoryResultSet((ResultSet) stmt.getObject(Params.ORDER_STATE_HISTORY_CURSOR.bindPosition()));

        String inSequentialContext = stmt.getString(Params.IS_COMPENSATION_TASK_IN_SEQUENTIAL_CONTEXT.bindPosition());
        // The comparison ignores case, so y and Y both mean true and any other value means false.
        this.isCompensationTaskInSequentialContext = inSequentialContext.equalsIgnoreCase("Y");
        
        // Set value of domainId
        setReqDomainId(stmt.getLong(Params.DOMAIN_ID.bindPosition()));      
        
        // Positions 31 and 32 exist only in SQL, so they are read only when getData is set.
        if(isGetData()) {
            setCompensationContext(stmt, Params.COMPENSATION_DATA.bindPosition());
            setDataCursor((ResultSet) stmt.getObject(Params.DATA_CURSOR.bindPosition()));
        }
        // Uses the same offset as prepareStatement, so without data these reads hit 31 and 32.
        setEvents(stmt.getArray(Params.JMS_EVENTS.bindPosition() + parameterBindOffsetByGetData()));
        setThreads(stmt.getArray(Params.JMS_THREADS.bindPosition() + parameterBindOffsetByGetData()));


        // Handle pivot nodes:
        pivotNodes = OrderViewAndDataProxy.pivotNodeArraysToMap(ids, indexes);

        // Free up resources that were used by the CNEXT_ORDER_AT_TASK procedure
        ResultSet rs = stmt.getResultSet();
        // If the call produced a result set, getMoreResults with CLOSE_ALL_RESULTS is called until
        // it reports no more, closing each set as it advances.
        if (rs != null) {
            while (stmt.getMoreResults(CallableStatement.CLOSE_ALL_RESULTS)) {
                // Continue execution to close all the result sets returned from sql execution
            }
        }
        
        // Results reach the caller through this object's getters, not through a returned result
        // set.
        return null;
    }

    private void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    private void setExpectedDuration(GDuration expectedDuration) {
        this.expectedDuration = expectedDuration;
    }

    private void setExpectedStartDate(Date expectedStartDate) {
        this.expectedStartDate = expectedStartDate;
    }

    private void setRequestedDeliveryDate(Date requestedDeliveryDate) {
        this.requestedDeliveryDate = requestedDeliveryDate;
    }

    @Override
    protected boolean shouldLog(final int resultCode) {
        // Result code 20012 is never logged; every other code follows the parent's rule.
        if (resultCode == 20012) {
            return false; // no logging for this case
        } else {
            return super.shouldLog(resultCode);
        }
    }


    protected void setDataCursor(ResultSet pDataCursor) {
        this.dataCursor = pDataCursor;
    }

    public ResultSet getDataCursor() {
        return dataCursor;
    }

    public Map<Long, Collection<Long>> getPivotNodes() {
        return pivotNodes;
    }

    /**
     * Changes which SQL and which binds are used, so call it only before formSQL and
     * prepareStatement, never between them and retrieveOutputValues.
     */
    public void setGetData(boolean pGetData) {
        this.getData = pGetData;
    }

    public boolean isGetData() {
        return getData;
    }

    private int parameterBindOffsetByGetData() {
        // Shift for the two trailing JMS binds: 0 with data, -2 without, because two procedure
        // arguments drop out.
        return isGetData() ? 0 : -2;
    }

    private void setRemarkCount(long remarkCount)
    {
        this.remarkCount = remarkCount;
    }

    public long getRemarkCount()
    {
        return remarkCount;
    }
    
    protected void setProcessID(long processID)
    {
        this.processID = processID;
    }

    public long getProcessID()
    {
        return processID;
    }

    protected void setProcessPositionID(long processPositionID)
    {
        this.processPositionID = processPositionID;
    }

    public long getProcessPositionID()
    {
        return processPositionID;
    }
    
    protected void setPriority(short priority)
    {
        this.priority = priority;
    }

    public short getPriority()
    {
        return priority;
    }

    protected void setOrderState(short orderState) {

        this.orderState = OrderState.Type.valueOf(orderState);

    }

    public OrderState.Type getOrderState() {

        return orderState;

    }

    protected void setOrderTargetState(short orderTargetState) {

        this.orderTargetState = OrderState.Type.valueOf(orderTargetState);

    }

    public OrderState.Type getOrderTargetState() {

        return orderTargetState;

    }

    public void setExecutionMode(TaskExecutionMode.Type executionMode) {
        this.executionMode = executionMode;
    }

    public void setExecutionMode(String executionMode) {
        // Used by retrieveOutputValues to convert the VARCHAR mode the procedure returns.
        this.executionMode = TaskExecutionMode.Type.valueOfDb(executionMode);
    }
    
    public TaskExecutionMode.Type getExecutionMode() {
        return executionMode;
    }

    public void setCompensatedHistID(long compensatedHistID) {
        this.compensatedHistID = compensatedHistID;
    }

    public long getCompensatedHistID() {
        return compensatedHistID;
    }

    public void setCompensatedStateID(long compensatedStateID)
    {
        this.compensatedStateID = compensatedStateID;
    }

    public long getCompensatedStateID()
    {
        return compensatedStateID;
    }

    public boolean isOrderDataVersioned() {
        // True for every mode except DO and FAILED_DO, a null mode included.
        return executionMode != TaskExecutionMode.Type.DO && executionMode != TaskExecutionMode.Type.FAILED_DO;
    }

    public void setBaseHistID(long baseHistID) {
        this.baseHistID = baseHistID;
    }

    public long getBaseHistID() {
        return baseHistID;
    }
    
    //
    // get engine Timestamp related getters
    //
    public Date getCreationDate() {
        return creationDate;
    }

    public Date getStartDate() {
        return startDate;
    }
    
    public Date getRequestedDeliveryDate()
    {
        return requestedDeliveryDate;
    }
    
    public Date getExpectedStartDate()
    {
        return expectedStartDate;
    }
    
    public GDuration getExpectedDuration()
    {
        return expectedDuration;
    }

    /**
     * Returns the cursor as it came back from the call; null before retrieveOutputValues runs.
     */
    public ResultSet getOrderStateHistoryResultSet()
    {
        return orderStateHistoryCursor;
    }
    
    void setOrderStateHistoryResultSet(ResultSet orderStateHistoryCursor)
    {
        this.orderStateHistoryCursor = orderStateHistoryCursor;
    }

    /**
     * False until retrieveOutputValues reads the flag.
     */
    public boolean isCompensationTaskInSequentialContext() {
        return isCompensationTaskInSequentialContext;
    }
    
    public long getReqDomainId() {
        return reqDomainId;
    }

    public void setReqDomainId(long pLong) {
        reqDomainId = pLong;
    }

    
}
