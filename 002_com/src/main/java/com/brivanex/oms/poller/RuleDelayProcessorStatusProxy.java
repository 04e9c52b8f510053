/*
 * Calls a stored function that returns a single integer OUT value and reports whether that value
 * was 1. The base class gets the call text from formSQL; this class registers the return parameter
 * and reads it back after execution.
 */
package com.brivanex.oms.poller;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class RuleDelayProcessorStatusProxy extends CallableProxy {

	private static final String SQL = "{? = call om_job_pkg.jobs_disabled_wrapper}";
	
	/**
	 * Stays 0 until retrieveOutputValues runs, so isDisabled returns false before execution.
	 */
	private int isDisabled = 0;
	
	@Override
	protected void prepareStatement(CallableStatement callableStatement) throws SQLException {
		int parameterCount = 1;
		callableStatement.registerOutParameter(parameterCount++, Types.INTEGER);
	}

	@Override
	protected ResultSet retrieveOutputValues(CallableStatement callableStatement) throws SQLException {
		int parameterPosition = 1;
		isDisabled = callableStatement.getInt(parameterPosition++);
		// No result set is produced; only the OUT value is kept.
		return null;
	}

	/**
	 * @return the isDisabled
	 */
	public boolean isDisabled() {
		// Any value other than 1, including the initial 0, counts as not disabled.
		return isDisabled == 1;
	}

	@Override
	protected String formSQL() throws Exception {
		return SQL;
	}

}
