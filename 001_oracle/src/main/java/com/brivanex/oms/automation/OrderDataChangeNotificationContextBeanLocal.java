package com.brivanex.oms.automation;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This is the local implementation of the OrderDataChangeNotificationContext interface, 
 * which carries the order data change of a notification as text and as a DOM.
 * 
 *
 */
public class OrderDataChangeNotificationContextBeanLocal extends OrderNotificationContextBeanLocal implements OrderDataChangeNotificationContext {
	
	/**
     * Serialization version.
     */
    private static final long serialVersionUID = 5035108315212518320L;
    
    private static Log LOG = LogFactory.getLog(OrderDataChangeNotificationContextBeanLocal.class);
    
    private final String dataChange;

    /**
     * Parsed lazily from dataChange on first DOM request and cached afterwards.
     */
    private Document dataChangeDoc;    

    /**
     * Creates an instance of the Order Notification Context for a given orderId.
     *
     * @param orderId Order ID.
     * @param user OMS user.
     * @param viewId View ID.
     */
    public OrderDataChangeNotificationContextBeanLocal(long orderId, long orderHistId, long notificationId, long viewId,
    		OrderState.Type orderState, String notificationName, int notificationType, long notificationHistoryId,
            long automationId, String user, long cartridgeId, String namespace, String version, String dataChange) 
    {
    	super(orderId, orderState, notificationId, viewId, notificationName, notificationType,
    	        notificationHistoryId, automationId, user, cartridgeId, namespace, version);
        // The parent constructor passes -1 as history ID, so the real one is set here.
        setOrderHistoryId(orderHistId);
        // Guard avoids building the message when debug is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Create OrderDataChangeNotificationBean with orderId={").append(orderId)
                    .append("}, orderHistId={").append(orderHistId)
                    .append("}, notificationId={").append(notificationId)
                    .append("}, viewId={").append(viewId)
                    .append("}, notificationName={").append(notificationName)
                    .append("}, notificationType={").append(notificationType)
                    .append("} and notificationHistoryId={").append(notificationHistoryId)
                    .append('}').toString());
        }
        this.dataChange=dataChange;
    }
    // OrderDataChangeNotificationContext contract methods
    /**
     * Use to get the Order data change
     * 
     */
    
    @Override
    public String getOrderDataChange() {
        
    	return dataChange;
    }

    @Override
    public Document getOrderDataChangeDom() throws AutomationException {
        if (dataChangeDoc == null) {
            try {
                dataChangeDoc = XMLHelper.parseText(getOrderDataChange());
            } catch (SAXException ex) {
                throw new AutomationException(ex);
            }
        }
        return dataChangeDoc;
    }

}
