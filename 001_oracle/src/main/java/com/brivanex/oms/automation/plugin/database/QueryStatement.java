/*
 * Runs a statement configured as a query, passes each result set it produces to processResultSet,
 * and then reads out parameters when the statement is a call. The order data updater comes from
 * the request context and must be present at construction. SQL failures are translated into
 * JDBCExceptions and, like any other exception, passed to the statement context's handlers. The
 * statement is closed in every case.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.plugin.database.config.QueryStatementDefinition;
import com.brivanex.oms.util.jdbc.exception.JDBCException;
import com.brivanex.oms.util.jdbc.exception.SQLExceptionTranslatorFactory;
import com.brivanex.oms.util.jdbc.support.JDBCUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class QueryStatement extends AbstractJDBCStatementImpl {

	static final Log log = LogFactory.getLog(QueryStatement.class);
	
	private final QueryStatementDefinition queryDef;
	private final OrderDataUpdater updater;
	
	QueryStatement(StatementContext ctx) {
		super(ctx);
		queryDef = (QueryStatementDefinition) ctx.getStatementDefinition();
		updater = getContext().getDatabasePluginRequestContext().getOrderDataUpdater();
		Validate.notNull(updater, "Order data updater provided to QueryStatement is null.");
	}

	@Override
	public void execute() throws DatabasePluginException {
		PreparedStatement stmt = null;
		try {
			stmt = createStatement();
			boolean resultSetAvailable = super.execute(stmt);
			if (!resultSetAvailable) {
				// An update count of -1 with no result set means there are no result sets at all, though
				// a call may still have out parameters; any other count is skipped until a result set turns up.
				if (stmt.getUpdateCount() == -1) {
					// A plain query with no result sets stops here with a warning; a call goes on
					// to read its out parameters.
					if (!isCall()) {
						log.warn("SQL statement defined as query [" + getSQL() + "] returned no results.");
						return;
					}
				}
				else {
					resultSetAvailable = this.findNextResultSet(stmt);
				}
			}
			while (resultSetAvailable) {
				processResultSet(stmt.getResultSet());
				resultSetAvailable = this.findNextResultSet(stmt);
			}
			if (isCall()) {
				processOutParameters((CallableStatement)stmt);
			}
		}
		catch (SQLException se) {
			JDBCException jdbcEx = SQLExceptionTranslatorFactory.getInstance().getTranslator(getConnection()).translate(
					"Exception thrown while executing SQL [" + getSQL() + "].", se);
			getContext().handleException(jdbcEx);
		}
		catch (Exception e) {
			getContext().handleException(e);
		}
		finally {
			// Runs after the early return as well.
			JDBCUtil.closeStatement(stmt);
		}
	}

	void setOptions(PreparedStatement stmt) throws SQLException {
		super.setOptions(stmt);
		int fetchSize = queryDef.getFetchSize();
		// -1 means the definition leaves the option unset, so the driver default applies; the same
		// holds for the two checks below.
		if (fetchSize != -1) {
			stmt.setFetchSize(fetchSize);
		}
		int maxFieldSize = queryDef.getMaxFieldSize();
		if (maxFieldSize != -1) {
			stmt.setMaxFieldSize(maxFieldSize);
		}
		int maxRows = queryDef.getMaxRows();
		if (maxRows != -1) {
			stmt.setMaxRows(maxRows);
		}
	}
	
	OrderDataUpdater getUpdater() {
		return updater;
	}
	
	/**
	 * Skips update counts until getMoreResults reports a result set, or until the update count is
	 * -1, which JDBC uses to signal that no results remain.
	 */
	private boolean findNextResultSet(Statement stmt) throws SQLException {
		boolean resultSetAvailable;
		do {
			resultSetAvailable = stmt.getMoreResults();
			if (resultSetAvailable) break;
		} while (stmt.getUpdateCount() != -1);
		return resultSetAvailable;
	}
}
