/*
 * Wraps one PL/SQL block that runs om_wf_rule_pkg.process_rule_positions for a single rule or
 * delay processor and then fetches pending events from OM_EVENT_PKG.GET_EVENTS. The constructor
 * copies the processor settings and the cluster slot range. prepareStatement binds them, and
 * retrieveOutputValues stores the order count, the timeout flag and the event array for the
 * getters. The poller may execute one instance several times, and each stored result overwrites
 * the previous one.
 */
package com.brivanex.oms.poller;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;
import com.brivanex.oms.handler.transition.JMSEventsProxy;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Database proxy that processes rule and delay task positions and collects
 * the resulting JMS events.
 */
public class RulePositionProxy extends CallableProxy implements JMSEventsProxy {

    /**
     * The procedure takes the first eleven placeholders; the twelfth receives the result of
     * GET_EVENTS within the same block.
     */
    private static final String SQL =
            "begin om_wf_rule_pkg.process_rule_positions(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
            + " ? := OM_EVENT_PKG.GET_EVENTS;" +
            " end;";

    /**
     * SQL type name used when registering the event array output.
     */
    private static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";

    /**
     * JDBC positions of the placeholders in SQL; 6, 11 and 12 are outputs and the rest are inputs.
     */
    private static final int _PROCESSOR_ID = 1;
    private static final int _PROCESSOR_NUM = 2;
    private static final int _PROCESSOR_TYPE = 3;
    private static final int _RULE_ONLY_PROCESSOR_COUNT = 4;
    private static final int _DELAY_ONLY_PROCESSOR_COUNT = 5;
    private static final int _ORDERS_FOUND = 6;
    private static final int _MIN_SLOT = 7;
    private static final int _MAX_SLOT = 8;
    private static final int _TOTAL_CLUSTER_SLOTS = 9;
    private static final int _TIME_LIMIT = 10;
    private static final int _TIMEOUT = 11;
    private static final int _JMS_EVENTS = 12;

    private final int processorId;
    private final int processorNum;
    private final String processorType;
    private final int ruleOnlyProcessorCount;
    private final int delayOnlyProcessorCount;
    private final int minSlot;
    private final int maxSlot;
    private final int totalClusterSlots;
    private final long processingTimeLimit;
    /**
     * Outputs of the last run; both stay 0 until a run stores values.
     */
    private int timeout = 0;
    private int ordersFound = 0;

    /*
     * the returned Array contains JMS messages
     */
    private Array events = null;

    /**
     * Only a database value of exactly 1 counts as a timeout; the poller runs the proxy again
     * while this is true.
     */
    public boolean isTimeout() {
        return timeout == 1;
    }

    public int getOrdersFound() {
        return ordersFound;
    }

    public RulePositionProxy(int processorId, int processorNum,
            final String processorType, final int ruleOnlyProcessorCount,
            final int delayOnlyProcessorCount,
            ClusterMemberSlotRange clusterMemberSlotRange, long processingTimeLimit) {
        super();

        this.processorId = processorId;
        this.processorNum = processorNum;
        this.processorType = processorType;
        this.ruleOnlyProcessorCount = ruleOnlyProcessorCount;
        this.delayOnlyProcessorCount = delayOnlyProcessorCount;
        // The slot range is copied once here, so every run of this instance sends the same range.
        this.minSlot = clusterMemberSlotRange.getMinimumSlot();
        this.maxSlot = clusterMemberSlotRange.getMaximumSlot();
        this.totalClusterSlots = clusterMemberSlotRange.getTotalClusterSlots();
        this.processingTimeLimit = processingTimeLimit;
    }

    @Override
    protected void prepareStatement(CallableStatement statement)
            throws SQLException {

        statement.setInt(_PROCESSOR_ID, processorId);
        statement.setInt(_PROCESSOR_NUM, processorNum);
        statement.setString(_PROCESSOR_TYPE, processorType);
        statement.setInt(_RULE_ONLY_PROCESSOR_COUNT, ruleOnlyProcessorCount);
        statement.setInt(_DELAY_ONLY_PROCESSOR_COUNT, delayOnlyProcessorCount);
        statement.registerOutParameter(_ORDERS_FOUND, Types.INTEGER);

        statement.setInt(_MIN_SLOT, minSlot);
        statement.setInt(_MAX_SLOT, maxSlot);
        statement.setInt(_TOTAL_CLUSTER_SLOTS, totalClusterSlots);
        statement.setFloat(_TIME_LIMIT, processingTimeLimit);
        statement.registerOutParameter(_TIMEOUT, Types.INTEGER);

        statement.registerOutParameter(_JMS_EVENTS, Types.ARRAY, JMS_EVENTS_SQLTYPE);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement)
            throws SQLException {

        // Read after the block has run; there is no result set, so null is returned.
        this.ordersFound = statement.getInt(_ORDERS_FOUND);
        this.timeout = statement.getInt(_TIMEOUT);

        events = statement.getArray(_JMS_EVENTS);

        return null;
    }

    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    @Override
    public Array getJMSEvents() {
        return events;
    }

    /**
     * This proxy supplies no thread array.
     */
    @Override
    public Array getJMSThreads() {
        return null;
    }
}
