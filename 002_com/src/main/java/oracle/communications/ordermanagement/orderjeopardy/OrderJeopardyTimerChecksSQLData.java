package oracle.communications.ordermanagement.orderjeopardy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.ORAData;

/**
 * This is wrapper class for the list of OrderJeopardyTimerCheckSQLData to access them in Database.
 * 
 * 
 */
public class OrderJeopardyTimerChecksSQLData implements ORAData {

    public static final String SQLTYPE = "OM_T_ORDER_JEOPARDY_CHECKS";

    private final Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks;

    /**
     * Constructor passing Collection<OrderJeopardyTimerCheckSQLData>
     * 
     * @param orderJeopardyTimerChecks
     *            Collection<OrderJeopardyTimerCheckSQLData>
     */
    public OrderJeopardyTimerChecksSQLData(final Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks, final Connection connection) {
        // The collection is kept by reference, not copied. Each element's connection is set here
        // because their writeSQL needs one to build nested arrays. Elements added later would lack
        // a connection.
        this.orderJeopardyTimerChecks = orderJeopardyTimerChecks;
        // set the connector to OrderJeopardyTimerChecks
        for (OrderJeopardyTimerCheckSQLData orderJeopardyTimerCheck : orderJeopardyTimerChecks) {
            orderJeopardyTimerCheck.setConnection(connection);
        }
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
        // Elements go into the array in the collection's iteration order. The elements' own
        // writeSQL runs during array creation.
        return oconn.createARRAY(SQLTYPE, orderJeopardyTimerChecks.toArray());
    }
}
