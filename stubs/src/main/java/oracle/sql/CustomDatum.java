// Stand-in for the Oracle JDBC driver's older CustomDatum: an application object that converts
// itself to a Datum for the driver's connection.
package oracle.sql;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;

public interface CustomDatum {

  Datum toDatum(OracleConnection connection) throws SQLException;
}
