/*
 * Extends the order notification context with the data change behind the notification. The change
 * is kept as the XML string given at construction and parsed into a DOM only when first asked for.
 * The constructor applies the order history id to the parent right after super(), and a successful
 * parse is cached and reused by later calls.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OrderDataChangeNotificationContextBean extends OrderNotificationContextBean implements
		OrderDataChangeNotificationContext {

	private static final long serialVersionUID = 3689347828098220355L;

	private static Log log = LogFactory.getLog(OrderDataChangeNotificationContextBean.class);

	private final String dataChange;

	// dataChange parsed lazily as DOM
	private Document dataChangeDoc;

	public OrderDataChangeNotificationContextBean(long orderId, long orderHistId, long notificationId, long orderViewId,
			OrderState.Type orderState, String notificationName, int notificationType, long notificationHistoryId,
			long automationId, String user, long cartridgeId, String namespace, String version, String dataChange) {
		super(orderId, orderState, notificationId, orderViewId, notificationName, notificationType,
				notificationHistoryId, automationId, user, cartridgeId, namespace, version);
		// The parent constructor has no history id parameter, so it is set here, straight after
		// super().
		setOrderHistoryId(orderHistId);

		// The guard skips building the long message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Create OrderDataChangeNotificationBean with orderId={" + orderId + "}, orderHistId={" + orderHistId
					+ "}, notificationId={" + notificationId + "}, viewId={" + orderViewId + "}, notificationName={"
					+ notificationName + "}, notificationType={" + notificationType + "} and notificationHistoryId={"
					+ notificationHistoryId + "}");
		}
		this.dataChange = dataChange;
	}

	@Override
	public String getOrderDataChange() {
		return dataChange;
	}

	@Override
	public Document getOrderDataChangeDom() throws AutomationException {
		// Parses only while the cache is empty. A SAXException is wrapped and leaves the cache
		// null, so the next call tries the parse again.
		if (dataChangeDoc == null) {
			try {
				dataChangeDoc = XMLHelper.parseText(getOrderDataChange());
			} catch (SAXException e) {
				throw new AutomationException(e);
			}
		}
		return dataChangeDoc;
	}
}
