package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLException;

/**
 * Exception thrown when the invoked SQL operation cannot be performed given the current
 * state of the database.
 */
public class InvalidSQLStateException extends JDBCException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new InvalidSQLStateException.
	 * 
	 * @param message
	 * @param sqlException the underlying exception.
	 */
	public InvalidSQLStateException(String message, SQLException sqlException) {
		// Mapped from SQLState classes describing the current database state, such as cursor or
		// transaction state.
		super(message, sqlException);
	}
}
