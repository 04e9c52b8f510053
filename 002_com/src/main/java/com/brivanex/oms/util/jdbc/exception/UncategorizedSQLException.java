package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLException;

/**
 * JDBCException thrown for any otherwise unidentifiable SQLException;
 * default subclass of JDBCException thrown by SQLExceptionTranslators
 * in the event that a more appropriate translation cannot be
 * performed.
 */
public class UncategorizedSQLException extends JDBCException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new UncategorizedSQLException.
	 * 
	 * @param message
	 * @param sqlException the underlying exception.
	 */
	public UncategorizedSQLException(String message, SQLException sqlException) {
		// The cause may be null when the translator was given no SQLException.
		super(message, sqlException);
	}
}
