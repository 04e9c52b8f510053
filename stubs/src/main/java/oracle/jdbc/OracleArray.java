// Stand-in for the Oracle JDBC driver's array: a java.sql.Array of a named collection type, with
// the type's schema-qualified name and its metadata.
package oracle.jdbc;

import java.sql.Array;
import java.sql.SQLException;

public interface OracleArray extends Array {

  String getSQLTypeName() throws SQLException;

  OracleTypeMetaData getOracleMetaData() throws SQLException;
}
