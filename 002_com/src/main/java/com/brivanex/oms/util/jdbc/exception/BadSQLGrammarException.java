package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLException;

/**
 * Exception thrown during JDBC operations when a Statement is executed that uses
 * malformed/invalid SQL.
 */
public class BadSQLGrammarException extends JDBCException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept separately so callers can report the statement without parsing the message.
	 */
	private final String sql;

	/**
	 * Creates a new BadSQLGrammarException.
	 * 
	 * @param sql the offending SQL statement.
	 * @param sqlException the underlying exception.
	 */
	public BadSQLGrammarException(String sql, SQLException sqlException) {
		// The message embeds the statement; a null sql prints as "null".
		super("Bad SQL grammar [" + sql + "]", sqlException);
		this.sql = sql;
	}

	/**
	 * Returns the SQL statement that relates to this exception, for subsequent reporting. 
	 * 
	 * @return statement the offending SQL statement.
	 */
	public String getSQL() {
		return sql;
	}
}
