// Stand-in for the application server's pooled JDBC connection: gives access to the driver's own
// connection beneath the pool wrapper.
package weblogic.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

public interface WLConnection extends Connection {

  Connection getVendorConnectionSafe() throws SQLException;
}
