package oracle.communications.ordermanagement.orderjeopardy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * This is wrapper class for the list of OrderJeopardyTimerSQLData to access them in Database.
 * 
 * 
 */
public class OrderJeopardyTimersSQLData implements ORAData {

    public static final String SQLTYPE = "OM_T_ORDER_JEOPARDY_TIMERS";
    private final List<OrderJeopardyTimerSQLData> orderJeopardyTimers;

    /**
     * Constructor passing List<OrderJeopardyTimerSQLData>.
     * 
     * @param orderJeopardyTimers
     *            List<OrderJeopardyTimerSQLData>
     */
    public OrderJeopardyTimersSQLData(final List<OrderJeopardyTimerSQLData> orderJeopardyTimers) {
        this.orderJeopardyTimers = orderJeopardyTimers;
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
        return oconn.createARRAY(SQLTYPE, orderJeopardyTimers.toArray());
    }
}
