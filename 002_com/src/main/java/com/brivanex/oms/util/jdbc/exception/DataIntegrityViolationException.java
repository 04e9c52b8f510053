package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLException;

/**
 * Exception thrown when we attempt to write data to a JDBC
 * data source that violates integrity constraints.
 */
public class DataIntegrityViolationException extends JDBCException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new DataIntegrityViolationException.
	 * 
	 * @param message
	 * @param sqlException the underlying exception.
	 */
	public DataIntegrityViolationException(String message, SQLException sqlException) {
		// Mapped from constraint-related SQLState classes or from configured vendor error codes.
		super(message, sqlException);
	}
}
