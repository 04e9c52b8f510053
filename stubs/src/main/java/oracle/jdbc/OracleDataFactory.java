// Stand-in for the Oracle JDBC driver's OracleDataFactory: turns a JDBC value read from the
// database into an application object.
package oracle.jdbc;

import java.sql.SQLException;

public interface OracleDataFactory {

  Object create(Object jdbcValue, int sqlType) throws SQLException;
}
