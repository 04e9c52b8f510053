// Stand-in for the Oracle JDBC driver's BLOB: gives an empty Blob to write for a LOB column.
// It works over javax.sql.rowset.serial.SerialBlob.
package oracle.sql;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

public class BLOB extends SerialBlob {

  private static final long serialVersionUID = 1L;

  private BLOB() throws SQLException {
    super(new byte[0]);
  }

  public static BLOB getEmptyBLOB() throws SQLException {
    return new BLOB();
  }
}
