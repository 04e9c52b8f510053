/*
 * Reads an order's flow history through a callable statement that takes the order and amendment
 * ids and returns two cursors, history nodes and history links. prepareStatement binds the ids and
 * registers both cursors; retrieveOutputValues stores them, drains the links cursor into a map
 * from each history id to the ids it follows, and returns the nodes cursor. Callers then step the
 * nodes cursor themselves and call getCurrentHistoryRecord and getHistIdFromList for the current
 * row. The enums give JDBC parameter and column indexes by ordinal.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;

public abstract class FlowPerspectiveProxy extends CallableProxy {
    private long orderId;
    private long amendmentId;
    protected ResultSet flowHistoryNodesCursor;
    protected ResultSet flowHistoryLinksCursor;
    private List<Long> firstHistIdsInProcess;
    /**
     * Filled from the links cursor, with each list in cursor order; looking up an unknown id adds
     * an empty list.
     */
    Map<Long, LinkedList<Long>> flowHistoryLinksMap;

    public enum FlowPerspectiveParams {
        /**
         * _dummy takes ordinal 0 so the others match JDBC's 1-based indexes: ORDER_ID is 1,
         * AMENDMENT_ID 2, the nodes cursor 3 and the links cursor 4.
         */
        _dummy, ORDER_ID, AMENDMENT_ID, PROCESS_HISTORY_NODES, PROCESS_HISTORY_LINKS
    }

    public enum FlowPositionColumns {
        /**
         * Same 1-based scheme for the nodes cursor columns: HIST_SEQ_ID is 1 and CONTEXT_ID is 11.
         */
        _dummy, HIST_SEQ_ID, PARENT_HIST_SEQ_ID, TASK_ID, TASK_TYPE, STATE_ID, COORD_SET_ID, ORDER_NODE_INDEX, ORDER_NODE_ID, ORDER_NODE_TYPE, EXECUTION_MODE, CONTEXT_ID
    }

    public enum FlowLinksColumns {
        _dummy, HIST_SEQ_ID, HIST_SEQ_ID_FROM
    }

    public FlowPerspectiveProxy(final long orderId, final long amendmentId) {
        setOrderId(orderId);
        setAmendmentId(amendmentId);
        flowHistoryLinksMap = new HashMap<Long, LinkedList<Long>>();
    }

    @Override
    protected void prepareStatement(final CallableStatement statement) throws SQLException {
        statement.setLong(FlowPerspectiveParams.ORDER_ID.ordinal(), orderId);
        // Goes through the getter, so a subclass overriding getAmendmentId changes the bound
        // value.
        statement.setLong(FlowPerspectiveParams.AMENDMENT_ID.ordinal(), getAmendmentId());
        statement.registerOutParameter(FlowPerspectiveParams.PROCESS_HISTORY_NODES.ordinal(), OracleTypes.CURSOR);
        statement.registerOutParameter(FlowPerspectiveParams.PROCESS_HISTORY_LINKS.ordinal(), OracleTypes.CURSOR);
    }

    @Override
    protected ResultSet retrieveOutputValues(final CallableStatement statement) throws SQLException {
        setFlowHistoryNodesCursor((ResultSet) statement.getObject(FlowPerspectiveParams.PROCESS_HISTORY_NODES.ordinal()));
        setFlowHistoryLinksCursor((ResultSet) statement.getObject(FlowPerspectiveParams.PROCESS_HISTORY_LINKS.ordinal()));
        // Consumes the whole links cursor here, so the map is complete before callers walk the
        // nodes cursor and look up each node's predecessors.
        loadHistoryLinksMap();
        return getFlowHistoryNodesCursor();
    }

    public ResultSet getFlowHistoryNodesCursor() {
        return flowHistoryNodesCursor;
    }

    void setFlowHistoryNodesCursor(final ResultSet flowHistoryNodesCursor) {
        this.flowHistoryNodesCursor = flowHistoryNodesCursor;
    }

    public ResultSet getFlowHistoryLinksCursor() {
        return flowHistoryLinksCursor;
    }

    void setFlowHistoryLinksCursor(final ResultSet flowHistoryLinksCursor) {
        this.flowHistoryLinksCursor = flowHistoryLinksCursor;
    }

    private void setOrderId(final long orderId) {
        this.orderId = orderId;
    }

    long getOrderId() {
        return this.orderId;
    }

    private long getLinkHistID() throws SQLException {
        final int pos = FlowLinksColumns.HIST_SEQ_ID.ordinal();
        return flowHistoryLinksCursor.getLong(pos);
    }

    private long getLinkHistIDFrom() throws SQLException {
        return flowHistoryLinksCursor.getLong(FlowLinksColumns.HIST_SEQ_ID_FROM.ordinal());
    }

    public long getPositionHistID() throws SQLException {
        return flowHistoryNodesCursor.getLong(FlowPositionColumns.HIST_SEQ_ID.ordinal());
    }

    LinkedList<Long> getHistIdFromList(final Long histId) throws SQLException {
        // A miss creates and stores an empty list, so a history id with no links rows gets an
        // empty predecessor list, and the same list on later calls.
        LinkedList<Long> fromHistIdList = flowHistoryLinksMap.get(histId);
        if (fromHistIdList == null) {
            fromHistIdList = new LinkedList<Long>();
            flowHistoryLinksMap.put(histId, fromHistIdList);
        }
        return fromHistIdList;
    }

    public Map<Long, LinkedList<Long>> loadHistoryLinksMap() throws SQLException {
        while (flowHistoryLinksCursor.next()) {
            // Example: rows (5, 2) and (5, 3) leave [2, 3] under 5, so 2 becomes the first
            // predecessor.
            getHistIdFromList(getLinkHistID()).add(Long.valueOf(getLinkHistIDFrom()));
        }
        return flowHistoryLinksMap;
    }

    public PositionHistoryRecord getCurrentHistoryRecord() throws SQLException {
        // Argument order differs from column order: ORDER_NODE_ID comes before ORDER_NODE_INDEX,
        // and COORD_SET_ID is last.
        return new PositionHistoryRecord(flowHistoryNodesCursor.getLong(FlowPositionColumns.HIST_SEQ_ID.ordinal()),
                flowHistoryNodesCursor.getLong(FlowPositionColumns.PARENT_HIST_SEQ_ID.ordinal()),
                flowHistoryNodesCursor.getLong(FlowPositionColumns.TASK_ID.ordinal()),
                flowHistoryNodesCursor.getString(FlowPositionColumns.TASK_TYPE.ordinal()),
                flowHistoryNodesCursor.getLong(FlowPositionColumns.STATE_ID.ordinal()),
                flowHistoryNodesCursor.getLong(FlowPositionColumns.ORDER_NODE_ID.ordinal()),
                flowHistoryNodesCursor.getLong(FlowPositionColumns.ORDER_NODE_INDEX.ordinal()),
                flowHistoryNodesCursor.getString(FlowPositionColumns.EXECUTION_MODE.ordinal()),
                flowHistoryNodesCursor.getLong(FlowPositionColumns.CONTEXT_ID.ordinal()),
                flowHistoryNodesCursor.getLong(FlowPositionColumns.COORD_SET_ID.ordinal())
        );
    }

    protected void setAmendmentId(final long amendmentId) {
        this.amendmentId = amendmentId;
    }

    protected long getAmendmentId() {
        return this.amendmentId;
    }

    void addFirstHistIdInProcess(final long firstHistIdInProcess) {
        // Created on the first add, so getFirstHistIdsInProcess returns null until an id has been
        // added.
        if (firstHistIdsInProcess == null) {
            firstHistIdsInProcess = new ArrayList<Long>();
        }
        firstHistIdsInProcess.add(Long.valueOf(firstHistIdInProcess));
    }

    public List<Long> getFirstHistIdsInProcess() {
        return firstHistIdsInProcess;
    }
}
