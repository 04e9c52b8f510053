// Stand-in for the Oracle JDBC driver's callable statement: a java.sql.CallableStatement that can
// also read an out parameter through an OracleDataFactory.
package oracle.jdbc;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {

  /**
   * Reads the out parameter at parameterIndex and hands its JDBC value to the factory, returning
   * what the factory makes of it.
   */
  default Object getObject(int parameterIndex, OracleDataFactory factory) throws SQLException {
    Object value = getObject(parameterIndex);
    int sqlType;
    if (value == null) {
      sqlType = Types.NULL;
    } else if (value instanceof Struct) {
      sqlType = Types.STRUCT;
    } else if (value instanceof Array) {
      sqlType = Types.ARRAY;
    } else {
      sqlType = Types.OTHER;
    }
    return factory.create(value, sqlType);
  }
}
