package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.plugin.database.config.BindPath;
import com.brivanex.oms.automation.plugin.database.config.ParameterDefinition;
import com.brivanex.oms.automation.plugin.database.config.ResultSetDefinition;
import com.brivanex.oms.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.rowset.OracleCachedRowSet;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract JDBCStatement implementation.
 * 
 */
abstract class AbstractJDBCStatementImpl implements JDBCStatement {

	private static final Log log = LogFactory
			.getLog(AbstractJDBCStatementImpl.class);

	private final StatementContext ctx;
	/**
	 * Filled by registerOutParameter while parameters are bound, keyed by 1-based JDBC index;
	 * processOutParameters reads it back after execution, so it is only complete once
	 * setParameters has run.
	 */
	private final Map<Integer, ParameterDefinition> outParams = new HashMap<Integer, ParameterDefinition>();
	/**
	 * Counts result sets seen by this statement, starting at 1 for the first; a definition with a
	 * fixed result set number matches only when this count equals it.
	 */
	private int resultSetCounter = 0;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract void execute() throws DatabasePluginException;

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            Statement context.
	 */
	public AbstractJDBCStatementImpl(StatementContext ctx) {

		Validate.notNull(ctx, "Statement context is null.");
		this.ctx = ctx;
	}

	/**
	 * Execute SQL statement.
	 * 
	 * @return Boolean indicator to <b>true</b> if the first result is a {@link ResultSet} object; <b>false</b> if it is an update
	 *         count or there are no results.
	 * 
	 * @throws SQLException
	 *             Occurs in the event of a database error.
	 * @throws NumberFormatException
	 *             Occurs in the event of a conversion error.
	 * @throws JaxenException
	 *             Occurs in the event of an XPath evaluation error.
	 * @throws ParseException
	 *             Occurs in the event of a date conversion error.
	 */
	boolean execute(PreparedStatement stmt) throws SQLException,
			NumberFormatException, JaxenException, ParseException {

		// Options and parameters must be set before execute, since OUT registration and binding
		// cannot be applied to a statement that has already run.
		this.setOptions(stmt);
		this.setParameters(stmt);
		boolean resultSetAvailable = stmt.execute();

		// Warnings are read right after execution so they belong to this run; failures while
		// reading them are swallowed and never stop the statement.
		this.logWarnings(stmt);

		return resultSetAvailable;
	}

	/**
	 * @return Boolean indicator that the SQL represents a database stored procedure call.
	 */
	boolean isCall() {

		return this.ctx.getStatementDefinition().isCall();
	}

	/**
	 * @return Statement context.
	 */
	StatementContext getContext() {
		return ctx;
	}

	/**
	 * @return Statement SQL.
	 */
	String getSQL() {
		return ctx.getStatementDefinition().getSQL();
	}

	/**
	 * @return Statement connection.
	 */
	Connection getConnection() {
		return ctx.getConnection();
	}

	/**
	 * @return Utility class for updating orders with data from database requests.
	 */
	OrderDataUpdater getUpdater() {
		return this.getContext().getDatabasePluginRequestContext().getOrderDataUpdater();
	}

	/**
	 * @return JDBC prepared statement for the SQL statement.
	 */
	PreparedStatement createStatement() throws SQLException {

		int resultSetType = ctx.getResultSetType();

		PreparedStatement stmt;

		if (this.isCall()) {
			// A result set type of -1 means none was configured, so the driver's default type is
			// used.
			if (resultSetType != -1) {
				stmt = this.getConnection().prepareCall(this.getSQL(),
						resultSetType, ResultSet.CONCUR_READ_ONLY);
			} else {
				stmt = this.getConnection().prepareCall(this.getSQL());
			}
		} else {
			if (resultSetType != -1) {
				stmt = this.getConnection().prepareStatement(this.getSQL(),
						resultSetType, ResultSet.CONCUR_READ_ONLY);
			} else {
				stmt = this.getConnection().prepareStatement(this.getSQL());
			}
		}

		return stmt;
	}

