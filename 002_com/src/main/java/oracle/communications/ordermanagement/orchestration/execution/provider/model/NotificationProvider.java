/*
 * Supplies notification definitions from model metadata under the type "notification", unwrapping
 * each NotificationDocument into its NotificationType. The base class indexes the results by
 * cartridge name, version and entity name, and also by id. The two getNotification overloads read
 * those indexes.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.model;

import com.metasolv.oms.orderModel.x2002.x06.x25.NotificationDocument;
import com.metasolv.oms.orderModel.x2002.x06.x25.NotificationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.OrderDataChangeNotificationType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class NotificationProvider extends
		LegacyEntityProvider<NotificationType> {

	private static final Log LOG = LogFactory.getLog(NotificationProvider.class);
	private static final String XML_TYPE = "notification";

	public NotificationProvider() {
		super(XML_TYPE);
	}

	@Override
	protected final NotificationType toEntityType(XmlObject xmlObject) {
		// Every notification subtype is returned, but only order data change notifications are
		// written to the debug log.
		NotificationType notificationType = ((NotificationDocument) xmlObject).getNotification();
		if (LOG.isDebugEnabled()) {
			if(notificationType instanceof OrderDataChangeNotificationType){
				OrderDataChangeNotificationType notification = (OrderDataChangeNotificationType) notificationType;
				// Boxed separator: StringBuilder.append(Object) writes its text, so the output is
				// the same as with a char.
				Character stringSeparator = ',';
				StringBuilder buffer = new StringBuilder(
						"toNotificationType():").append(notification.getName())
						.append(stringSeparator).append(notification.xmlText());
				LOG.debug(buffer.toString());
			}
		}
		return notificationType;
	}

	/**
	 * @return the specific notification for the given key
	 */
	public NotificationType getNotification(
			final String cartridgeName, final String cartridgeVersion,
			final String entityName) {
		return getEntity(cartridgeName, cartridgeVersion, entityName);
	}
	
	/**
	 * @return the specific notification for the given id
	 */
	public NotificationType getNotification(
			final Long id) {
		// Reads the id index; an unknown id, or a provider not yet loaded, gives null.
		return getEntitiesById().get(id);
	}

	

}
