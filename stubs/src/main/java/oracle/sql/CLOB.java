// Stand-in for the Oracle JDBC driver's CLOB: gives an empty Clob to write for a LOB column.
// It works over javax.sql.rowset.serial.SerialClob.
package oracle.sql;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

public class CLOB extends SerialClob {

  private static final long serialVersionUID = 1L;

  private CLOB() throws SQLException {
    super(new char[0]);
  }

  public static CLOB getEmptyCLOB() throws SQLException {
    return new CLOB();
  }
}
