package com.brivanex.oms.util.jdbc.support;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Quiet closing of JDBC resources for finally blocks: null is ignored and a failure to close is
 * logged, not thrown.
 */
public final class JDBCUtil
{
	private static final Log log = LogFactory.getLog(JDBCUtil.class);

	/**
	 * No instances; callers use the static close methods only.
	 */
	private JDBCUtil() {
	}

	public static void closeConnection( Connection con ) {
		// A null resource is ignored, so one finally block can close whatever was opened before a
		// failure.
		if ( con == null ) {
			return;
		}
		try {
			con.close();
		}
		catch ( SQLException e ) {
			// The failure is logged and swallowed, so it cannot replace an exception already
			// leaving the caller's try block.
			log.warn("Unable to close Connection.", e);
		}
	}

	public static void closeStatement( Statement stmt ) {
		if ( stmt == null ) {
			return;
		}
		try {
			stmt.close();
		}
		catch ( SQLException e ) {
			log.warn("Unable to close Statement.", e);
		}
	}

	public static void closeResultSet( ResultSet rs ) {
		if ( rs == null ) {
			return;
		}
		try {
			rs.close();
		}
		catch ( SQLException e ) {
			log.warn("Unable to close ResultSet.", e);
		}
	}
}
