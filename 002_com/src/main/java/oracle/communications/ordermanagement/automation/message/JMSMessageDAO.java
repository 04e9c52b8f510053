/*
 * Declares the storage operations for parked JMS messages, keyed by order sequence id. Messages
 * can be read back filtered by parking reason, stored with their order, history, correlation,
 * automation and cartridge ids, and deleted by reason or by JMS message id.
 */
package oracle.communications.ordermanagement.automation.message;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

public interface JMSMessageDAO {
    
    public List<Message> getMessagesForOrder(long orderSeqId, MessagePersistenceManager.ParkingReason... reasons) throws Exception;
    
    public void storeMessage(long orderSeqId, long parentHistSeqId, String correlationId, long automationId, long cartridgeId, MessagePersistenceManager.ParkingReason reason, Message message) throws ProxyException, JMSException;

    public void deleteMessagesForOrder(long orderSeqId, MessagePersistenceManager.ParkingReason... reasons) throws ProxyException;

    /**
     * Deletes the order's messages that were stored with the given JMS message ids.
     */
    public void deleteMessages(long orderSeqId, List<String> messageIds) throws ProxyException;
}
