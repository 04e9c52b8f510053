/*
 * Runs one PL/SQL block that starts a new redo path for an order branch, then reads back the
 * compensation items in progress, a sequential-context flag, JMS event and thread arrays, and the
 * completed orchestration component tasks. prepareStatement binds four inputs and registers five
 * out parameters. After the statement runs, retrieveOutputValues copies those outputs into fields,
 * and the public getters return them. The getters are meaningful only after that step; before it
 * they give null arrays, a count of 0, false and an empty list.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

public class StartNewRedoPathProxy extends CallableProxy implements JMSEventsProxy {
    /**
     * Nine placeholders: the six arguments of start_new_redo_path, then three function results.
     * Their positions must match the Params ordinals.
     */
    private static String SQL = "begin OM_WF_API.start_new_redo_path(?, ?, ?, ?, ?, ?); ? := OM_EVENT_PKG.GET_EVENTS;  ? := OM_WF_API.GET_JMS_THREADS; ? := OM_WF_API.get_completed_orch_comp_tasks;" + " end;";

    private static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
    private static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";

    private Array events = null;
    private Array threads = null;
    /**
     * Starts as "N" so isCompensationTaskInSequentialContext returns false before any call has
     * run.
     */
    private String isCompensationInSequentialContext = "N";

    private long orderID;
    private long histSeqID;
    private boolean deadPathRootIncluded;
    private long compensationHistSeqID;
    private int compensationItemsInProgressCount;

    private enum Params {
        /**
         * _dummy takes ordinal 0 so each later constant's ordinal equals its 1-based JDBC index;
         * JMS_EVENTS is 7, the first assignment after the six procedure arguments. Reordering
         * constants would rebind the parameters.
         */
        _dummy, ORDER_SEQ_ID, BRANCH_HIST_SEQ_ID, DEAD_PATH_ROOT_INCLUDED, ROLLED_FORWARD_BY, COMPENSATION_ITEMS_IN_PROGRESS, IS_IN_SEQUENTIAL_CONTEXT, JMS_EVENTS, JMS_THREADS, COMPLETED_ORCH_COMP_TASKS
    }

    private Array completedOrderComponentsSQLData = null;

    /**
     * Only stores the inputs; nothing touches the database until the proxy is executed.
     */
    public StartNewRedoPathProxy(long orderID, long histSeqID, boolean deadPathRootIncluded, long compensationHistSeqID) {
        setOrderID(orderID);
        setHistSeqID(histSeqID);
        setDeadPathRootIncluded(deadPathRootIncluded);
        setCompensationHistSeqID(compensationHistSeqID);
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(Params.ORDER_SEQ_ID.ordinal(), getOrderID());
        statement.setLong(Params.BRANCH_HIST_SEQ_ID.ordinal(), getHistSeqID());
        // The procedure takes this flag as a "Y"/"N" string, not a boolean.
        statement.setString(Params.DEAD_PATH_ROOT_INCLUDED.ordinal(), deadPathRootIncluded ? "Y" : "N");
        // The compensation history sequence ID fills the procedure's rolled-forward-by argument.
        statement.setLong(Params.ROLLED_FORWARD_BY.ordinal(), getCompensationHistSeqID());
        statement.registerOutParameter(Params.COMPENSATION_ITEMS_IN_PROGRESS.ordinal(), Types.INTEGER);
        statement.registerOutParameter(Params.IS_IN_SEQUENTIAL_CONTEXT.ordinal(), Types.CHAR);
        statement.registerOutParameter(Params.JMS_EVENTS.ordinal(), Types.ARRAY, JMS_EVENTS_SQLTYPE);
        statement.registerOutParameter(Params.JMS_THREADS.ordinal(), Types.ARRAY, JMS_THREADS_SQLTYPE);
        // Elements of this collection type are read back as BigDecimal in
        // getCompletedOrderComponentTasks.
        statement.registerOutParameter(Params.COMPLETED_ORCH_COMP_TASKS.ordinal(), Types.ARRAY, "OM_T_OM_LONGS");
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        setCompensationItemsInProgressCount(statement.getInt(Params.COMPENSATION_ITEMS_IN_PROGRESS.ordinal()));
        events = statement.getArray(Params.JMS_EVENTS.ordinal());
        threads = statement.getArray(Params.JMS_THREADS.ordinal());
        isCompensationInSequentialContext = statement.getString(Params.IS_IN_SEQUENTIAL_CONTEXT.ordinal());
        completedOrderComponentsSQLData = statement.getArray(Params.COMPLETED_ORCH_COMP_TASKS.ordinal());
        // Returns null because every result arrives through out parameters, not a result set.
        return null;
    }

    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    protected void setHistSeqID(long histSeqID) {
        this.histSeqID = histSeqID;
    }

    public long getHistSeqID() {
        return histSeqID;
    }

    private void setOrderID(long orderID) {
        this.orderID = orderID;
    }

    private long getOrderID() {
        return orderID;
    }

    private void setDeadPathRootIncluded(boolean deadPathRootIncluded) {
        this.deadPathRootIncluded = deadPathRootIncluded;
    }

    private void setCompensationItemsInProgressCount(int compensationItemsInProgressCount) {
        this.compensationItemsInProgressCount = compensationItemsInProgressCount;
    }

    public int getCompensationItemsInProgressCount() {
        return compensationItemsInProgressCount;
    }

    @Override
    public Array getJMSEvents() {
        return events;
    }

    @Override
    public Array getJMSThreads() {
        return threads;
    }

    public boolean isCompensationTaskInSequentialContext() {
        // Any case of "Y" gives true; every other value gives false.
        return isCompensationInSequentialContext.equalsIgnoreCase("Y") ? true : false;
    }

    private void setCompensationHistSeqID(long compensationHistSeqID) {
        this.compensationHistSeqID = compensationHistSeqID;
    }

    private long getCompensationHistSeqID() {
        return compensationHistSeqID;
    }

    /**
     * Turns the numeric out array into Longs; for example, database values 101 and 102 become
     * [101, 102] in array order. Returns an empty list when the array was never retrieved or came
     * back null.
     */
    public Collection<Long> getCompletedOrderComponentTasks() throws SQLException {
        if (completedOrderComponentsSQLData != null) {
            Connection conn = getConnection();
            Map<String, Class<?>> map = conn.getTypeMap();
            Collection<Long> completedOrderComponents = new LinkedList<Long>();
            // Unpacking the SQL array uses the connection's type map, so the connection must still
            // be usable here.
            Object[] rawOrderComponents = (Object[]) completedOrderComponentsSQLData.getArray(map);
            for (Object element : rawOrderComponents) {
                completedOrderComponents.add(new Long(((BigDecimal) element).longValue()));
            }
            return completedOrderComponents;
        } else {
            return Collections.emptyList();
        }
    }
}
