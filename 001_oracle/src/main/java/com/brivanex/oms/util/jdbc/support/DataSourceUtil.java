/*
 * Static helper that gets a JDBC Connection from a DataSource and wraps any SQLException in
 * CannotGetJDBCConnectionException, which carries the DataSource's toString and the original
 * cause.
 */
package com.brivanex.oms.util.jdbc.support;

import com.brivanex.oms.util.jdbc.exception.CannotGetJDBCConnectionException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang3.Validate;

public final class DataSourceUtil {
  
  private DataSourceUtil() {
    // This only fails when assertions are enabled; the private constructor already stops outside
    // code from creating instances.
    assert false;
  }
  
  public static Connection getConnection(final DataSource ds) throws CannotGetJDBCConnectionException {
    Validate.notNull(ds, "Given DataSource is null");
    
    try {
      return ds.getConnection();
    } catch(final SQLException e) {
      throw new CannotGetJDBCConnectionException("Unable to get Connection from DataSource [" + ds.toString() + "]", e);
    }
    
  }
}
