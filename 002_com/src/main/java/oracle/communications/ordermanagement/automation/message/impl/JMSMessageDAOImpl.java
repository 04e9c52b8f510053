/*
 * Keeps parked JMS messages for an order in the om_automation_message table, and reads or deletes
 * them by order, parking reason or message id. Each public method builds one proxy, executes it,
 * and closes it in a finally block. Storing uses a stored-procedure call, while querying and
 * deleting use prepared statements whose IN lists get one placeholder per value. Messages are
 * Java-serialized into a BLOB when stored and deserialized when read, so a message that cannot be
 * serialized fails the store. Parking reasons are kept as their database int values.
 */
package oracle.communications.ordermanagement.automation.message.impl;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.communications.ordermanagement.automation.message.JMSMessageDAO;
import oracle.communications.ordermanagement.automation.message.MessagePersistenceManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JMSMessageDAOImpl implements JMSMessageDAO {

    private static final Log LOG = LogFactory.getLog(JMSMessageDAOImpl.class);

    /**
     * Proxy class to store message data in database.
     */
    private static class StoreMessageProxy extends CallableProxy {

        /**
         * Holds the procedure's parameter names. prepareStatement binds each value by name, so
         * these strings must match the procedure's declared parameter names, not the order of the
         * placeholders in the call.
         */
        private enum Parameters {
            ORDER_ID("a_order_seq_id"), MESSAGE_ID("a_message_id"), TASK_ID("a_hist_seq_id"), CORRELATION_ID("a_correlation_type"), AUTOMATION_ID(
                    "a_automation_id"), MESSAGE("a_message"), CARTRIDGE_ID("a_cartridge_id"), REASON("a_reason");

            private final String paramName;

            Parameters(final String paramName) {
                this.paramName = paramName;
            }

            public String getParamName() {
                return this.paramName;
            }
        };

        /**
         * The eight placeholders are seven inputs plus the MESSAGE output, which returns a BLOB
         * locator.
         */
        private static final String SQL = "call om_automation_pkg.om_automation_store_message(?,?,?,?,?,?,?,?)";

        private final long orderSeqId;
        private final long histSeqId;
        private final String correlationId;
        private final long automationId;
        private final long cartridgeId;
        private final Message message;
        private final int reason;
        private final String messageId;

        public StoreMessageProxy(final long orderSeqId, final long histSeqId, final String correlationId, final long automationId,
                                 final long cartridgeId, final int reason, final Message message)
            throws JMSException {
            this.orderSeqId = orderSeqId;
            this.histSeqId = histSeqId;
            this.correlationId = correlationId;
            this.automationId = automationId;
            this.cartridgeId = cartridgeId;
            this.reason = reason;
            this.message = message;
            // The message id is read here, so a JMSException from the message surfaces when the
            // proxy is built, before any database work.
            this.messageId = message.getJMSMessageID();
        }

        @Override
        protected void prepareStatement(final CallableStatement statement)
            throws SQLException {
            statement.setLong(Parameters.ORDER_ID.getParamName(), this.orderSeqId);
            statement.setLong(Parameters.TASK_ID.getParamName(), this.histSeqId);
            statement.setString(Parameters.CORRELATION_ID.getParamName(), this.correlationId);
            statement.setLong(Parameters.AUTOMATION_ID.getParamName(), this.automationId);
            statement.setString(Parameters.MESSAGE_ID.getParamName(), this.messageId);
            statement.setLong(Parameters.CARTRIDGE_ID.getParamName(), this.cartridgeId);
            statement.setInt(Parameters.REASON.getParamName(), this.reason);
            // The message itself is not an input parameter. Only a BLOB locator is requested back,
            // and the serialized bytes are written into it in retrieveOutputValues.
            statement.registerOutParameter(Parameters.MESSAGE.getParamName(), Types.BLOB);
        }

        @Override
        protected String formSQL() {
            return SQL;
        }

        @Override
        protected ResultSet retrieveOutputValues(final CallableStatement statement)
            throws SQLException {
            // serialize the message into the BLOB locator returned by the procedure
            if (LOG.isDebugEnabled()) {
                LOG.debug("Writing message data to database");
            }
            // setBinaryStream(1) starts writing at the first byte, because JDBC Blob positions are
            // 1-based. The object stream writes through the locator the procedure returned.
            final Blob messageDataLocator = statement.getBlob(Parameters.MESSAGE.getParamName());
            try {
                try (ObjectOutputStream oos = new ObjectOutputStream(messageDataLocator.setBinaryStream(1))) {
                    oos.writeObject(message);
                    oos.flush();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Finished writing message data to database");
                    }
                }
            } catch (Exception ex) {
                // Any failure, including NotSerializableException from writeObject, is wrapped in
                // SQLException because this override may only throw SQLException.
                throw new SQLException(ex);
            }
            // The store has no rows to hand back, so null is returned and storeMessage ignores the
            // result of execute.
            return null;
        }
    }

    /**
     * Proxy class to retrieve parked messages from the database.
     */
    private static class GetParkedMessagesProxy extends PreparedProxy {

        private final long orderSeqId;
        private final int[] reasons;

        private static final String SQL = "select message from om_automation_message where order_seq_id = ? and reason in (";

        /**
         * Rows come back oldest first by the timestamp column, so callers receive messages in the
         * order they were stored.
         */
        private static final String ORDER_BY_CLAUSE = " order by timestamp asc";

        public GetParkedMessagesProxy(final long orderSeqId, final int[] reasons) {
            this.orderSeqId = orderSeqId;
            this.reasons = reasons;
        }

        @Override
        protected String formSQL()
            throws Exception {
            final StringBuilder formedSql = new StringBuilder(SQL);
            // Builds one placeholder per reason. For example, two reasons give "... reason in
            // (?,?) order by timestamp asc".
            formedSql.append(StringUtils.repeat("?", ",", reasons.length));
            formedSql.append(')');
            formedSql.append(ORDER_BY_CLAUSE);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Get parked messages SQL = '" + formedSql.toString() + "'");
            }
            return formedSql.toString();
        }

        @Override
        public void prepareStatement(final PreparedStatement statement)
            throws SQLException {
            statement.setLong(1, orderSeqId);
            for (int idx = 0; idx < reasons.length; idx++) {
                // Position 1 holds the order id, so reason idx goes to position idx + 2. With two
                // reasons, they bind to positions 2 and 3.
                statement.setInt((idx + 2), reasons[idx]);
            }
        }
    }

    /**
     * Proxy class to delete messages for an order from the database.
     * 
     */
    private static class DeleteMessagesForOrderProxy extends PreparedProxy {
        private static final String SQL = "delete from om_automation_message where order_seq_id = ?";
        private static final String REASONS_CLAUSE = " and reason in (";

        private final long orderSeqId;
        /**
         * The reasons are copied into this list, so later changes to the caller's array or list do
         * not change the statement once the proxy is built.
         */
        private final List<MessagePersistenceManager.ParkingReason> parkingReasons = new ArrayList<>();

        public DeleteMessagesForOrderProxy(final long orderSeqId, final MessagePersistenceManager.ParkingReason... reasons) {
            this(orderSeqId, Arrays.asList(reasons));
        }

        public DeleteMessagesForOrderProxy(final long orderSeqId, final List<MessagePersistenceManager.ParkingReason> reasons) {
            this.orderSeqId = orderSeqId;
            this.parkingReasons.addAll(reasons);
        }

        @Override
        protected String formSQL()
            throws Exception {
            final StringBuilder formedSql = new StringBuilder(SQL);
            // With no reasons, the reason clause is left out and every stored message of the order
            // is deleted. Two reasons give "where order_seq_id = ? and reason in (?,?)".
            if (!CollectionUtils.isEmpty(parkingReasons)) {
                formedSql.append(REASONS_CLAUSE).append(StringUtils.repeat("?", ",", parkingReasons.size())).append(')');
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Delete parked messages SQL = '" + formedSql.toString() + "'");
            }
            return formedSql.toString();
        }

        @Override
        public void prepareStatement(final PreparedStatement statement)
            throws SQLException {
            statement.setLong(1, orderSeqId);
            for (int i = 0; i < parkingReasons.size(); i++) {
                // Uses the same +2 offset as the query, binding each reason as its database int
                // value.
                statement.setInt((i + 2), parkingReasons.get(i).getDbValue());
            }
        }
    }

    /**
     * Proxy class to delete the messages of an order stored with the given message ids.
     */
    private static class DeleteMessagesProxy extends PreparedProxy {
        private static final String SQL = "delete from om_automation_message where order_seq_id = ? and message_id in (";

        private final long orderSeqId;
        private final List<String> messageIds;

        public DeleteMessagesProxy(final long orderSeqId, final List<String> messageIds) {
            this.orderSeqId = orderSeqId;
            this.messageIds = messageIds;
        }

        @Override
        protected String formSQL()
            throws Exception {
            // One placeholder per id, so ids ["a","b"] give "message_id in (?,?)". The order id
            // also restricts the delete, so matching ids stored under other orders stay untouched.
            return SQL + StringUtils.repeat("?", ",", messageIds.size()) + ')';
        }

        @Override
        public void prepareStatement(final PreparedStatement statement)
            throws SQLException {
            statement.setLong(1, orderSeqId);
            // messageIds is held without copying, and its size is read in both formSQL and here,
            // so the list must not change between building the SQL and binding it.
            for (int i = 0; i < messageIds.size(); i++) {
                statement.setString((i + 2), messageIds.get(i));
            }
        }
    }

    @Override
    public List<Message> getMessagesForOrder(final long orderSeqId, final MessagePersistenceManager.ParkingReason... reasons)
        throws Exception {
        final List<Message> parkedMessages = new ArrayList<>();

        // query the database for the parked message(s) for the order, process each by obtaining the byte array and converting it
        // back into the message
        if (LOG.isDebugEnabled()) {
            LOG.debug("Retrieving parked messages from  database [orderSeqId:" + orderSeqId + ";reasons:" + Arrays.asList(reasons).toString() +
                      "]");
        }
        // Reasons are converted to their stored int values before the proxy is built, and the
        // array order sets the bind order.
        final int[] reasonValues = new int[reasons.length];
        for (int i = 0; i < reasons.length; i++) {
            reasonValues[i] = reasons[i].getDbValue();
        }
        final GetParkedMessagesProxy proxy = new GetParkedMessagesProxy(orderSeqId, reasonValues);
        try {
            final ResultSet rs = proxy.execute();
            while (rs.next()) {
                // Each row's BLOB is turned back into a Message with Java deserialization. A
                // ClassNotFoundException, a failed cast or an I/O error propagates out of this
                // method, and messages read before it are discarded with the list.
                final Blob msgData = rs.getBlob(1);
                try (ObjectInputStream ois = new ObjectInputStream(msgData.getBinaryStream())) {
                    final Message reconstituted = (Message) ois.readObject();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Retrieved message [destination:" + JMSHelper.getOriginalSourceDestinationJndiName(reconstituted) +
                                  ";correlationId:" + reconstituted.getJMSCorrelationID() + "]");
                    }
                    parkedMessages.add(reconstituted);
                }
            }
        } finally {
            // Closing happens only after the loop has consumed the result set, and it runs even
            // when deserialization throws.
            proxy.closeQuietly();
        }
        // The caller gets a read-only list, which is empty when no stored messages match the order
        // and reasons.
        return Collections.unmodifiableList(parkedMessages);
    }

    @Override
    public void storeMessage(final long orderSeqId, final long histSeqId, final String correlationId, final long automationId,
                             final long cartridgeId, final MessagePersistenceManager.ParkingReason reason, final Message message)
        throws ProxyException, JMSException {
        // store the message with its order, task and parking reason
        if (LOG.isDebugEnabled()) {
            LOG.debug("Storing message in database [orderSeqId:" + orderSeqId + ";histSeqId:" + histSeqId + ";correlationId:" +
                      correlationId + ";automationId:" + automationId + ";cartridgeId:" + cartridgeId + ";reason:" + reason + "]");
        }
        // The reason is stored as its database int value. Building the proxy reads the message id,
        // which may throw JMSException before the database is touched.
        final StoreMessageProxy proxy = new StoreMessageProxy(orderSeqId, histSeqId, correlationId, automationId, cartridgeId,
                reason.getDbValue(), message);
        try {
            proxy.execute();
        } finally {
            proxy.closeQuietly();
        }

    }

    @Override
    public void deleteMessagesForOrder(final long orderSeqId, final MessagePersistenceManager.ParkingReason... reasons)
        throws ProxyException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Deleting messages from the database [orderSeqId:" + orderSeqId + ";reasons:" + Arrays.asList(reasons).toString() +
                      "]");
        }
        // The varargs are passed on as a list. Calling with no reasons deletes all stored messages
        // of the order, whatever their reason.
        final DeleteMessagesForOrderProxy proxy = new DeleteMessagesForOrderProxy(orderSeqId, reasons);
        try {
            proxy.execute();
        } finally {
            proxy.closeQuietly();
        }
    }

    @Override
    public void deleteMessages(final long orderSeqId, final List<String> messageIds) throws ProxyException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Deleting messages from the database [orderSeqId:" + orderSeqId + ";messageIds:" + messageIds + "]");
        }
        // Only rows whose order id and message id both match are deleted, and ids with no stored
        // row are simply not matched.
        final DeleteMessagesProxy proxy = new DeleteMessagesProxy(orderSeqId, messageIds);
        try {
            proxy.execute();
        } finally {
            proxy.closeQuietly();
        }
    }
}
