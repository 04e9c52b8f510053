/*
 * Holds one statement's request context, definition and connection, and resolves its bind paths
 * against the request input when constructed. It also turns failures into the actions configured
 * on the statement definition. A matching handler either completes the task with an exit status
 * and throws CompleteTaskImmediatelyException, or marks the failure as handled. An unmatched
 * failure is logged and rethrown as a DatabasePluginException.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.automation.plugin.database.config.BindPath;
import com.brivanex.oms.automation.plugin.database.config.ExceptionHandlingDefinition;
import com.brivanex.oms.automation.plugin.database.config.StatementDefinition;
import com.brivanex.oms.util.jdbc.exception.JDBCException;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class StatementContextImpl implements StatementContext {

	private static final Log log = LogFactory.getLog(StatementContextImpl.class);

	private final DatabasePluginRequestContext ctx;
	private final StatementDefinition def;
	private final Connection con;
	/**
	 * Each bind path maps to two entries in order: the selected element or null, then its resolved
	 * value.
	 */
	private final MultiValueMap bindPaths = new MultiValueMap();

	/**
	 * -1 until setResultSetType is called.
	 */
	private int resultSetType = -1;


	/**
	 * Bind paths are resolved here, once, so XPath errors surface at construction as
	 * DatabasePluginException.
	 */
	public StatementContextImpl(DatabasePluginRequestContext ctx, StatementDefinition def, Connection con) throws DatabasePluginException {
		Validate.notNull(ctx, "Database Plugin request context is null.");
		Validate.notNull(def, "Statement Definition is null.");
		Validate.notNull(con, "Database connection is null.");
		this.ctx = ctx;
		this.def = def;
		this.con = con;
		try {
			initBindPaths();
		}
		catch (JaxenException je) {
			throw new DatabasePluginException("Exception thrown while resolving BindPaths.", je);
		}

	}

	public DatabasePluginContext getDatabasePluginContext() {
		return ctx.getDatabasePluginContext();
	}

	public StatementDefinition getStatementDefinition() {
		return def;
	}

	public Connection getConnection() {
		return con;
	}

	public DatabasePluginRequestContext getDatabasePluginRequestContext() {
		return ctx;
	}

	public MultiValueMap getResolvedBindPaths() {
		return bindPaths;
	}

	void setResultSetType(int resultSetType) {
		this.resultSetType = resultSetType;
	}

	public int getResultSetType() {
		return resultSetType;
	}

	/**
	 * Only definitions flagged for JDBC exceptions count, and the first one decides: COMPLETE_TASK
	 * ends the task, and any other action marks the exception as handled. With no such definition,
	 * the wrapped SQLException is tried against the SQL rules; if there is no wrapped exception,
	 * the JDBCException is rethrown wrapped.
	 */
	public void handleException(JDBCException e) throws DatabasePluginException {
		boolean handled = false;
		for (ExceptionHandlingDefinition def :
			getStatementDefinition().getExceptionHandlingDefinitions()) {
			if (!def.isJDBCException()) continue;
			if (ExceptionHandlingDefinition.Action.COMPLETE_TASK.equals(def.getAction())) {
				String status = def.getExitStatus();
				completeTask(status);
				throw new CompleteTaskImmediatelyException("Exception handler for exception class [" + def.getExceptionClass().getName() +
						"] is completing task immediately with exit status '" + status + "'");
			}
			else {
				handled = true;
				break;
			}
		}
		if (!handled) {
			SQLException cause = e.getSQLException();
			if (cause == null) {
				String msg = "No exception handler defined for JDBCException [" + e.getClass().getName() + "]; rethrowing.";
				log.info(msg);
				throw new DatabasePluginException(msg, e);
			}
			handleException(cause);
		}
	}

	public void handleException(SQLException e) throws DatabasePluginException {
		int code = e.getErrorCode();
		String state = e.getSQLState();
		boolean handled = false;
		for (ExceptionHandlingDefinition def : getStatementDefinition().getExceptionHandlingDefinitions()) {
			if (!def.isSQLException()) continue;
			boolean match = false;
			// An error code of -1 matches on SQL state alone, and with no state set it matches
			// every SQLException; otherwise either the code or the state may match. Example: a
			// definition with code 1 and state 23000 matches an exception with code 1 and any
			// state.
			if (def.getErrorCode() == -1) {
				if (def.getSQLState() == null) match = true;
				else match = def.getSQLState().equals(state);
			}
			else {

				if (code == def.getErrorCode() ||
						(state != null && state.equals(def.getSQLState()))) {
					match = true;
				}
			}
			// The first matching definition wins; later ones are not consulted.
			if (match) {
				if (ExceptionHandlingDefinition.Action.COMPLETE_TASK.equals(def.getAction())) {
					String status = def.getExitStatus();
					completeTask(status);
					throw new CompleteTaskImmediatelyException("Exception handler for exception class [" + def.getExceptionClass().getName() +
							"] is completing task immediately with exit status '" + status + "'");
				}
				else {
					handled = true;
					break;
				}
			}
		}
		if (!handled) {
			String msg = "No exception handler defined for SQLException [class=" + e.getClass().getName() +
					"; error code=" + e.getErrorCode() +
					"; SQL state=" + e.getSQLState() + "]; rethrowing.";
			log.info(msg);
			throw new DatabasePluginException(msg, e);
		}
	}

	/**
	 * Looks up a definition for the exception's class; one whose action is not COMPLETE_TASK makes
	 * this method return normally, so the caller carries on.
	 */
	public void handleException(Exception e) throws DatabasePluginException {
		ExceptionHandlingDefinition def = getStatementDefinition().getExceptionHandlingDefinition(e.getClass());
		if (def != null) {
			if (ExceptionHandlingDefinition.Action.COMPLETE_TASK.equals(def.getAction())) {
				String status = def.getExitStatus();
				completeTask(status);
				throw new CompleteTaskImmediatelyException("Exception handler for exception class [" + def.getExceptionClass().getName() +
						"] is completing task immediately with exit status '" + status + "'");
			}
		}
		else {
			String msg = "No exception handler defined for Exception class [" + e.getClass().getName() + "]; rethrowing.";
			log.info(msg);
			throw new DatabasePluginException(msg, e);
		}
	}

	/**
	 * Only a TaskContext can be told to complete on exit; any other automation context turns the
	 * configured action into a DatabasePluginException.
	 */
	private void completeTask(String status) throws DatabasePluginException {
		AutomationContext autoCtx = getDatabasePluginRequestContext().getAutomationCtx();
		if (autoCtx instanceof TaskContext) {
			try {
				((TaskContext)autoCtx).completeTaskOnExit(status);
			}
			catch (AutomationException ae) {
				throw new DatabasePluginException("AutomationException thrown while completing task with exit status '" +
						status + "'", ae);
			}
		}
		else {
			throw new DatabasePluginException("Exception handler defined to complete task with exit status '" +
					status + "' but context [" + autoCtx.getClass().getName() + "] is not a TaskContext.");
		}
	}

	/**
	 * Evaluates each bind path from the root context of the request input, storing the first match
	 * if it is an element (null otherwise), followed by the value XPathUtil extracts from that
	 * match.
	 */
	private void initBindPaths() throws JaxenException {
		final Document doc = getDatabasePluginRequestContext().getInput();
		final Element context = XPathUtil.getRootContext(doc);
		for (BindPath bindPath : getStatementDefinition().getBindPaths()) {
			final XPath xp = bindPath.getPath();
			Object node = xp.selectSingleNode(context);
			if (node instanceof Element) {
				bindPaths.put(bindPath, node);
			}
			else {
				bindPaths.put(bindPath, null);
			}
			Object value = XPathUtil.getValue(node);
			bindPaths.put(bindPath, value);
		}
	}

}
