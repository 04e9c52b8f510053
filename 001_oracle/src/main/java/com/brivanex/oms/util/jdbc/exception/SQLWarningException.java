/*
 * Carries a SQLWarning as a JDBCException; getSQLWarning casts the inherited getSQLException()
 * value back to SQLWarning.
 */
package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLWarning;

public class SQLWarningException extends JDBCException {

	private static final long serialVersionUID = 1L;

	public SQLWarningException(String message, SQLWarning sqlWarning) {
		super(message, sqlWarning);
	}
	
	public SQLWarning getSQLWarning() {
		return (SQLWarning) getSQLException();
	}

}
