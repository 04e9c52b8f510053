/*
 * Runs a statement configured as an update or a call. A result set reported by the execution is
 * logged and left unread, and a call's out parameters are processed afterwards. SQL failures are
 * translated into JDBCExceptions for the context's handlers, and other exceptions go to the
 * handlers unchanged. The statement is closed in every case.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.util.jdbc.exception.JDBCException;
import com.brivanex.oms.util.jdbc.exception.SQLExceptionTranslatorFactory;
import com.brivanex.oms.util.jdbc.support.JDBCUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class UpdateStatement extends AbstractJDBCStatementImpl {

	private static final Log log = LogFactory.getLog(UpdateStatement.class);

	UpdateStatement(StatementContext ctx) {
		super(ctx);
	}

	public void execute() throws DatabasePluginException {
		PreparedStatement stmt = null;
		try {
			stmt = createStatement();
			boolean resultSetAvailable = super.execute(stmt);
			// Only the first execution result is checked; no further results are fetched.
			if (resultSetAvailable) {
				log.warn("Update SQL statement [" + getSQL() + "] returned an unexpected ResultSet; it will be ignored.");
			}
			if (isCall()) {
				processOutParameters((CallableStatement)stmt);
			}
		}
		catch (SQLException se) {
			JDBCException jdbcEx = SQLExceptionTranslatorFactory.getInstance().getTranslator(getConnection()).
					translate("Exception thrown while executing SQL [" + getSQL() + "].", se);
			getContext().handleException(jdbcEx);
		}
		catch (Exception e) {
			getContext().handleException(e);
		}
		finally {
			JDBCUtil.closeStatement(stmt);
		}
	}
}
