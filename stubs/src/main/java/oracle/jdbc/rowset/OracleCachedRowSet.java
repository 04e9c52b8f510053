// Stand-in for the Oracle JDBC driver's cached row set: copies the rows of a ResultSet so they can
// be read again after rewinding. It works over the JDK's javax.sql.rowset.CachedRowSet.
package oracle.jdbc.rowset;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class OracleCachedRowSet {

  private final CachedRowSet rows;

  public OracleCachedRowSet() throws SQLException {
    rows = RowSetProvider.newFactory().createCachedRowSet();
  }

  public void populate(ResultSet resultSet) throws SQLException {
    rows.populate(resultSet);
  }

  public boolean isBeforeFirst() throws SQLException {
    return rows.isBeforeFirst();
  }

  public void beforeFirst() throws SQLException {
    rows.beforeFirst();
  }

  public boolean next() throws SQLException {
    return rows.next();
  }

  public int getRow() throws SQLException {
    return rows.getRow();
  }

  public String getString(int columnIndex) throws SQLException {
    return rows.getString(columnIndex);
  }

  public void close() throws SQLException {
    rows.close();
  }
}
