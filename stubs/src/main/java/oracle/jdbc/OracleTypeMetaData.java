// Stand-in for the Oracle JDBC driver's metadata of a named SQL object or collection type: the
// schema that owns the type.
package oracle.jdbc;

import java.sql.SQLException;

public interface OracleTypeMetaData {

  String getSchemaName() throws SQLException;
}
