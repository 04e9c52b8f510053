/*
 * Wraps a collection of jeopardy notification events so the Oracle JDBC driver can bind it as one
 * database collection value. When the driver asks for a datum, toDatum turns the held collection
 * into an Oracle ARRAY of the named collection type.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * This class represents a collection of {@link OrderJeopardyNotificationEventSQLData}
 *
 */
public class OrderJeopardyNotificationEventsSQLData implements ORAData{

	public static final String SQLTYPE = "OM_T_JEOPARDY_NOTIF_EVENTS";

	private final Collection<OrderJeopardyNotificationEventSQLData> orderJeopardyNotificationEvents;

	/**
	 * Constructor
	 *
	 * @param orderJeopardyNotificationEvents
	 */
	public OrderJeopardyNotificationEventsSQLData(final Collection<OrderJeopardyNotificationEventSQLData> orderJeopardyNotificationEvents){
		// Keeps the reference as given, so the ARRAY reflects whatever the collection holds when
		// toDatum runs, not when this was built.
		this.orderJeopardyNotificationEvents = orderJeopardyNotificationEvents;
	}

	/**
	 * create an instance of ARRAY
	 *
	 */
	@Override
	public Datum toDatum(final Connection conn) throws SQLException {
		// unwrap is needed because createARRAY exists on OracleConnection but not on
		// java.sql.Connection.
		final OracleConnection oconn = conn.unwrap(OracleConnection.class);

		// Each element is an SQLData object whose writeSQL supplies the attributes of one element
		// of the collection type.
		return oconn.createARRAY(SQLTYPE, orderJeopardyNotificationEvents.toArray());
	}
}
