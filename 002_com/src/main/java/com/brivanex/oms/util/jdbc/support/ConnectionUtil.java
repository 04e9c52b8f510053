/*
 * Null-tolerant static wrappers around java.sql.Connection calls for closing, committing, rolling
 * back, and setting the isolation level or auto-commit. Each method returns without doing anything
 * when given a null connection. Each turns a checked SQLException into an unchecked exception:
 * close throws CannotReleaseJDBCConnectionException, and the others throw whatever the translator
 * that SQLExceptionTranslatorFactory picks for this connection returns.
 */
package com.brivanex.oms.util.jdbc.support;

import com.brivanex.oms.util.jdbc.exception.CannotReleaseJDBCConnectionException;
import com.brivanex.oms.util.jdbc.exception.SQLExceptionTranslatorFactory;

import java.sql.Connection;
import java.sql.SQLException;

public final class ConnectionUtil
{
	/**
	 * The constructor is private so the class is never instantiated; with assertions enabled, even
	 * a reflective call fails at once.
	 */
	private ConnectionUtil() {
		assert false;
	}

	public static void close( Connection con ) {
		if ( con == null ) {
			return;
		}
		try {
			// Only an open connection is closed, so calling close a second time does nothing
			// instead of reaching the driver again.
			if ( ! con.isClosed() ) {
				con.close();
			}
		}
		catch ( SQLException e ) {
			throw new CannotReleaseJDBCConnectionException("Unable to close Connection.", e);		
		}
	}

	public static void commitTransaction( Connection con ) {
		if ( con == null ) {
			return;
		}
		try {
			// Do not attempt to commit the transaction
			// if autoCommit is set; otherwise, a
			// SQL exception may be raised.
			if ( ! con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch ( SQLException e ) {
			// The translator is chosen per connection, so the type of the thrown exception depends
			// on what the factory returns for this connection.
			throw SQLExceptionTranslatorFactory.getInstance().getTranslator( con ).translate("Unable to commit transaction.", e );
		}
	}

	public static void rollbackTransaction( Connection con ) {
		if ( con == null ) {
			return;
		}
		try {
			// Do not attempt to roll the transaction
			// back if autoCommit is set; otherwise, a
			// SQL exception may be raised.
			if ( ! con.getAutoCommit() ) {
				con.rollback();
			}
		}
		catch ( SQLException e ) {
			throw SQLExceptionTranslatorFactory.getInstance().getTranslator( con ).translate("Unable to roll back transaction.", e );
		}
	}

	public static void setTransactionIsolationLevel( Connection con, int transactionIsolationLevel ) {
		if ( con == null ) {
			return;
		}
		try {
			con.setTransactionIsolation( transactionIsolationLevel );
		}
		catch ( SQLException e ) {
			throw SQLExceptionTranslatorFactory.getInstance().getTranslator( con ).translate("Unable to set transaction isolation level.", e );
		}
	}

	public static void setAutoCommit( Connection con, boolean autoCommit ) {
		if ( con == null ) {
			return;
		}
		try {
			con.setAutoCommit( autoCommit );
		}
		catch ( SQLException e ) {
			// The requested flag is put into the message so the failure shows which switch was
			// attempted.
			throw SQLExceptionTranslatorFactory.getInstance().getTranslator( con ).translate("Unable to set auto-commit to " + autoCommit + ".", e );
		}
	}
}
