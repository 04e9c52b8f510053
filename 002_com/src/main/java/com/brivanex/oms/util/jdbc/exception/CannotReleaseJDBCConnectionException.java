package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLException;

/**
 * Exception thrown when we cannot release a Connection resource to a
 * JDBC data source.
 */
public class CannotReleaseJDBCConnectionException extends JDBCException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new CannotReleaseJDBCConnectionException.
	 * 
	 * @param message
	 * @param sqlException the underlying exception.
	 */
	public CannotReleaseJDBCConnectionException(String message, SQLException sqlException) {
		// The cause is kept so callers can tell why releasing the connection failed.
		super(message, sqlException);
	}
}
