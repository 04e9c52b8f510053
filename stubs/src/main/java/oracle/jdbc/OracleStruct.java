// Stand-in for the Oracle JDBC driver's struct: a java.sql.Struct of a named object type, with
// the type's metadata.
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Struct;

public interface OracleStruct extends Struct {

  OracleTypeMetaData getOracleMetaData() throws SQLException;
}
