// Stand-in for the Oracle JDBC driver's ORAData: an application object that converts itself to a
// Datum for a connection when it is bound to a statement.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ORAData {

  Datum toDatum(Connection connection) throws SQLException;
}
