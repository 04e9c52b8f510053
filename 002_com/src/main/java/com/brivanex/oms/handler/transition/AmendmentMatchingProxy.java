/*
 * Runs one PL/SQL block that locks and matches an amendment order key and then fetches the
 * orchestration processes assigned to an order. The constructor copies the key fields and rejects
 * any that are too long before a database call can be made. The overrides supply the block, bind
 * its ten parameters and read its two outputs into fields. getMatchOrderId and
 * getPendingOrchestrationProcesses read those fields, so they return meaningful data only after
 * the statement has run.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.order.OrderAmendmentKeySQLData;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class integrates into DB function lock_match_and_save_key service for designated order.
 */
public class AmendmentMatchingProxy extends CallableProxy {

    private static final Log log = LogFactory.getLog(AmendmentMatchingProxy.class);

    private static final String PENDING_ORCH_PROCESSES_SQLTYPE = "OM_T_ORCH_PROCESSES";
    /**
     * Ten placeholders in order: the first function's result (1), its five inputs (2 to 6), the
     * second function's result (7) and its three inputs (8 to 10); the index constants below must
     * follow exactly this order.
     */
    private static final String SQL =
        "begin ? := OM_HANDLER_PKG.lock_match_and_save_key(?, ?, ?, ?, ?); ? := OM_HANDLER_PKG.GET_ASSIGNED_ORCH_PROCESS(?, ?, ?); end;";
    private static final int MATCH_ORDER_ID = 1;
    private static final int ORDER_TYPE_MNEMONIC = 2;
    private static final int ORDER_SOURCE_MNEMONIC = 3;
    private static final int ORDER_NAMESPACE_MNEMONIC = 4;
    private static final int KEY = 5;
    private static final int ORDER_SEQ_ID = 6;
    private static final int PENDING_ORCH_PROCESSES = 7;
    private static final int ORDER_ID = 8;
    private static final int ORDER_HIST_ID = 9;
    private static final int AUTHOR = 10;

    private final String typeMnemonic;
    private final String sourceMnemonic;
    private final String namespaceMnemonic;
    private final String key;
    private final long orderId;
    private final long orderHistId;
    private final String author;

    /**
     * Output fields written only by retrieveOutputValues; until then matchOrderId is 0 and
     * pendingOrchProcesses is null.
     */
    private long matchOrderId;
    private Array pendingOrchProcesses = null;

    /**
     * Upper bounds checked by validate; a value of exactly 254 or 2000 characters still passes.
     */
    private static final int MNEMONIC_LENGTH = 254;
    private static final int KEY_LENGTH = 2000;

    public AmendmentMatchingProxy(OrderAmendmentKeySQLData orderKey, long orderId, long orderHistId,  String author)
            throws AmendmentOrderKeyInvalidException {
        this.typeMnemonic = orderKey.getOrderTypeMnemonic();
        this.sourceMnemonic = orderKey.getOrderSourceMnemonic();
        this.namespaceMnemonic = orderKey.getNamespaceMnemonic();
        this.key = orderKey.getKey();
        this.orderId = orderId;
        // validate runs once the four key fields are set and reads none of the later fields; any
        // over-long value aborts construction with AmendmentOrderKeyInvalidException.
        validate();
        this.orderHistId = orderHistId;
        this.author =  author;
    }


    /**
     * Checks in a fixed order and reports only the first field that is too long; a null field
     * throws NullPointerException from length() instead.
     */
    private void validate() throws AmendmentOrderKeyInvalidException {

        if (typeMnemonic.length() > MNEMONIC_LENGTH) {
            throw new AmendmentOrderKeyInvalidException(
                "Order type mnemonic [" + typeMnemonic + "] exceeds " + MNEMONIC_LENGTH + " limit");
        }
        if (sourceMnemonic.length() > MNEMONIC_LENGTH) {
            throw new AmendmentOrderKeyInvalidException(
                "Order source mnemonic [" + sourceMnemonic + "] exceeds " + MNEMONIC_LENGTH + " limit");
        }
        if (namespaceMnemonic.length() > MNEMONIC_LENGTH) {
            throw new AmendmentOrderKeyInvalidException(
                "Namespace mnemonic [" + namespaceMnemonic + "] exceeds " + MNEMONIC_LENGTH + " limit");
        }
        if (key.length() > KEY_LENGTH) {
            throw new AmendmentOrderKeyInvalidException(
                "Amendment order key [" + key + "] exceeds " + KEY_LENGTH + " limit");
        }

    }


    @Override
    protected String formSQL() {
        return SQL;
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {

        statement.setString(ORDER_TYPE_MNEMONIC, typeMnemonic);
        statement.setString(ORDER_SOURCE_MNEMONIC, sourceMnemonic);
        statement.setString(ORDER_NAMESPACE_MNEMONIC, namespaceMnemonic);
        statement.setString(KEY, key);
        // The same order id feeds both the sequence-id input of the first function and the
        // order-id input of the second.
        statement.setLong(ORDER_SEQ_ID, orderId);
        statement.setLong(ORDER_ID, orderId);
        statement.setLong(ORDER_HIST_ID, orderHistId);
        statement.setString(AUTHOR, author);

        // The match id is registered as BIGINT and read with getLong.
        statement.registerOutParameter(MATCH_ORDER_ID, java.sql.Types.BIGINT);
        // The second output is declared as the database collection type OM_T_ORCH_PROCESSES, so it
        // comes back as a java.sql.Array.
        statement.registerOutParameter(PENDING_ORCH_PROCESSES, java.sql.Types.ARRAY, PENDING_ORCH_PROCESSES_SQLTYPE);

        if (log.isDebugEnabled()) {
            log.debug("sql:" + SQL + "order key: [typeMnemonic]:" + typeMnemonic + ",[typeMnemonic]:"
                + sourceMnemonic + ",[namespaceMnemonic]:" + namespaceMnemonic + ",[key]:" + key + ",[orderId]:"
                + orderId + ",[orderHistId]:" + orderHistId + ",[author]:" + author);
        }

    }


    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // Returns null because the block yields no result set; both outputs are kept for the
        // getters instead.
        this.matchOrderId = statement.getLong(MATCH_ORDER_ID);
        this.pendingOrchProcesses = statement.getArray(PENDING_ORCH_PROCESSES);
        return null;
    }


    public long getMatchOrderId() {
        return matchOrderId;
    }


    public Collection<OrchestrationProcessSQLData> getPendingOrchestrationProcesses() throws SQLException {

        // A null array, as before execution or when the database returned SQL NULL, yields an
        // immutable empty list.
        if (pendingOrchProcesses != null) {

            Connection conn = getConnection();
            // Register the orchestration process type in the connection's type map
            Map<String, Class<?>> map = conn.getTypeMap();
            // Mapping OM_T_ORCH_PROCESS to OrchestrationProcessSQLData makes getArray(map) build
            // those objects, which the loop below casts; the connection's map is rewritten only
            // when the entry is missing or different, and other entries are kept.
            if (!OrchestrationProcessSQLData.class.equals(map.get("OM_T_ORCH_PROCESS"))) {
                map.put("OM_T_ORCH_PROCESS", OrchestrationProcessSQLData.class);
                conn.setTypeMap(map);
            }
            Object[] arrayData = (Object[]) pendingOrchProcesses.getArray(map);

            Collection<OrchestrationProcessSQLData> orchestrationProcesses =
                new LinkedList<OrchestrationProcessSQLData>();
            for (Object element : arrayData) {
                orchestrationProcesses.add((OrchestrationProcessSQLData) element);
            }
            return orchestrationProcesses;

        } else {
            return Collections.emptyList();
        }

    }

}
