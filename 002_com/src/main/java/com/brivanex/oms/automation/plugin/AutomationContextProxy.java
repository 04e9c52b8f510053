package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import com.brivanex.oms.dataaccesslayer.DbErrorCodes;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data access proxy class which retrieves context of automation that is
 * currently being processed.
 */
public class AutomationContextProxy extends CallableProxy {

    // Statics --
    // ---------

    /**
     * Static reference to the logger of this class.
     */
    private static final Log LOG = LogFactory.getLog(AutomationContextProxy.class);

    // constants ---
    // ------------

    private static final String SQL = "BEGIN OM_AUTOMATION_PKG.GET_AUTOMATION_BY_CORRELATION(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); END;";

    /**
     * Model data elements
     */
    private enum Params {

        /**
         * The declaration order must match the order of the stored procedure's parameters.
         * bindPosition derives each placeholder from the ordinal, so reordering, inserting or
         * removing a constant silently shifts every later binding. There are 17 constants for the
         * 17 placeholders in SQL.
         */
        CORRELATION_ID, AUTOMATION_ID, CTX_ID, ORDER_SEQ_ID, HIST_SEQ_ID, TASK_MNEMONIC, ORDER_VIEW_SEQ_ID, NOTIFICATION_ID, NOTIFICATION_MNEMONIC, NOTIFICATION_HIST_SEQ_ID, CARTRIDGE_ID, NAMESPACE, VERSION, TASK_STATE, EXECUTION_MODE, CURRENT_ORDER_STATE, TARGET_ORDER_STATE;

        /**
         * @return the 1 based bind position in the callable SQL statement.
         */
        int bindPosition() {
            // This is the ordinal plus one, because JDBC parameter indexes start at 1. For
            // example, CORRELATION_ID is 1 and TARGET_ORDER_STATE is 17.
            return ordinal() + 1;
        }
    }

    // Members --
    // --------

    /** automation ID */
    private long automationID = -1;
    /** context ID */
    private int contextID = -1;
    /** order ID */
    private long orderID = -1;
    /** order history ID */
    private long orderHistID = -1;
    /** task mnemonic */
    private String taskMnemonic = "";
    /** order view ID */
    private long orderViewID = -1;
    /** notification ID */
    private long notificationID = -1;
    /** notification mnemonic */
    private String notificationMnemonic = "";
    /** notification history ID */
    private long notificationHistID = -1;
    /** cartridge ID */
    private long cartridgeID = -1;
    /** namespace */
    private String namespace = "";
    /** version */
    private String version = "";
    /** task state */
    private long taskState = -1;
    /** task execution mode */
    private String taskExecMode;
    /** current order state */
    private short currentOrderState = -1;
    /** target order state */
    private short targetOrderState = -1;

    /**
     * Final and set once in the constructor. It is bound as the single input of every execution of
     * this proxy.
     */
    private final String correlationId;

    // Constructor --
    // -------------

    /**
     * Create a data access proxy to retrieve automation context.
     * 
     * @param correlationId
     *            correlation ID used to retrieve automation context on
     */
    public AutomationContextProxy(String correlationId) {
        super();
        this.correlationId = correlationId;
    }

