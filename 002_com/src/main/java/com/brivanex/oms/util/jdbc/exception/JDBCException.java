package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLException;

/**
 * Unchecked root of the JDBC exceptions that SQLExceptionTranslators produce; it keeps the
 * SQLException it was translated from as its cause.
 */
public abstract class JDBCException extends RuntimeException {

	/**
	 * Fixed serial version, so serialized instances keep reading back while the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the context in which the SQLException was thrown.
	 * @param sqlException the underlying exception; may be null.
	 */
	public JDBCException(String message, SQLException sqlException) {
		super(message, sqlException);
	}

	/**
	 * Returns the underlying SQLException, or null if there is none.
	 */
	public SQLException getSQLException() {
		// The cast always holds: the constructor takes the cause as a SQLException, and once it is
		// set the cause cannot be changed.
		return (SQLException) getCause();
	}
}