	/**
	 * Configure SQL statement options.
	 * 
	 * @param stmt
	 *            JDBC statement.
	 * 
	 * @throws SQLException
	 *             Occurs in the event of a database error.
	 */
	void setOptions(PreparedStatement stmt) throws SQLException {

		// A timeout of -1 means none was configured and the driver default is kept.
		int timeout = ctx.getStatementDefinition().getTimeout();

		if (timeout != -1) {
			stmt.setQueryTimeout(timeout);
		}
	}

	/**
	 * Configure SQL statement parameters.
	 * 
	 * @param stmt
	 *            The JDBC statement.
	 * 
	 * @throws JaxenException
	 *             Occurs in the event of an XPath error.
	 * @throws NumberFormatException
	 *             Occurs in the event of a conversion error.
	 * @throws ParseException
	 *             Occurs in the event of a date conversion error.
	 * @throws SQLException
	 *             Occurs in the event of a database error.
	 */
	void setParameters(PreparedStatement stmt) throws JaxenException,
			NumberFormatException, SQLException,
			ParseException {

		Document doc = this.ctx.getDatabasePluginRequestContext().getInput();
		Element context = XPathUtil.getRootContext(doc);

		List<ParameterDefinition> parameterDefs = this.ctx
				.getStatementDefinition().getParameterDefinitions();
		for (int i = 0; i < parameterDefs.size(); i++) {

			// JDBC parameters are 1-based, so definition 0 binds to parameter 1.
			int parameterIndex = i + 1;

			ParameterDefinition def = parameterDefs.get(i);
			ParameterDefinition.Mode mode = def.getMode();

			if (ParameterDefinition.Mode.OUT.equals(mode)) {
				// The cast assumes a statement with OUT parameters was created by prepareCall; a
				// plain PreparedStatement here throws ClassCastException.
				this.registerOutParameter(parameterIndex, def,
						(CallableStatement) stmt);
				continue;
			}

			BindPath bindPath = def.getBindPath();
			XPath path = def.getPath();

			Element pathContext = context;
			boolean evaluatePath = true;
			if (bindPath != null) {
				// A resolved bind path is read as a list whose item 0 is the bound Element and
				// item 1 is an attribute value.
				List resolved = (List) this.ctx.getResolvedBindPaths().get(
						bindPath);

				// Scenario #1: bind path resolves to an Element attribute
				if (path == null) {
					// With no relative path the value is taken directly from the resolved
					// attribute, and item 1 may be null, which binds SQL NULL.
					Object val = resolved.get(1);
					this.setParameterValue(stmt, parameterIndex, val,
							def.getType());
					evaluatePath = false;
					// Scenario #2: bind path resolves to an Element
				} else {
					pathContext = (Element) resolved.get(0);
					if (pathContext == null) {

						/*
						 * The bind path did not resolve to a proper context, so the path will not be evaluated. We still need to set our
						 * SQL parameter(s). In this scenario, the JDBC parameter is set to null.
						 */
						StringBuilder warning = new StringBuilder();
						warning.append("BindPath [");
						warning.append(bindPath.getPathAsString());
						warning.append("] did not resolve to a proper context; therefore, path [");
						warning.append(def.getPathAsString());
						warning
								.append("] will not be evaluated.  Parameter #");
						warning.append(parameterIndex);
						warning.append(" will be set to null on statement [");
						warning.append(this.getSQL());
						warning
								.append("].  Additionally, this parameter will not be processed as an OUT parameter (if applicable).  Input XML: ");
						warning.append(this.ctx
								.getDatabasePluginRequestContext()
								.getStringInput());
						log.warn(warning.toString());
						this.setParameterValue(stmt, parameterIndex, null, def
								.getType());
						// The parameter is still bound to NULL so the statement keeps its full
						// parameter count. An INOUT parameter here is still registered below,
						// despite what the warning says.
						evaluatePath = false;
					}
				}
			}

			Object pathNode = null;
			if (evaluatePath && path != null) {
				// A path that selects nothing yields a null node, which binds SQL NULL provided
				// XPathUtil.getValue returns null for it.
				pathNode = path.selectSingleNode(pathContext);
				Object val = XPathUtil.getValue(pathNode);
				this.setParameterValue(stmt, parameterIndex, val, def.getType());
			}

			// INOUT is registered after its input value is bound, so it is both set and recorded
			// for processOutParameters.
			if (ParameterDefinition.Mode.INOUT.equals(mode)) {
				this.registerOutParameter(parameterIndex, def,
						(CallableStatement) stmt);
			}
		}
	}

