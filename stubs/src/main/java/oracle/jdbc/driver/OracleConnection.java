// Stand-in for the Oracle JDBC driver's internal connection type, which older custom datum
// classes receive; it is an oracle.jdbc.OracleConnection.
package oracle.jdbc.driver;

public interface OracleConnection extends oracle.jdbc.OracleConnection {
}
