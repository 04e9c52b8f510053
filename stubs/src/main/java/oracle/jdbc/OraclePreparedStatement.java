// Stand-in for the Oracle JDBC driver's prepared statement; callers use only what
// java.sql.PreparedStatement offers (setArray takes an oracle.sql.ARRAY, which is a java.sql.Array).
package oracle.jdbc;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement {
}
