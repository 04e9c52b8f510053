/*
 * Provides the same data-change holder as the non-local bean, but built on
 * OrderNotificationContextBeanLocal. Order reads and updates therefore take that class's
 * request-controller path. The change string and its lazily parsed DOM behave the same way in both
 * beans.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OrderDataChangeNotificationContextBeanLocal extends OrderNotificationContextBeanLocal implements OrderDataChangeNotificationContext {
    

    private static final long serialVersionUID = 5035108315212518320L;

    private static Log LOG = LogFactory.getLog(OrderDataChangeNotificationContextBeanLocal.class);

    private final String dataChange;
    
    // dataChange parsed lazily as DOM
    private Document dataChangeDoc;

	public OrderDataChangeNotificationContextBeanLocal(long orderId, long orderHistId, long notificationId, long orderViewId, 
	        OrderState.Type orderState, String notificationName, int notificationType, long notificationHistoryId, long automationId, String user, long cartridgeId, String namespace, String version, String dataChange) {
		super(orderId, orderState, notificationId, orderViewId, notificationName, notificationType, notificationHistoryId, automationId, user, cartridgeId, namespace, version);
        // Sets the history id after super() because the parent constructor has no parameter for
        // it.
        setOrderHistoryId(orderHistId);
        
		// Builds the message only when debug is on. The log records ids and the name but not the
		// change text.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Create OrderDataChangeNotificationBean with orderId={" + orderId + "}, orderHistId={" + orderHistId + "}, notificationId={" + notificationId + "}, viewId={" + orderViewId + "}, notificationName={" + notificationName + "}, notificationType={" + notificationType + "} and notificationHistoryId={" + notificationHistoryId + "}");
		}
		this.dataChange = dataChange;
	}

	public String getOrderDataChange() {
		return dataChange;
	}
	
	public Document getOrderDataChangeDom() throws AutomationException {
		// On the first successful call the Document is stored, and later calls return that same
		// object, so changes a caller makes to it are seen by later callers. A SAXException is
		// wrapped and leaves the cache empty.
		if (dataChangeDoc == null) {
	        try {
	        	dataChangeDoc = XMLHelper.parseText(getOrderDataChange());
	        } catch(SAXException e) {
	            throw new AutomationException(e);
	        }
		}
		return dataChangeDoc;
	}
}
