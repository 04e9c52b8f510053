/*
 * Keeps a set of notification IDs and a status name, then binds them to the two placeholders of a
 * stored-procedure call that sets the statuses in bulk. The setters clean up their input first:
 * null IDs are dropped and logged, a null status is rejected, and the status enum is stored as its
 * constant name. prepareStatement binds the IDs as a database array and checks that a status was
 * set, so setStatus must be called before the statement is prepared. retrieveOutputValues reads
 * nothing back.
 */
package oracle.communications.ordermanagement.handler.notificationlist;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.dataaccesslayer.ORADataFactory;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.sql.ORAData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proxy class facilitating the update of notification definition statuses.
 */
public class UpdateNotificationDefinitionsProxy extends CallableProxy {
	private static final String NOTIFICATION_IDS_TYPE = "OM_T_NOTIFICATION_IDS";
	private static final String SQL = "begin om_notif_pkg.set_statuses(?, ?); end;";
	
	private static Log log;
	
	private Set<Long> notificationIds;
	private String status;
	
	@Override
	protected String formSQL() {
		return SQL;
	}

	@Override
	protected void prepareStatement(CallableStatement statement) throws SQLException {
		// If the IDs were never set, getNotificationIds supplies an empty set, so an empty array
		// is still bound here.
		ORAData notificationIdsSqlData = ORADataFactory.createArray(this.getNotificationIds(), NOTIFICATION_IDS_TYPE);
		statement.setObject(Parameter.NOTIFICATION_IDS.getIndex(), notificationIdsSqlData);
		
		// The array is bound before this check, so a missing status throws Validate's
		// NullPointerException after the first parameter is already set.
		Validate.notNull(this.status, "Update status is null.");
		statement.setString(Parameter.STATUS.getIndex(), this.status);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement statement) {
		// Both placeholders are inputs, so nothing is read back and null is returned.
		return null;
	}
	
	/**
	 * Sets the ID of the notification to be modified.
	 * @param notificationId The notification ID.
	 */
	public void setNotificationId(long notificationId) {
		// Replaces any earlier IDs with a one-element set.
		this.notificationIds = new HashSet<Long>(1);
		this.notificationIds.add(notificationId);
	}

	/**
	 * Sets the IDs of the notifications to be modified.
	 * @param notificationIds The IDs. Null IDs are skipped.
	 */
	public void setNotificationIds(Set<Long> notificationIds) {
		// Example: {5, null, 7} keeps {5, 7} and logs one error. A null or empty input becomes an
		// empty set and logs a warning, and so does a set that holds only nulls.
		if(CollectionUtils.isNotEmpty(notificationIds)) {
			this.notificationIds = new HashSet<Long>(notificationIds.size());
			for(Long id : notificationIds) {
				if(id != null) {
					this.notificationIds.add(id);
				} else {
					this.getLog().error("Encountered null notification ID; skipping.");
				}
			}
		} else {
			this.notificationIds = Collections.emptySet();
		}
		
		if(this.notificationIds.isEmpty()) {
			this.getLog().warn("No notification IDs provided; no notifications will be retrieved");
		}
	}

	private Set<Long> getNotificationIds() {
		Set<Long> notNull;
		if(this.notificationIds != null) {
			notNull = this.notificationIds;
		} else {
			notNull = Collections.emptySet();
		}
		return notNull;
	}
	
	/**
	 * Sets the status to which the target notification(s) should be set.
	 * @throws ProxyException If {@code status} is {@code null}.
	 */
	public void setStatus(NotificationDefinition.Status status) throws ProxyException {
		if(status != null) {
			// The constant's name is the string bound to the STATUS placeholder.
			this.status = status.name();
		} else {
			throw new ProxyException("Status is null.", new IllegalArgumentException());
		}
	}
	
	private enum Parameter {
		NOTIFICATION_IDS,
		STATUS;
		
		public int getIndex() {
			// Ordinals start at zero, so NOTIFICATION_IDS maps to placeholder 1 and STATUS to
			// placeholder 2, matching their order in SQL.
			return this.ordinal() + 1;
		}
	}
	
	private static Log getLog() {
		if(log == null) {
			log = LogFactory.getLog(GetNotificationDefinitionsProxy.class);
		}
		return log;
	}
}
