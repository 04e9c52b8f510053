/*
 * Parks JMS messages for an order in the database and later resends or discards them. A caller
 * first marks an incoming message id as a parking candidate with a reason. storeMessage then looks
 * up that reason, writes the message through the JMSMessageDAO and clears the mark.
 * requeueParkedMessages reads an order's parked messages back, sends each to this cluster member's
 * local copy of its original destination, and then deletes exactly those rows. The candidate marks
 * live in one static map shared by every instance, so a mark set through one manager is seen and
 * cleared by all.
 */
package oracle.communications.ordermanagement.automation.message;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Message;

import oracle.communications.ordermanagement.automation.message.condition.Condition;
import oracle.communications.ordermanagement.automation.message.impl.JMSMessageDAOImpl;
import oracle.communications.ordermanagement.cluster.BusinessRequestBalancer;
import oracle.communications.ordermanagement.cluster.message.AutomationInBoundOrderInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagePersistenceManager {
    
    private static final Log LOG = LogFactory.getLog( MessagePersistenceManager.class );
    
    /**
     * Set once per instance; every database read, write and delete made by this class goes through
     * it.
     */
    private final JMSMessageDAO jmsMessageDAO;
    
    /**
     * Why a message was parked; each constant carries the integer stored with the message and a
     * readable label.
     */
    public enum ParkingReason {        
        ORDER_LIFECYCLE(1, "Order lifecycle policy violation"),
        CARTRIDGE_LIFECYCLE(2, "Cartridge lifecycle violation"),
        AUTOMATION_PLUGIN(3, "Automation plugin fault"),
        SYSTEM_FAULT(4, "System fault");
        
        private final int dbValue;
        
        private final String displayString;
        
        private ParkingReason(int dbValue, String displayString) {
            this.dbValue = dbValue;
            this.displayString = displayString;
        }
        
        public int getDbValue() {
            return dbValue;
        }
        
        public String getDisplayString() {
            return displayString;
        }
        
        /**
         * Scans all four constants linearly: for example, 3 yields AUTOMATION_PLUGIN, while 0 or 5
         * throw IllegalArgumentException. Being an instance method, it is called on any existing
         * constant.
         */
        public ParkingReason fromDbValue(int dbValue) throws IllegalArgumentException {
            for (ParkingReason candidate : ParkingReason.values()) {
                if (candidate.getDbValue() == dbValue) {
                    return candidate;
                }
            }
            throw new IllegalArgumentException("Illegal value for message parking reason [" + dbValue + "]");
        }
    }
    
    /**
     * Maps message id to parking reason, shared across all managers and threads; ConcurrentHashMap
     * rejects null keys and values, so neither a message id nor a reason may be null here.
     */
    private static final Map<String, ParkingReason> candidateMessageCache = new ConcurrentHashMap<>();
    
    /**
     * Uses the default DAO implementation; the other constructor lets a caller supply its own DAO.
     */
    public MessagePersistenceManager() {
        this.jmsMessageDAO = new JMSMessageDAOImpl();
    }
    
    public MessagePersistenceManager(JMSMessageDAO jmsMessageDAO) {
        this.jmsMessageDAO = jmsMessageDAO;
    }

    public boolean isEnabled () {
        // Read from the metadata on each call; nothing is cached in this class.
        boolean retval = getMetaData().getParameterAsBoolean("oracle.communications.ordermanagement.AutomationResponseMessageParkingEnabled");
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking message parking enabled [enabled:" + retval + "]");
        }
        return retval;        
    }
    
    public void setIsParkingCandidate (String messageId, ParkingReason reason) {
        // Marking the same id twice keeps only the latest reason.
        candidateMessageCache.put(messageId, reason);
    }
    
    public boolean isParkingCandidate (String messageId) {
        boolean retval = candidateMessageCache.containsKey(messageId);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking whether message is marked for parking [marked:" + retval);
        }
        return retval;
    }
    
    /**
     * Evaluates the conditions in order and returns true at the first one that holds, skipping the
     * rest. No arguments, or all conditions false, gives false. An exception from evaluate
     * propagates before later conditions run.
     */
    public boolean checkConditions (Condition ... conditions) throws Exception {
        for (Condition condition : conditions) {
            boolean result = condition.evaluate();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Checked condition [" + condition.asLogString() + "]");
            }
            if(result) {
                return result;
            }
        }
        return false;
    }
    
    public void storeMessage(long orderSeqId,
                            long histSeqId,
                            String correlationId,
                            long automationId,
                            long cartridgeId,
                            String originalMessageId,
                            ParkingReason reason,
                            Message message) throws JMSException, ProxyException {

        JMSHelper.instance(JMSHelper.getOriginalSourceDestinationJndiName(message));

        if (LOG.isDebugEnabled()) {
            LOG.debug("Storing message in database [orderSeqId:" + orderSeqId + ";histSeqId:" + histSeqId + ";correlationId:" + correlationId + ";automationId:" + automationId + ";cartridgeId:" + cartridgeId + ";originalMessageId:" + originalMessageId + "]");
        }
        
        // The candidate mark is removed only after the DAO write returns, so a failed write throws
        // first and leaves the mark in place.
        jmsMessageDAO.storeMessage(orderSeqId, histSeqId, correlationId, automationId, cartridgeId, reason, message);
        candidateMessageCache.remove(originalMessageId);
    }

    public void storeMessage(long orderSeqId, long histSeqId, String correlationId, long automationId, long cartridgeId, String originalMessageId, Message message) throws JMSException, ProxyException {
        // If originalMessageId was never marked, get returns null and the message is stored with a
        // null reason; a null originalMessageId makes the map throw.
        final ParkingReason reason = candidateMessageCache.get(originalMessageId);
        storeMessage(orderSeqId, histSeqId, correlationId, automationId, cartridgeId, originalMessageId, reason, message);
    }

    public void storeMessage(AutomationInBoundOrderInfo inboundOrderInfo, String originalMessageId, Message message) throws JMSException, ProxyException {
        // Takes the order, history, correlation, automation and cartridge ids from the inbound
        // info; the reason comes from the candidate mark.
        storeMessage(inboundOrderInfo.getOrderId(), 
                inboundOrderInfo.getOrderHistId(), 
                inboundOrderInfo.getCorrelationId(), 
                inboundOrderInfo.getAutomationId(), 
                inboundOrderInfo.getCartridgeId(), 
                originalMessageId, 
                message);
    }

    public List<Message> findParkedMessages(long orderSeqId, ParkingReason... reasons) throws Exception {
        return jmsMessageDAO.getMessagesForOrder(orderSeqId, reasons);
    }

    public void requeueParkedMessages(long orderSeqId, ParkingReason... reasons) throws Exception {

        // The reasons narrow this search; the later delete takes only the messages found here.
        List<Message> parkedMessages = findParkedMessages(orderSeqId, reasons);
        // CollectionUtils.isEmpty treats null and empty alike, so when nothing is found no message
        // is sent, nothing is logged and no row is deleted.
        if (!CollectionUtils.isEmpty(parkedMessages)) {
            
            StringBuilder requeueLogMsg = new StringBuilder("Re-queuing parked messages").append(SystemUtils.LINE_SEPARATOR);
            requeueLogMsg.append("Order ID: ").append(orderSeqId).append(SystemUtils.LINE_SEPARATOR);
            requeueLogMsg.append("Parking reason: ").append(Arrays.asList(reasons).toString()).append(SystemUtils.LINE_SEPARATOR);
            requeueLogMsg.append("Number of parked messages: " + parkedMessages.size()).append(SystemUtils.LINE_SEPARATOR);
            LOG.info(requeueLogMsg);

            final List<String> messageIds = new ArrayList<>(parkedMessages.size());
            for (Message parkedMessage : parkedMessages) {
                // Taken before the send, which gives the message a new id.
                messageIds.add(parkedMessage.getJMSMessageID());
                requeueParkedMessage(parkedMessage);
            }
            // Rows are deleted only after every message has been resent, and only those of the
            // resent messages; one parked meanwhile stays. An exception from any send leaves all
            // rows for the order in place.
            jmsMessageDAO.deleteMessages(orderSeqId, messageIds);
        }
    }
    
    public void requeueParkedMessage(Message message) throws JMSException {
        
        // Maps the destination the message originally came from to this cluster member's local
        // destination, so the resend goes to the local member.
        String localMemberTargetQueue = BusinessRequestBalancer.instance().getLocalJMSDestinationJNDI(JMSHelper.getOriginalSourceDestinationJndiName(message));
        JMSHelper jmsHelper = JMSHelper.instance(localMemberTargetQueue);

        // The unit of order is read only for the log lines; a message without one is logged as not
        // set.
        String unitOfOrderName = JMSHelper.hasUnitOfOrder(message) ? JMSHelper.getUnitOfOrder(message) : "not set";
        if (LOG.isDebugEnabled()) {
            LOG.debug("Redelivering message to queue [queue:" + localMemberTargetQueue + ";unitOfOrderName:" + unitOfOrderName + "]"); 
        }
        // Sends without waiting for a reply; a JMSException here propagates to
        // requeueParkedMessages and stops its loop before the delete.
        jmsHelper.sendMessageNoResponse(message);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Message delivered to queue [" + localMemberTargetQueue + ";unitOfOrderName:" + unitOfOrderName + "]"); 
        }
    }
    
    public void removeParkedMessages(long orderSeqId, ParkingReason... reasons) throws ProxyException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Removing parked messages from database for order [orderSeqId:" + orderSeqId + ";reasons:" + Arrays.asList(reasons).toString() + "]");
        }
        // Deletes every stored message of the order that matches the reasons, unlike
        // requeueParkedMessages, which deletes only the ids it resent.
        jmsMessageDAO.deleteMessagesForOrder(orderSeqId, reasons);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Parked messages removed from database for order [orderSeqId:" + orderSeqId + ";reasons:" + Arrays.asList(reasons).toString() + "]");
        }
    }

    /**
     * Protected so a subclass can supply different metadata to isEnabled.
     */
    protected MetaData getMetaData() {
        return MetaDataManager.getMetaData();
    }
    
    public static final String OSM_PLUGIN_JNDI_NAME_PROPERTY = "OSM_PLUGIN_JNDI_NAME_PROPERTY";
}
