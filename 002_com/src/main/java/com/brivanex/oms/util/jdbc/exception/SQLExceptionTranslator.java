package com.brivanex.oms.util.jdbc.exception;

import java.sql.SQLException;

/**
 * Interface for translations of SQLExceptions into JDBCExceptions.
 *
 * @see SQLStateExceptionTranslator 
 */
public interface SQLExceptionTranslator {

	/**
	 * Translates SQLException to appropriate JDBCException.
	 * 
	 * @param message useful description of context in which SQLException was thrown.
	 * @param sqlException SQLException that was thrown.
	 * @return translated JDBCException.
	 */
	public JDBCException translate(String message, SQLException sqlException);
}
