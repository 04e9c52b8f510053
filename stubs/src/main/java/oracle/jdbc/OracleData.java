// Stand-in for the Oracle JDBC driver's OracleData: an application object that gives its JDBC
// form (for example a Struct or Array) for a connection.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleData {

  Object toJDBCObject(Connection connection) throws SQLException;
}