	/**
	 * Process the query result set.
	 * 
	 * @param rs
	 *            Result set to process.
	 * 
	 * @throws SQLException
	 *             Occurs in the event of a database error.
	 * @throws JaxenException
	 *             Occurs in the event of an XPath evaluation error.
	 */
	void processResultSet(ResultSet rs) throws SQLException, JaxenException {
		// Incremented before matching, so the first result set is number 1.
		++this.resultSetCounter;

		// The rows are copied into a cached row set so beforeFirst can rewind them for each
		// further result set definition.
		OracleCachedRowSet ocrs = new OracleCachedRowSet();
		ocrs.populate(rs);
		for (ResultSetDefinition def : this.ctx.getStatementDefinition()
				.getResultSetDefinitions()) {

			if (!def.isAppliesToAllResultSets()
					&& def.getAppliesToResultSet() != this.resultSetCounter) {
				continue;
			}

			/*
			 * If the connection is FORWARD-ONLY, we move forward without the option to go back to the top of the ResultSet for processing
			 * remaining result set definitions.
			 */
			if (this.ctx.getResultSetType() == ResultSet.TYPE_FORWARD_ONLY
					|| this.ctx.getResultSetType() == -1) {
				log.warn(new StringBuilder().append("ResultSet #")
						.append(this.resultSetCounter).append(" for SQL [")
						.append(this.getSQL())
						.append("] 'is TYPE_FORWARD_ONLY'.  ")
						.append("No more than one ResultSet Definition will be applied.")
						.toString());

			} else if (!ocrs.isBeforeFirst()) {
				// reposition to beginning of result set
				ocrs.beforeFirst();
			}

			while (ocrs.next()) {

				// getRow is 1-based, so a definition for a single row compares against 1 for the
				// first row.
				int rowNum = ocrs.getRow();

				if (!def.isAppliesToAllRows() && def.getAppliesToRow() != rowNum) {
					continue;
				}

				/*
				 * Used to tracks paths to parent Elements and the Elements themselves.
				 * 
				 * Note, if the update occurs at the root node, our "path" will be "/"; complete path to parent element is "/" plus null.
				 * This is not ideal, and we will correct this when we process this HashMap later.
				 */
				HashMap<MultiKey, HashMap<String, String>> pathToParentMap = new HashMap<MultiKey, HashMap<String, String>>();

				for (ResultSetDefinition.Column column : def.getColumns()) {
					int colNumber = column.getColumnNumber();
					boolean updateOnMatch = column.isUpdateOnMatch();
					BindPath bindPath = column.getBindPath();
					String pathAsString = column.getPathAsString();
					// The value is XML-escaped before it reaches the order update.
					String value = StringUtil.escapeXml(ocrs
							.getString(colNumber));

					String pathToParent = null;

					if (bindPath != null) {
						Element bindPathElem = (Element) ((List) this
								.getContext().getResolvedBindPaths().get(
										bindPath)).get(0);

						if (bindPathElem == null) {
							if (log.isDebugEnabled()) {
								StringBuilder debug = new StringBuilder();
								debug.append("BindPath [");
								debug.append(bindPath.getPathAsString());
								debug
										.append("] does not resolve to an Element. OSM Will create a new element for this bind path.");
								log.debug(debug.toString());
							}

						}

						if (pathAsString != null) {
							// An unresolved bind path falls back to its own path text, so the
							// updater can create the element.
							pathToParent = bindPathElem == null ? bindPath
									.getPathAsString() : XPathUtil
									.getOMSPath(bindPathElem);
						} else {
							/*
							 * If we have a bind path and no path, the column value is bound to the bound Element. So, no need for a new
							 * MultiKey.
							 */
							this.getUpdater().addToOrderDataUpdate(
									bindPathElem, value, updateOnMatch);
						}

					} else if (pathAsString != null) {
						// "/" stands for the root parent here and is turned into null when the
						// updates are applied.
						pathToParent = "/";
					}

					if (pathToParent != null) {

						MultiKey key = new MultiKey(pathToParent, Boolean
								.valueOf(updateOnMatch));
						if (pathToParentMap.containsKey(key)) {
							pathToParentMap.get(key).put(pathAsString, value);
						} else {
							HashMap<String, String> mapVal = new HashMap<String, String>();
							mapVal.put(pathAsString, value);
							pathToParentMap.put(key, mapVal);
						}
					}
				}

				/*
				 * Now update the Orders.
				 */
				if (!pathToParentMap.isEmpty()) {

					// get list of paths to parent elements
					Set<MultiKey> keySet = pathToParentMap.keySet();

					// iterate over paths to parent elements
					for (MultiKey key : keySet) {

						String pathToparentStr = key.getKey(0).toString();
						if (pathToparentStr.equals("/")) {
							// The root parent is passed to the updater as null.
							pathToparentStr = null;
						}
						this.getUpdater().addToOrderDataUpdate(
								pathToparentStr,
								pathToParentMap.get(key),
								((Boolean) key.getKey(1)).booleanValue());
					}
				}
			}
		}
		// The row set is not closed if an exception is thrown above.
		ocrs.close();
	}

