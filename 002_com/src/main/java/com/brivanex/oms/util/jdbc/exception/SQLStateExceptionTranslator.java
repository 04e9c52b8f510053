/*
 * Maps an SQLException to a JDBCException subclass using the two-character class at the start of
 * its SQLState, looked up in a fixed table filled once during static initialization. A matched
 * class is built reflectively from its (String, SQLException) constructor. A missing state, an
 * unlisted class or a failed construction each yield UncategorizedSQLException. One shared
 * instance serves all callers and holds no state of its own.
 */
package com.brivanex.oms.util.jdbc.exception;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SQLExceptionTranslator which attempts to parse SQLState error codes and map them to JDBCExceptions.
 *
 * @see SQLExceptionTranslator
 */
public class SQLStateExceptionTranslator implements SQLExceptionTranslator {
	
	private static final Log log = LogFactory.getLog(SQLStateExceptionTranslator.class);
	private static final Map<String, Class<? extends JDBCException>> classMap;
	private static final SQLStateExceptionTranslator singleton;
	
	static {
		classMap = new TreeMap<String, Class<? extends JDBCException>>();
		singleton = new SQLStateExceptionTranslator();
		
		// Example: SQLState "23000" gives class "23" and so DataIntegrityViolationException;
		// "42S02" gives "42" and so BadSQLGrammarException.
		classMap.put("08", CannotGetJDBCConnectionException.class);
		classMap.put("21", BadSQLGrammarException.class);
		classMap.put("22", BadSQLGrammarException.class);
		classMap.put("23", DataIntegrityViolationException.class);
		classMap.put("24", InvalidSQLStateException.class);
		classMap.put("25", InvalidSQLStateException.class);
		classMap.put("42", BadSQLGrammarException.class);
		classMap.put("44", DataIntegrityViolationException.class);
		classMap.put("51", InvalidSQLStateException.class);
		classMap.put("55", InvalidSQLStateException.class);
	}
	
	public static SQLStateExceptionTranslator getInstance() {
		return singleton;
	}

	/**
	 * Translates SQLException to appropriate JDBCException based 
	 * on the error's SQLState, or returns UncategorizedSQLException
	 * in the event of a complete lookup failure.
	 * 
	 * @param msg
	 * @return JDBCException; either some subclass appropriate to the error's
	 * SQLState, or an UncategorizedSQLException if the lookup fails.
	 */
	@Override
	public JDBCException translate(String msg, SQLException sqlException) {
		// Null when no state is found or it cannot be read, which falls through to the
		// uncategorized result.
		String stateClass = getStateClass(sqlException);
		
		if (stateClass != null) {
			Class<? extends JDBCException> mappedClass = classMap.get(stateClass);
			
			if (mappedClass != null)
				return translate(msg, sqlException, mappedClass);
		}
			
		log.warn("Unable to map SQLState to JDBCException; returning UncategorizedSQLException");
		return new UncategorizedSQLException(msg, sqlException);
	}
	
	/**
	 * Any mapped class needs a public (String, SQLException) constructor; otherwise the failure is
	 * logged and UncategorizedSQLException is returned.
	 */
	private static JDBCException translate(String msg, SQLException sqlException, Class<? extends JDBCException> subclass) {
		try {
			@SuppressWarnings("unchecked")
			Constructor<? extends JDBCException> constructor = subclass.getConstructor(String.class, SQLException.class); 
			return constructor.newInstance(msg, sqlException);
		} catch (Exception e) {
			log.error("Exception thrown while invoking JDBCException class [" + subclass + "]; returning UncategorizedSQLException.", e);
			return new UncategorizedSQLException(msg, sqlException);
		}
	}
	
	private static String getStateClass(SQLException sqlException) {
		try {
			String state = sqlException.getSQLState();
			
			// A null state moves on to the next chained exception. At the end of the chain the
			// null argument makes getSQLState throw, and the catch turns that into null.
			if (state == null)
				return getStateClass(sqlException.getNextException());
			
			// A state shorter than two characters throws here and also yields null.
			return state.substring(0,2);
		} catch (Exception e) {
			log.error("Exception thrown while parsing SQLState class from SQLException [" + sqlException + "]; returning null.");
			return null;
		}
	}
}
