/*
 * Wraps a list of node records so the whole list can be passed to the database as one
 * OM_T_NOTIFICATION_ORDER_NODES collection.
 */
package oracle.communications.ordermanagement.handler.order;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

public class NotificationOrderNodesSQLData implements ORAData {
	public static final String SQLTYPE = "OM_T_NOTIFICATION_ORDER_NODES";
	private final List<NotificationOrderNodeSQLData> notificationNodesList;
	
	public NotificationOrderNodesSQLData(List<NotificationOrderNodeSQLData> notificationNodesList) {
		this.notificationNodesList = notificationNodesList;
	}

	@Override
	public Datum toDatum(Connection conn) throws SQLException {
		final OracleConnection oconn = conn.unwrap(OracleConnection.class);
		// Each element is a SQLData object that the driver writes through its writeSQL, so every
		// element needs its connection set and a non-empty index set before this call.
		return oconn.createARRAY(SQLTYPE, notificationNodesList.toArray());
	}
	
	List<NotificationOrderNodeSQLData> getNotificationOrderNodesSQLData() {
		return Collections.unmodifiableList(notificationNodesList);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof NotificationOrderNodesSQLData) {
			final NotificationOrderNodesSQLData compareTo = (NotificationOrderNodesSQLData) obj;
			
			// Two wrappers are equal when their lists are equal element by element, which in turn
			// compares each node's definition id and index set.
			if (Objects.equals(compareTo.notificationNodesList, this.notificationNodesList)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		int hashCode = 17;
		final List<NotificationOrderNodeSQLData> nodeList = getNotificationOrderNodesSQLData();
		
		hashCode = 37 * hashCode + (nodeList == null ? 0 : nodeList.hashCode());
		
		return hashCode;
	}
}