	/**
	 * Process any out parameters.
	 * 
	 * @param stmt
	 *            The calable statement.
	 * 
	 * @throws SQLException
	 *             Occurs in the event of a database error.
	 * @throws JaxenException
	 *             Occurs in the event of an XPath error.
	 */
	void processOutParameters(CallableStatement stmt) throws JaxenException,
			SQLException {

		Map<Integer, ParameterDefinition> outParams = this.getOutParameters();
		// Map order is unspecified, so OUT parameters are processed in no fixed order.
		for (Object element : outParams.keySet()) {
			int paramIndex = ((Integer) element).intValue();

			ParameterDefinition def = outParams.get(paramIndex);
			BindPath bindPath = def.getBindPath();
			String pathAsString = def.getPathAsString();
			Object value = this.getOutParameterValue(paramIndex, def.getType(),
					stmt);

			/*
			 * If the out parameter is a ResultSet, process it using the result set definitions.
			 */
			if (value instanceof ResultSet) {
				// A cursor OUT parameter is handled like a query result and advances
				// resultSetCounter.
				this.processResultSet((ResultSet) value);
				continue;
			}

			if (bindPath != null) {
				Element bindPathElem = (Element) ((List) this.getContext()
						.getResolvedBindPaths().get(bindPath)).get(0);

				if (bindPathElem == null) {
					StringBuilder error = new StringBuilder();
					error.append("BindPath [");
					error.append(bindPath.getPathAsString());
					error
							.append("] does not resolve to an Element, as it must when used in an ");
					error.append(def.getMode());
					error
							.append(" parameter definition.  The order will not be updated with the ");
					error.append(def.getMode());
					error.append(" parameter results.");
					log.error(error.toString());
					continue;
				}

				if (pathAsString != null) {
					this.getUpdater().addToOrderDataUpdate(
							XPathUtil.getOMSPath(bindPathElem), pathAsString,
							(String) value, true);
				} else {
					this.getUpdater().addToOrderDataUpdate(bindPathElem,
							(String) value, true);
				}
			} else {
				this.getUpdater().addToOrderDataUpdate(pathAsString,
						(String) value, true);
			}
		}
	}

