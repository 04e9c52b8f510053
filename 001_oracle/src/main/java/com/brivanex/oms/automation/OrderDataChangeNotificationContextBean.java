package com.brivanex.oms.automation;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * 
 * This is the implementation of the OrderDataChangeNotificationContext interface, 
 * which carries the order data change of a notification as text and as a DOM.
 * 
 */
public class OrderDataChangeNotificationContextBean extends OrderNotificationContextBean implements OrderDataChangeNotificationContext {
	
	/**
     * Serialization version.
     */
    private static final long serialVersionUID = 3689347828098220355L;
    
    /**
     * Data change contexts are built with the order history ID and the raw data change text.
     */
    private static Log log = LogFactory.getLog(OrderDataChangeNotificationContextBean.class);
    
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
    public OrderDataChangeNotificationContextBean(long orderId, long orderHistId, long notificationId, long viewId,
    		OrderState.Type orderState, String notificationName, int notificationType, long notificationHistoryId,
            long automationId, String user, long cartridgeId, String namespace, String version, String dataChange) 
    {
    	super(orderId, orderState, notificationId, viewId, notificationName, notificationType,
    	        notificationHistoryId, automationId, user, cartridgeId, namespace, version);
        // The parent constructor passes -1 as history ID, so the real one is set here.
        setOrderHistoryId(orderHistId);
        // Guard avoids building the message string when debug is off.
        if (log.isDebugEnabled()) {
            log.debug("Create OrderDataChangeNotificationBean with orderId={" + orderId 
                    + "}, orderHistId={" + orderHistId
                    + "}, notificationId={" + notificationId
                    + "}, viewId={" + viewId
                    + "}, notificationName={" + notificationName
                    + "}, notificationType={" + notificationType
                    + "} and notificationHistoryId={" + notificationHistoryId + "}" );
        }
        this.dataChange=dataChange;
    }
    // OrderDataChangeNotificationContext contract methods
    /**
     * Use to get the Order data change
     * 
     */
    
    public String getOrderDataChange() {
        
    	return dataChange;
    }

    /**
     * Parses once and reuses the same Document on later calls; a SAXException is wrapped in
     * AutomationException and leaves the cache empty, so the next call parses again.
     */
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
