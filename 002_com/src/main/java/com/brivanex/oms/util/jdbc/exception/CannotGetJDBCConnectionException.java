package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLException;

/**
 * Exception thrown when we can't connect to a JDBC data source.
 */
public class CannotGetJDBCConnectionException extends JDBCException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new CannotGetJDBCConnectionException.
	 * 
	 * @param message
	 * @param sqlException the underlying exception.
	 */
	public CannotGetJDBCConnectionException(String message, SQLException sqlException) {
		// Always raised by a translator from the underlying SQLException; the cause is kept for
		// inspection.
		super(message, sqlException);
	}
}
