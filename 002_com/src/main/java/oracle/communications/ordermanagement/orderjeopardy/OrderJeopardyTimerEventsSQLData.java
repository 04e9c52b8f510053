package oracle.communications.ordermanagement.orderjeopardy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * This is wrapper class for the Collection of OrderJeopardyTimerEventSQLData to access them in Database.
 * 
 * 
 */
public class OrderJeopardyTimerEventsSQLData implements ORAData {

    /**
     * Binds a collection of events as the database collection type SQLTYPE. The collection is held
     * by reference.
     */
    public static final String SQLTYPE = "OM_T_JEOPARDY_TIMER_EVENTS";

    private final Collection<OrderJeopardyTimerEventSQLData> orderJeopardyTimerEvents;

    /**
     * Constructor passing Collection<OrderJeopardyTimerEventSQLData>
     * 
     * @param orderJeopardyTimerEvents
     *            Collection<OrderJeopardyTimerEventSQLData>
     */
    public OrderJeopardyTimerEventsSQLData(final Collection<OrderJeopardyTimerEventSQLData> orderJeopardyTimerEvents) {
        this.orderJeopardyTimerEvents = orderJeopardyTimerEvents;
    }

    /**
     * Get Array to Datum.
     * 
     * @param conn
     *            Connection
     * @return Datum
     * @throws SQLException
     *             SQLException
     */
    @Override
    public Datum toDatum(final Connection conn) throws SQLException {
        final OracleConnection oconn = conn.unwrap(OracleConnection.class);
        return oconn.createARRAY(SQLTYPE, orderJeopardyTimerEvents.toArray());
    }
}
