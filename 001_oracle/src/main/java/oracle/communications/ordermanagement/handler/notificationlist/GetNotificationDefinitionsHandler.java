/*
 * Loads the notification definitions that belong to a set of cartridge IDs and returns them as a
 * read-only set in query row order. process checks the request type and copies the cartridge IDs
 * into a field. getNotifications then runs the proxy query and turns each row into a
 * NotificationDefinition through createNotification. Because the IDs pass between these steps
 * through the cartridgeIds field, getRequestParameters must run before getNotifications. A caller
 * can inject a proxy with setProxy; otherwise getProxy builds a fresh one.
 */
package oracle.communications.ordermanagement.handler.notificationlist;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.Response;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.request.GetNotificationDefinitionsRequest;
import oracle.communications.ordermanagement.response.GetNotificationDefinitionsResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GetNotificationDefinitionsHandler extends AbstractHandlerEJB {
	private static final Log log = LogFactory.getLog(GetNotificationDefinitionsHandler.class);
	/**
	 * Null unless setProxy has been called, in which case getProxy returns this instance instead
	 * of a new one.
	 */
	private GetNotificationDefinitionsProxy proxy = null;
	/**
	 * Written by getRequestParameters and read by getNotifications during the same process call.
	 */
	private Set<Long> cartridgeIds;

	@Override
	public Response process(final Request request) throws SQLException, ProxyException {
		if (request instanceof GetNotificationDefinitionsRequest) {
			GetNotificationDefinitionsRequest getNotificationsRequest = (GetNotificationDefinitionsRequest) request;
			getRequestParameters(getNotificationsRequest);
			Set<NotificationDefinition> notifications = getNotifications();
			return new GetNotificationDefinitionsResponse(notifications);
		}
		// Any other request type reaches here, and so does null, because instanceof is false for
		// null.
		throw new IllegalArgumentException("Request " + request + " is not instance of " + GetNotificationDefinitionsRequest.class);
	}

	private void getRequestParameters(final GetNotificationDefinitionsRequest request) {
		cartridgeIds = request.getCartridgeIds();
	}

	private Set<NotificationDefinition> getNotifications() throws ProxyException, SQLException {
		Set<NotificationDefinition> notifications = new LinkedHashSet<NotificationDefinition>();
		// A null or empty ID set skips the query entirely, and the result is an empty set.
		if (CollectionUtils.isNotEmpty(cartridgeIds)) {
			GetNotificationDefinitionsProxy proxy = getProxy();
			proxy.setCartridgeIds(cartridgeIds);
			ResultSet rs = null;
			try {
				rs = proxy.execute();
				while (rs.next()) {
					// The LinkedHashSet keeps the order in which the query returns rows, and it
					// drops a definition that equals one already added.
					notifications.add(createNotification(rs));
				}
			} finally {
				// The proxy is closed even if execute or row mapping throws, so the query
				// resources are released on both paths.
				proxy.close();
			}
		}
		return Collections.unmodifiableSet(notifications);
	}

	/**
	 * Reads each column by the index its ColumnName entry gives. The cartridge ID is resolved to a
	 * CartridgeDef through the metadata accessor, not stored as a raw number.
	 */
	private NotificationDefinition createNotification(final ResultSet rs) throws SQLException {
		final long id = rs.getLong(GetNotificationDefinitionsProxy.ColumnName.NOTIFICATION_ID.getIndex());
		final String mnemonic = rs.getString(GetNotificationDefinitionsProxy.ColumnName.NOTIFICATION_MNEMONIC.getIndex());
		final String description = rs.getString(GetNotificationDefinitionsProxy.ColumnName.NOTIFICATION_DESCRIPTION.getIndex());

		final long cartridgeId = rs.getLong(GetNotificationDefinitionsProxy.ColumnName.CARTRIDGE_ID.getIndex());
		final NotificationDefinition notification = new NotificationDefinition(id, mnemonic, description, MetaDataManager.getMetaData()
				.getMetaDataAccessorForID(cartridgeId, CartridgeDef.class));

		notification.setAuthor(rs.getString(GetNotificationDefinitionsProxy.ColumnName.AUTHOR.getIndex()));

		final String emailString = rs.getString(GetNotificationDefinitionsProxy.ColumnName.E_MAIL.getIndex());
		// Only an exact "Y" counts as true; "y", "N" and a null column all give false.
		final boolean email = "Y".equals(emailString);
		notification.setEmail(email);

		notification.setInterval(rs.getString(GetNotificationDefinitionsProxy.ColumnName.INTERVAL.getIndex()));

		String loopSource = rs.getString(GetNotificationDefinitionsProxy.ColumnName.LOOP_SOURCE.getIndex());
		// A null column leaves the setter uncalled, so the definition keeps whatever value it had
		// from construction.
		if (loopSource != null) {
			notification.setLoopSource(loopSource);
		}

		String loopText = rs.getString(GetNotificationDefinitionsProxy.ColumnName.LOOP_TEXT.getIndex());
		if (loopText != null) {
			notification.setLoopText(loopText);
		}

		notification.setPriority(rs.getInt(GetNotificationDefinitionsProxy.ColumnName.PRIORITY.getIndex()));
		notification.setRuleId(rs.getLong(GetNotificationDefinitionsProxy.ColumnName.RULE_ID.getIndex()));
		// Enum.valueOf throws IllegalArgumentException for a name it does not know and
		// NullPointerException for a null column.
		notification.setStatus(NotificationDefinition.Status.valueOf(rs.getString(GetNotificationDefinitionsProxy.ColumnName.STATUS.getIndex())));
		notification.setType(NotificationDefinition.Type.valueOf(rs.getString(GetNotificationDefinitionsProxy.ColumnName.TYPE.getIndex())));

		final long workgroupViewId = rs.getLong(GetNotificationDefinitionsProxy.ColumnName.ORDER_VIEW_SEQ_ID.getIndex());
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after that read to tell
		// a missing view ID from an ID of 0.
		if (!rs.wasNull()) {
			notification.setWorkgroupViewID(workgroupViewId);
		}

		notification.setCount(rs.getLong(GetNotificationDefinitionsProxy.ColumnName.COUNT.getIndex()));
		// Process-type notifications do not read the last start, last finish or next start
		// timestamps.
		if (!notification.isType(NotificationDefinition.Type.PROCESS)) {
			notification.setLastStart(noDateToNull(rs.getTimestamp(GetNotificationDefinitionsProxy.ColumnName.LAST_START.getIndex())));
			notification.setLastFinish(noDateToNull(rs.getTimestamp(GetNotificationDefinitionsProxy.ColumnName.LAST_FINISH.getIndex())));
			notification.setNextStart(noDateToNull(rs.getTimestamp(GetNotificationDefinitionsProxy.ColumnName.NEXT_START.getIndex())));
		}

		if (log.isDebugEnabled()) {
			log.debug("Loaded notification : " + notification);
		}
		return notification;
	}

	/**
	 * Maps the proxy's NO_DATE marker to null and passes every other value through unchanged. A
	 * null input also comes back null, because NO_DATE.equals(null) is false.
	 */
	private Date noDateToNull(final Date date) {
		if (GetNotificationDefinitionsProxy.NO_DATE.equals(date)) {
			return null;
		}
		return date;
	}

	private GetNotificationDefinitionsProxy getProxy() {
		if (proxy == null) {
			return new GetNotificationDefinitionsProxy();
		}
		return proxy;
	}

	public void setProxy(final GetNotificationDefinitionsProxy proxy) {
		this.proxy = proxy;
	}
}
