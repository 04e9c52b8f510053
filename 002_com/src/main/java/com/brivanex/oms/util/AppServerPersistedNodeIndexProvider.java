/*
 * Looks up the highest node index already stored for an order by calling the database function
 * om_ord_inst_pkg.get_max_node_index through a CallableProxy subclass. The private constructor and
 * static instance give callers one shared provider. Each lookup builds its own proxy, so no
 * per-call state is shared between threads. The proxy binds the order id, registers the function
 * result as an output parameter, and keeps that result for the provider to read once execute
 * returns.
 */
package com.brivanex.oms.util;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerPersistenceProviderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AppServerPersistedNodeIndexProvider
        implements PersistedNodeIndexProvider {

    private static final Log LOG = LogFactory.getLog(AppServerPersistenceProviderImpl.class);


    private static PersistedNodeIndexProvider instance =
            new AppServerPersistedNodeIndexProvider();

    private AppServerPersistedNodeIndexProvider() {
    }

    public static PersistedNodeIndexProvider getInstance() {
        return instance;
    }

    @Override
    public Long getHighestPersistedNodeIndex(long orderId) {
        GetMaxNodeIndexProviderProxy proxy = new GetMaxNodeIndexProviderProxy(orderId);
        try {
            proxy.execute();
            return proxy.getMaxNodeIndex();
        } catch (ProxyException pe) {
            LOG.error("Error in executing GetMaxNodeIndexProviderProxy", pe);
            throw new RuntimeException("Error in executing GetMaxNodeIndexProviderProxy.", pe);
        } finally {
            proxy.closeQuietly();
        }
    }


    private static class GetMaxNodeIndexProviderProxy extends CallableProxy {
        private static String SQL = "BEGIN ?:=om_ord_inst_pkg.get_max_node_index(?); END;";

        /**
         * Position 1 is the ?:= return slot and position 2 is the function argument, matching the
         * order of placeholders in SQL.
         */
        private static final int _MAX_NODE_INDEX = 1;

        private static final int _ORDER_ID = 2;

        private final long orderId;
        private long maxNodeIndex;

        GetMaxNodeIndexProviderProxy(final long orderId) {
            this.orderId = orderId;
        }

        @Override
        protected void prepareStatement(CallableStatement statement) throws java.sql.SQLException {
            statement.setLong(_ORDER_ID, this.orderId);
            statement.registerOutParameter(_MAX_NODE_INDEX, Types.INTEGER);
        }

        @Override
        protected ResultSet retrieveOutputValues(CallableStatement statement) throws java.sql.SQLException {
            // JDBC getLong yields 0 when the function returns SQL NULL, so an order with no stored
            // nodes reads as 0.
            this.maxNodeIndex = statement.getLong(_MAX_NODE_INDEX);
            return null;
        }

        @Override
        protected String formSQL() throws Exception {
            return SQL;
        }

        private Long getMaxNodeIndex() {
            return new Long(maxNodeIndex);
        }
    }
}
