/*
 * Calls a stored procedure with an order ID and reads the cursor it returns into a map keyed by
 * order node index. Each entry holds the base history sequence ID, the node value, the fallout ID
 * and mnemonic, and the cartridge ID. The overridden hooks supply the call text, bind the order
 * ID, register the cursor out parameter and then read that cursor into the map. The static
 * getFalloutNodeInstances is the only way to build the proxy: it executes it, closes it, and
 * returns a copy of the map.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;
import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class FalloutNodeInstancesProxy extends CallableProxy {
    private static Log log = LogFactory.getLog(FalloutNodeInstancesProxy.class);

    /**
     * Two placeholders: the order ID goes in and a cursor comes out, at indexes taken from the
     * parameter enum ordinals.
     */
    private static final String SQL = "begin om_ord_inst_pkg.get_fallout_node_instances(?,?); end;";

    private final long orderId;
    private ResultSet falloutNodeInstancesCursor;
    private Map<Long, FalloutNodeInstance> falloutNodeInstancesMap;

    /**
     * _dummy takes ordinal 0, so ORDER_ID is 1 and FALLOUT_NODE_INSTANCES is 2, matching JDBC's
     * 1-based parameter indexes; reordering the constants changes the bound positions.
     */
    public enum FalloutNodeInstancesParams {
        _dummy,
        ORDER_ID,
        FALLOUT_NODE_INSTANCES
    }

    /**
     * Ordinals double as cursor column indexes, from ORDER_NODE_INDEX at 1 to FALLOUT_CARTRIDGE_ID
     * at 9, so the constants must follow the cursor's column order.
     */
    public enum FalloutNodeInstancesColumns {
        _dummy,
        ORDER_NODE_INDEX,
        BASE_HIST_SEQ_ID,
        NODE_VALUE_NUM,
        NODE_VALUE_TEXT,
        NODE_VALUE_CLOB,
        NODE_VALUE_BLOB,
        FALLOUT_ID,
        FALLOUT_MNEMONIC,
        FALLOUT_CARTRIDGE_ID
    }

    /**
     * Holds one immutable row; value is a Double for numeric nodes and otherwise the text read
     * from a string or LOB column.
     */
    public class FalloutNodeInstance {
        private final Long baseHistSeqId;
        private final Object value;
        private final Long falloutId;
        private final String falloutMnemonic;
        private final Long cartridgeId;

        public FalloutNodeInstance(Long baseHistSeqId, Object value, Long falloutId, String falloutMnemonic, Long cartridgeId) {
            this.baseHistSeqId = baseHistSeqId;
            this.value = value;
            this.falloutId = falloutId;
            this.falloutMnemonic = falloutMnemonic;
            this.cartridgeId = cartridgeId;
        }

        public Long getBaseHistSeqId() {
            return baseHistSeqId;
        }

        public Object getValue() {
            return value;
        }

        public Long getFalloutId() {
            return falloutId;
        }
        
        public String getFalloutMnemonic() {
            return falloutMnemonic;
        }
        
        public Long getCartridgeId() {
            return cartridgeId;
        }
    }

    /**
     * Private, so instances exist only inside getFalloutNodeInstances.
     */
    private FalloutNodeInstancesProxy(long orderId) {
        this.orderId = orderId;
    }

    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    long getOrderId() {
        return orderId;
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(FalloutNodeInstancesParams.ORDER_ID.ordinal(), getOrderId());
        statement.registerOutParameter(FalloutNodeInstancesParams.FALLOUT_NODE_INSTANCES.ordinal(), OracleTypes.CURSOR);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // The cursor is read into the map here and null is returned as the result set, so the data
        // is already loaded before the proxy is closed.
        setFalloutNodeInstancesCursor((ResultSet) statement.getObject(FalloutNodeInstancesParams.FALLOUT_NODE_INSTANCES.ordinal()));
        loadFalloutInstancesMap();
        return null;
    }

    /**
     * Each row becomes one entry, and a repeated node index replaces the earlier entry.
     */
    private void loadFalloutInstancesMap() throws SQLException {
        falloutNodeInstancesMap = new HashMap<Long, FalloutNodeInstance>();
        while (getFalloutNodeInstancesCursor().next()) {
            double nodeNum = getFalloutNodeInstancesCursor().getDouble(
                    FalloutNodeInstancesColumns.NODE_VALUE_NUM.ordinal());
            // wasNull must follow getDouble directly, because it refers to the last column read.
            boolean nodeNumIsNull = getFalloutNodeInstancesCursor().wasNull();
            
            Object value = null;
            // A SQL NULL numeric value means the value is non-numeric. The lookup order is text,
            // then compressed BLOB, then CLOB.
            if (nodeNumIsNull) {
                value = getFalloutNodeInstancesCursor().getString(FalloutNodeInstancesColumns.NODE_VALUE_TEXT.ordinal());
                if (value == null) {
                    Blob blob = getFalloutNodeInstancesCursor().getBlob(FalloutNodeInstancesColumns.NODE_VALUE_BLOB.ordinal());
                    if (blob != null) { 
                        value = LOBUtil.readCompressedBlobAsString(blob);
                    } else {
                        Clob clob = getFalloutNodeInstancesCursor().getClob(FalloutNodeInstancesColumns.NODE_VALUE_CLOB.ordinal());
                        value = LOBUtil.readClobAsString(clob);
                    }
                }
            } else {
                // Numbers are exposed as Double.
                value = new Double(nodeNum);
            }
            
            // getLong returns 0 for SQL NULL, so a missing fallout or cartridge ID becomes 0L
            // rather than null.
            Long falloutId = new Long(getFalloutNodeInstancesCursor().getLong(
                    FalloutNodeInstancesColumns.FALLOUT_ID.ordinal()));
            String falloutMnemonic = getFalloutNodeInstancesCursor().getString(
                    FalloutNodeInstancesColumns.FALLOUT_MNEMONIC.ordinal());
            Long cartridgeId = new Long(getFalloutNodeInstancesCursor().getLong(
                    FalloutNodeInstancesColumns.FALLOUT_CARTRIDGE_ID.ordinal()));
            FalloutNodeInstance nodeInstance = new FalloutNodeInstance(
                        new Long(getFalloutNodeInstancesCursor().getLong(FalloutNodeInstancesColumns.BASE_HIST_SEQ_ID.ordinal())),
                        value,
                        falloutId,
                        falloutMnemonic,
                        cartridgeId);
            
            falloutNodeInstancesMap.put(
                    new Long(getFalloutNodeInstancesCursor().getLong(FalloutNodeInstancesColumns.ORDER_NODE_INDEX.ordinal())),
                    nodeInstance
            );
        }
    }

    public static Map<Long, FalloutNodeInstance> getFalloutNodeInstances(long orderId) {
        FalloutNodeInstancesProxy proxy = new FalloutNodeInstancesProxy(orderId);
        try {
            proxy.execute();
        } catch (ProxyException x) {
            // The checked failure is wrapped in an unchecked exception; the finally block still
            // closes the proxy and only logs a close failure.
            throw new RuntimeException("Error loading fallout instances.", x);
        } finally {
            try {
                proxy.close();
            } catch (ProxyException ex) {
                log.error("Error closing fallout instances proxy.", ex);
            }
        }
        // The caller receives a new HashMap separate from the proxy's field; this point is reached
        // only if execute succeeded.
        Map<Long, FalloutNodeInstance> falloutNodeInstanceMapCopy = new HashMap<Long, FalloutNodeInstance>();
        falloutNodeInstanceMapCopy.putAll(proxy.getFalloutNodeInstancesMap());
        return falloutNodeInstanceMapCopy;
    }

    private ResultSet getFalloutNodeInstancesCursor() {
        return falloutNodeInstancesCursor;
    }

    private void setFalloutNodeInstancesCursor(ResultSet falloutNodeInstancesCursor) {
        this.falloutNodeInstancesCursor = falloutNodeInstancesCursor;
    }

    private Map<Long, FalloutNodeInstance> getFalloutNodeInstancesMap() {
        return falloutNodeInstancesMap;
    }
}
