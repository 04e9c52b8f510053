// Stand-in for the Oracle JDBC driver's ArrayDescriptor: names the database collection type an
// ARRAY is built as, on a connection.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {

  private final String sqlTypeName;

  private ArrayDescriptor(String sqlTypeName) {
    this.sqlTypeName = sqlTypeName;
  }

  public static ArrayDescriptor createDescriptor(String sqlTypeName, Connection connection) throws SQLException {
    if (sqlTypeName == null || sqlTypeName.isEmpty()) {
      throw new SQLException("Invalid collection type name: " + sqlTypeName);
    }
    // Unlike the driver, never checks that the type exists.
    return new ArrayDescriptor(sqlTypeName);
  }

  String getName() {
    return sqlTypeName;
  }
}