    // Instance methods --
    // ----------------

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#formSQL()
     */
    @Override
    protected String formSQL() {
        // Every instance runs the same fixed statement. Only the bound correlation ID differs.
        return SQL;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.brivanex.oms.dataaccesslayer.CallableProxy#prepareStatement(java.sql.
     * CallableStatement )
     */
    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        // The correlation ID is the only input parameter. The other sixteen positions are
        // registered as outputs below.
        statement.setString(Params.CORRELATION_ID.bindPosition(), correlationId);
        // set out params
        statement.registerOutParameter(Params.AUTOMATION_ID.bindPosition(), Types.INTEGER);
        // The IDs other than the order id are registered as INTEGER but read with getLong, getInt
        // or getShort in retrieveOutputValues. The JDBC driver performs the conversion.
        statement.registerOutParameter(Params.CTX_ID.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.ORDER_SEQ_ID.bindPosition(), Types.BIGINT);
        statement.registerOutParameter(Params.HIST_SEQ_ID.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.TASK_MNEMONIC.bindPosition(), Types.VARCHAR);
        statement.registerOutParameter(Params.ORDER_VIEW_SEQ_ID.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.NOTIFICATION_ID.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.NOTIFICATION_MNEMONIC.bindPosition(), Types.VARCHAR);
        statement.registerOutParameter(Params.NOTIFICATION_HIST_SEQ_ID.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.CARTRIDGE_ID.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.NAMESPACE.bindPosition(), Types.VARCHAR);
        statement.registerOutParameter(Params.VERSION.bindPosition(), Types.VARCHAR);
        statement.registerOutParameter(Params.TASK_STATE.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.EXECUTION_MODE.bindPosition(), Types.VARCHAR);
        statement.registerOutParameter(Params.CURRENT_ORDER_STATE.bindPosition(), Types.INTEGER);
        statement.registerOutParameter(Params.TARGET_ORDER_STATE.bindPosition(), Types.INTEGER);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.brivanex.oms.dataaccesslayer.CallableProxy#retrieveOutputValues(java.sql
     * .CallableStatement)
     */
    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // JDBC returns 0 for a numeric SQL NULL and null for a VARCHAR. After this call the -1 and
        // "" field defaults are overwritten with those values, never left in place.
        setAutomationID(statement.getLong(Params.AUTOMATION_ID.bindPosition()));
        setContextID(statement.getInt(Params.CTX_ID.bindPosition()));
        setOrderID(statement.getLong(Params.ORDER_SEQ_ID.bindPosition()));
        setOrderHistID(statement.getLong(Params.HIST_SEQ_ID.bindPosition()));
        setTaskMnemonic(statement.getString(Params.TASK_MNEMONIC.bindPosition()));
        setOrderViewID(statement.getLong(Params.ORDER_VIEW_SEQ_ID.bindPosition()));
        setNotificationID(statement.getLong(Params.NOTIFICATION_ID.bindPosition()));
        setNotificationMnemonic(statement.getString(Params.NOTIFICATION_MNEMONIC.bindPosition()));
        setNotificationHistID(statement.getLong(Params.NOTIFICATION_HIST_SEQ_ID.bindPosition()));
        setCartridgeID(statement.getLong(Params.CARTRIDGE_ID.bindPosition()));
        setNamespace(statement.getString(Params.NAMESPACE.bindPosition()));
        setVersion(statement.getString(Params.VERSION.bindPosition()));
        setTaskState(statement.getLong(Params.TASK_STATE.bindPosition()));
        setTaskExecutionMode(statement.getString(Params.EXECUTION_MODE.bindPosition()));
        // Order states are read as short. A value outside the short range depends on how the
        // driver converts it.
        setCurrentOrderState(statement.getShort(Params.CURRENT_ORDER_STATE.bindPosition()));
        setTargetOrderState(statement.getShort(Params.TARGET_ORDER_STATE.bindPosition()));
        // The guard skips building this long string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Retrieved automation context [" + "automationId:" + getAutomationID() + ";" + "contextId:"
                    + getContextID() + ";" + "orderId:" + getOrderID() + ";" + "orderHistId:" + getOrderHistID() + ";"
                    + "taskMnemonic:" + getTaskMnemonic() + ";" + "orderViewId:" + getOrderViewID() + ";"
                    + "notificationId:" + getNotificationID() + ";" + "notificationMnemonic:" + getNotificationMnemonic() + ";"
                    + "notificationHistId:" + getNotificationHistID() + ";" + "cartridgeId:" + getCartridgeID() + ";"
                    + "namespace:" + getNamespace() + ";" + "version:" + getVersion() + ";" + "taskState:" + getTaskState() + ";"
                    + "execMode:" + getTaskExecutionMode() + ";" + "currentOrderState:" + getCurrentOrderState() + ";" + "targetOrderState:"
                    + getTargetOrderState() + "]");
        }
        // no further processing as this callable does not have a resultset
        return null;
    }

    /**
     * Set automation ID.
     * 
     * @param automationID
     *            automation ID
     */
    private void setAutomationID(long automationID) {
        this.automationID = automationID;
    }

    /**
     * Get automation ID.
     * 
     * @return automation ID
     */
    public long getAutomationID() {
        return automationID;
    }

    /**
     * Set context ID.
     * 
     * @param contextID
     *            context ID
     */
    private void setContextID(int contextID) {
        this.contextID = contextID;
    }

    /**
     * Get context ID.
     * 
     * @return context ID
     */
    public int getContextID() {
        return contextID;
    }

    /**
     * Set order ID.
     * 
     * @param orderID
     *            order ID
     */
    private void setOrderID(long orderID) {
        this.orderID = orderID;
    }

    /**
     * Get order ID.
     * 
     * @return order ID
     */
    public long getOrderID() {
        return orderID;
    }

    /**
     * Set order history ID.
     * 
     * @param orderHistID
     *            order history ID
     */
    private void setOrderHistID(long orderHistID) {
        this.orderHistID = orderHistID;
    }

    /**
     * Get order history ID.
     * 
     * @return order history ID
     */
    public long getOrderHistID() {
        return orderHistID;
    }

    /**
     * Set task mnemonic.
     * 
     * @param taskMnemonic
     *            task mnemonic
     */
    private void setTaskMnemonic(String taskMnemonic) {
        this.taskMnemonic = taskMnemonic;
    }

    /**
     * Get task mnemonic.
     * 
     * @return task mnemonic
     */
    public String getTaskMnemonic() {
        return taskMnemonic;
    }

    /**
     * Set order view ID.
     * 
     * @param orderViewID
     *            order view ID
     */
    private void setOrderViewID(long orderViewID) {
        this.orderViewID = orderViewID;
    }

    /**
     * Get order view ID.
     * 
     * @return order view ID
     */
    public long getOrderViewID() {
        return orderViewID;
    }

    /**
     * Set notification ID.
     * 
     * @param notificationID
     *            notification ID
     */
    private void setNotificationID(long notificationID) {
        this.notificationID = notificationID;
    }

    /**
     * Get notification ID.
     * 
     * @return notification ID
     */
    public long getNotificationID() {
        return notificationID;
    }

    /**
     * Set notification mnemonic.
     * 
     * @param notificationMnemonic
     *            notification mnemonic
     */
    private void setNotificationMnemonic(String notificationMnemonic) {
        this.notificationMnemonic = notificationMnemonic;
    }

    /**
     * Get notification mnemonic.
     * 
     * @return notification mnemonic
     */
    public String getNotificationMnemonic() {
        return notificationMnemonic;
    }

    /**
     * Set notification history ID.
     * 
     * @param notificationHistID
     *            notification history ID
     */
    private void setNotificationHistID(long notificationHistID) {
        this.notificationHistID = notificationHistID;
    }

    /**
     * Get notification history ID.
     * 
     * @return notification history ID
     */
    public long getNotificationHistID() {
        return notificationHistID;
    }

    /**
     * Set cartridge ID.
     * 
     * @param cartridgeID
     *            cartridge ID
     */
    private void setCartridgeID(long cartridgeID) {
        this.cartridgeID = cartridgeID;
    }

    /**
     * Get cartridge ID.
     * 
     * @return cartridge ID
     */
    public long getCartridgeID() {
        return cartridgeID;
    }

    /**
     * Set namespace.
     * 
     * @param namespace
     *            namespace
     */
    private void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Get namespace.
     * 
     * @return namespace
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Set version.
     * 
     * @param version
     *            version
     */
    private void setVersion(String version) {
        this.version = version;
    }

    /**
     * Get version.
     * 
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Set task state.
     * 
     * @param taskState
     *            task state
     */
    private void setTaskState(long taskState) {
        this.taskState = taskState;
    }

    /**
     * Get task state.
     * 
     * @return task state
     */
    public long getTaskState() {
        return taskState;
    }

    /**
     * Set task execution mode.
     * 
     * @param taskExecMode
     *            task execution mode
     */
    private void setTaskExecutionMode(String taskExecMode) {
        // The execution mode has no default, unlike the other strings. It stays null until the
        // call completes.
        this.taskExecMode = taskExecMode;
    }

    /**
     * Get task execution mode.
     * 
     * @return task execution mode
     */
    public String getTaskExecutionMode() {
        return taskExecMode;
    }

    /**
     * Set current order state.
     * 
     * @param currentOrderState
     *            current order state
     */
    private void setCurrentOrderState(short currentOrderState) {
        this.currentOrderState = currentOrderState;
    }

    /**
     * Get current order state.
     * 
     * @return current order state
     */
    public short getCurrentOrderState() {
        return currentOrderState;
    }

    /**
     * Set target order state.
     * 
     * @param targetOrderState
     *            target order state
     */
    private void setTargetOrderState(short targetOrderState) {
        this.targetOrderState = targetOrderState;
    }

    /**
     * Get target order state.
     * 
     * @return target order state
     */
    public short getTargetOrderState() {
        return targetOrderState;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#shouldLog(int)
     */
    @Override
    protected boolean shouldLog(int sqlErrorCode) {

        // do not log when the "expected" error code 20502 is returned
        return (sqlErrorCode != DbErrorCodes.AUTOMATION_CONTEXT_NOT_FOUND);
    }

}
