/*
 * Gives a running statement its plugin and request contexts, its definition, the JDBC connection,
 * the result set type and the bind paths already resolved against the input. It also routes SQL,
 * JDBC and general failures to the handlers configured for that statement.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.plugin.database.config.StatementDefinition;
import com.brivanex.oms.util.jdbc.exception.JDBCException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.collections4.map.MultiValueMap;

public interface StatementContext {

	DatabasePluginContext getDatabasePluginContext();
	DatabasePluginRequestContext getDatabasePluginRequestContext();
	StatementDefinition getStatementDefinition();
	Connection getConnection();
	int getResultSetType();
	MultiValueMap getResolvedBindPaths();
	void handleException(SQLException jdbcEx) throws DatabasePluginException;
	void handleException(JDBCException jdbcEx) throws DatabasePluginException;
	void handleException(Exception jdbcEx) throws DatabasePluginException;
}