	/**
	 * Get out parameter value.
	 * 
	 * @param paramIndex
	 *            The index of the out parameter.
	 * @param omsType
	 *            OSM parameter type.
	 * @param stmt
	 *            The JDBC statement.
	 * 
	 * @return The out parameter value.
	 * 
	 * @throws SQLException
	 */
	Object getOutParameterValue(int paramIndex,
			ParameterDefinition.Type omsType, CallableStatement stmt)
			throws SQLException {

		// The SQL type is taken from parameter metadata when the driver supports it, otherwise
		// from the OSM type; it decides which getter reads the value.
		ParameterMetaData md = stmt.getParameterMetaData();
		int sqlType;
		try {
			sqlType = md.getParameterType(paramIndex);
		} catch (SQLException e) {
			sqlType = omsType.sqlType();
		}

		Object value;
		switch (omsType) {
		case BOOLEAN:
			if (Types.BOOLEAN == sqlType) {
				value = OrderDataUpdater.convertToOMSBoolean(stmt
						.getBoolean(paramIndex));
			} else {
				value = OrderDataUpdater.convertToOMSBoolean(StringUtil
						.escapeXml(stmt.getString(paramIndex)));
			}
			break;

		case DATE:
			if (Types.DATE == sqlType) {
				value = OrderDataUpdater.convertToOMSDate(stmt
						.getDate(paramIndex));
			} else if (Types.TIME == sqlType) {
				value = OrderDataUpdater.convertToOMSDate(stmt
						.getTime(paramIndex));
			} else if (Types.TIMESTAMP == sqlType) {
				value = OrderDataUpdater.convertToOMSDate(stmt
						.getTimestamp(paramIndex));
			} else {
				value = StringUtil.escapeXml(stmt.getString(paramIndex));
			}
			break;

		case DATE_TIME:
			if (Types.DATE == sqlType) {
				value = OrderDataUpdater.convertToOMSDateTime(stmt
						.getDate(paramIndex));
			} else if (Types.TIME == sqlType) {
				value = OrderDataUpdater.convertToOMSDateTime(stmt
						.getTime(paramIndex));
			} else if (Types.TIMESTAMP == sqlType) {
				value = OrderDataUpdater.convertToOMSDateTime(stmt
						.getTimestamp(paramIndex));
			} else {
				value = StringUtil.escapeXml(stmt.getString(paramIndex));
			}
			break;

		case CURSOR:
			value = stmt.getObject(paramIndex);
			break;

		default:
			value = StringUtil.escapeXml(stmt.getString(paramIndex));
			break;
		}

		return value;
	}

	/**
	 * Register the out parameter with JDBC.
	 * 
	 * @param parameterIndex
	 *            The parameter index.
	 * @param def
	 *            The parameter definition.
	 * @param stmt
	 *            The JDBC callable statement.
	 * 
	 * @throws SQLException
	 *             Occurs in the event of a database error.
	 */
	private void registerOutParameter(int parameterIndex,
			ParameterDefinition def, CallableStatement stmt)
			throws SQLException {

		// The registered SQL type comes from the definition's OSM type, not from the metadata.
		stmt.registerOutParameter(parameterIndex, def.getType().sqlType());

		this.outParams.put(parameterIndex, def);
	}

	/**
	 * Set the parameter value.
	 * 
	 * @param stmt
	 *            The JDBC statement.
	 * @param index
	 *            The index of the parameter to set.
	 * @param value
	 *            The value of the parameter to set.
	 * @param type
	 *            The parameter value type.
	 * 
	 * @throws NumberFormatException
	 *             Occurs in the event of a conversion error.
	 * @throws SQLException
	 *             Occurs in the event of a database error.
	 * @throws ParseException
	 *             Occurs in the event of a date conversion error.
	 */
	private void setParameterValue(PreparedStatement stmt, int index,
			Object value, ParameterDefinition.Type type)
			throws NumberFormatException, SQLException,
			ParseException {

		if (value == null) {
			// A null value always binds SQL NULL with the declared type, whatever the OSM type is.
			stmt.setNull(index, type.sqlType());
		} else {
			switch (type) {
			case BOOLEAN:
				stmt.setBoolean(index, getBooleanValue(value));
				break;

			case CURRENCY:
			case NUMERIC:
				stmt.setDouble(index, getDoubleValue(value));
				break;

			case DATE:
				stmt.setDate(index, getDateValue(value));
				break;

			case DATE_TIME:
				stmt.setTimestamp(index, getTimeStamp(String.valueOf(value)));
				break;

			case PHONE:
			case TEXT:
				stmt.setString(index, String.valueOf(value));
				break;

			// Types not listed here, such as CURSOR, leave a non-null IN parameter unbound.
			default:
				break;
			}
		}
	}

	/**
	 * Converts the value to a Boolean to be applied to the SQL statement.
	 * 
	 * @param obj
	 *            Value to convert.
	 * 
	 * @return Boolean parameter value.
	 */
	private static boolean getBooleanValue(Object obj) {

		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		}
		// "Yes" and "No" are matched exactly and are case-sensitive. Any other text follows
		// Boolean.parseBoolean, where only "true", in any case, gives true.
		if ("Yes".equals(obj)) {
			return true;
		}
		if ("No".equals(obj)) {
			return false;
		}

		return Boolean.parseBoolean(String.valueOf(obj));
	}

	/**
	 * Converts the value to a Double to be applied to the SQL statement.
	 * 
	 * @param obj
	 *            Value to convert.
	 * 
	 * @return Double parameter value.
	 */
	private static double getDoubleValue(Object obj) {

		if (obj instanceof Number) {
			return ((Number) obj).doubleValue();
		}

		return Double.parseDouble(String.valueOf(obj));
	}

	/**
	 * Converts the value to a Date to be applied to the SQL statement.
	 * 
	 * @param obj
	 *            Value to convert.
	 * 
	 * @return Date parameter value.
	 * 
	 * @throws ParseException
	 *             Occurs in the event of a date conversion error.
	 */
	private static Date getDateValue(Object obj) throws ParseException {

		if (obj instanceof java.sql.Date) {
			return (java.sql.Date) obj;
		}
		if (obj instanceof java.util.Date) {
			return new java.sql.Date(((java.util.Date) obj).getTime());
		}

		// A new formatter is created per call because SimpleDateFormat is not thread-safe. Strings
		// must start with the form 2024-01-31; parsing stops at the end of a matching prefix.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		java.util.Date date = fmt.parse(String.valueOf(obj));

		return new java.sql.Date(date.getTime());
	}

	/**
	 * Get the timestamp for the value to be applied to the SQL statement.
	 * 
	 * @param omsDateTime
	 *            Value to convert.
	 * 
	 * @return The timestamp parameter value.
	 * 
	 * @throws ParseException
	 *             Occurs in the event of a date conversion error.
	 */
	private static Timestamp getTimeStamp(String omsDateTime)
			throws ParseException {
		// The form is "yyyy-MM-dd'T'HH:mm:ss z", for example "2024-01-31T13:45:00 GMT", and the
		// zone part is required.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
		java.util.Date date = fmt.parse(omsDateTime);

		return new java.sql.Timestamp(date.getTime());
	}

	/**
	 * Log all database warnings.
	 * 
	 * @param stmt
	 *            The JDBC callable statement.
	 */
	private void logWarnings(Statement stmt) {
		try {
			SQLWarning warning = stmt.getWarnings();
			while (warning != null) {

				String message = new StringBuilder().append(
						warning.getMessage()).append("; error code=").append(
						warning.getErrorCode()).append("; SQL state=").append(
						warning.getSQLState()).toString();

				log.warn(new StringBuilder()
						.append("Execution of SQL [")
						.append(this.getSQL())
						.append("] returned warning: ")
						.append(message)
						.toString());
				warning = warning.getNextWarning();
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * @return Returns the outParams.
	 */
	Map<Integer, ParameterDefinition> getOutParameters() {
		return outParams;
	}
}
