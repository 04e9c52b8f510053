package com.brivanex.oms.dataaccesslayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.ARRAY;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Prepared Statement Proxy. </p>
 */
public abstract class PreparedProxy extends AbstractProxy {

    /**
     * The log is static and shared, but parameterBuilder below belongs to each instance, so the
     * text logged on failure is that of the last prepareStatement call on this proxy.
     */
    private static Log log = LogFactory.getLog(PreparedProxy.class);
    private String sqlStatement = null;
    /**
     * Filled by prepareStatement and written out by executeStatement when execution fails, so it
     * describes the binds most recently set.
     */
    private StringBuilder parameterBuilder = new StringBuilder();

    /**
     * This is an inner class because addArrayParameterValue needs the enclosing proxy's
     * connection. Parameters are bound by their order in the list, which must match the order of
     * the "?" markers in the SQL.
     */
    public class PreparedStatementParameterBuilder {
        private static final String JDBC_PARAM_MARKER = "?";

        private final List<Parameter> parameters = new ArrayList<Parameter>();

        class Parameter {
            int type;
            Object value;

            public Parameter(int type, Object value) {
                this.type = type;
                this.value = value;
            }

            @Override
            public String toString() {
                return new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE).append("type", this.type).append("value", this.value).toString();
            }
        }

        public PreparedStatementParameterBuilder() {
        }

        /**
         * Adds a parameter to the statement. This will be automatically
         * converted to the proper JDBC type.
         * @return StringBuilder The same passed in StringBuilder updated with the question mark character matching to the added parameter.
         */
        public StringBuilder addParameter(StringBuilder statement, Object value) {
            // The value is added first and the marker second, which keeps the value list and the
            // markers in the same order.
            addParameterValue(value);
            return statement.append(JDBC_PARAM_MARKER);
        }

        /**
         * Adds a parameter to the statement with an explicitly specified Types
         * constant specifying the JDBC type
         * @return StringBuilder The same passed in StringBuilder updated with the question mark character matching to the added parameter.
         */
        public StringBuilder addParameter(StringBuilder statement, Object value, int targetSqlType) {
            this.parameters.add(new Parameter(targetSqlType, value));
            return statement.append(JDBC_PARAM_MARKER);
        }

        /**
         * Adds all parameters in the given collection separated by a comma.
         * @return <code>statement</code> with added parameters, for convenience.
         */
        public StringBuilder appendCommaSeperatedParameters(StringBuilder statement, Collection<? extends Object> values) {
            // Each value after the first is preceded by a comma, so three values give "?,?,?". An
            // empty collection leaves the statement as it was.
            boolean firstValue = true;
            for (Object value : values) {
                if (firstValue) {
                    firstValue = false;
                } else {
                    statement.append(',');
                }
                addParameter(statement, value);
            }
            return statement;
        }
        
        /**
         * This method will add the correct number of question marks for each parameters only to the <code>statement</code> <b>without adding the actual parameter values to the
         * fields used for executing the  <code>statement</code></b>.
         * 
         * It is mainly used if no prepared statement is created just for formatting a bind based SQL statement.
         *
         * @return <code>statement</code> with added parameter place-holder, for convenience.
         */
        public StringBuilder appendCommaSeperatedParametersStatementOnly(StringBuilder statement, Collection<? extends Object> values) {
        	// For an empty or null collection nothing is appended. Without this check the capacity
        	// below would be -1 and StrBuilder would reject it.
        	if(CollectionUtils.isNotEmpty(values)) {
        		int size = values.size();
        		// n markers and n-1 commas take 2n-1 characters, for example 3 values give
        		// "?,?,?", which is 5.
        		StrBuilder paramListBuilder = new StrBuilder((size*2) - 1);
        		for (int i = 0; i < size; i++) {
        			// appendSeparator adds a comma only when i > 0.
        			paramListBuilder.appendSeparator(',', i).append(JDBC_PARAM_MARKER);
        		}
        		statement.append(paramListBuilder.toCharArray());
        	}
            return statement;
        }

        /**
         * Adds all parameters in the given array separated by a comma. 
         * @return <code>statement</code> with added parameters, for convenience.
         */
        public StringBuilder appendCommaSeperatedParameters(StringBuilder statement, Object values[]) {
            boolean firstValue = true;
            // A null array throws NullPointerException here.
            for (Object value : values) {
                if (firstValue) {
                    firstValue = false;
                } else {
                    statement.append(',');
                }
                addParameter(statement, value);
            }
            return statement;
        }

        /**
         * Adds a parameter to the statement.
         * @return StringBuilder The same passed in StringBuilder updated with the question mark character matching to the added parameter.
         */
        public StringBuilder addParameter(StringBuilder statement, Long value) { return addParameter(statement, value, Types.BIGINT); }

        /**
         * Adds a parameter to the statement.
         * @return StringBuilder The same passed in StringBuilder updated with the question mark character matching to the added parameter.
         */
        public StringBuilder addParameter(StringBuilder statement, String value) { return addParameter(statement, value, Types.VARCHAR); }

        /**
         * Adds a parameter to the statement.
         * NOTE: Characters are being converted to Strings before added to the statement.
         * @return StringBuilder The same passed in StringBuilder updated with the question mark character matching to the added parameter.
         */
        public StringBuilder addParameter(StringBuilder statement, Character value) { return addParameter(statement, value.toString()); }

        public void addParameterValue(Object value) {
            // NOTE: Characters are internally being converted to Strings before added to the
            // statement.
            if (value instanceof Character) {
                this.parameters.add(new Parameter(Types.VARCHAR, value.toString()));
            } else {
                // Types.OTHER marks the value as untyped, so prepareStatement binds it with
                // setObject and lets the driver infer the type, or binds it as an Oracle ARRAY.
                this.parameters.add(new Parameter(Types.OTHER, value));
            }
        }

        /**
         * creates an oracle Array from the list object and then adds it to the  parameters
         * @param type
         * @param values
         * @throws SQLException
         */
        @SuppressWarnings("unchecked")
		public void addArrayParameterValue(String type, Collection values) throws SQLException {
        	// This needs the proxy's connection to be open already, because the ARRAY is created
        	// on that connection before any statement exists.
        	OracleConnection oconn = connection.unwrap(OracleConnection.class);
            addParameterValue(oconn.createARRAY(type, values.toArray()));
        }

        public void addParameterValues(Object... values) {
            for (Object value : values) {
                addParameterValue(value);
            }
        }

        public void addParameterValues(Collection<Object> values) {
            for (Object value : values) {
                addParameterValue(value);
            }
        }

        public void prepareStatement(PreparedStatement statement) throws SQLException {
            // The buffer is cleared first so that a reused proxy does not log the binds from an
            // earlier call.
            parameterBuilder.setLength(0);
            parameterBuilder.append("prepared statement parameter values [size="+parameters.size()+"]: ");
            parameterBuilder.append(parameters);
            if(log.isDebugEnabled()) {
                log.debug(parameterBuilder.toString());
            }

            // JDBC parameter indexes start at 1.
            int count = 1;
            for(Parameter parameter : this.parameters) {
                try {
                    // Generic and Java object types are bound without an explicit SQL type
                    if(parameter.type == Types.OTHER || parameter.type == Types.JAVA_OBJECT) {
                        // An Oracle ARRAY has to be bound with setArray; this assumes the
                        // statement is an OraclePreparedStatement.
                        if(parameter.value instanceof ARRAY) {
                            ((OraclePreparedStatement)statement).setArray(count, (ARRAY)parameter.value);
                        } else {
                            statement.setObject(count, parameter.value);
                        }
                    }
                    else {
                        statement.setObject(count, parameter.value, parameter.type);
                    }
                } catch (SQLException x) {
                    // The 1-based index of the failing parameter is appended to the message, while
                    // the original exception is kept as the cause.
                    throw new SQLException(x.getMessage() + " - failed to set parameter[" + count + "]", x);
                }
                count++;
            }
        }

        public void reset() { 
            this.parameters.clear(); 
        }

        public void append(PreparedStatementParameterBuilder builder) {
            // Copies the other builder's parameters after this one's, so the SQL text must be
            // appended in the same order (see StringBuilderWithBinds.append).
            this.parameters.addAll(builder.parameters);
        }

        public int size() {
            return this.parameters.size();
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
            .append("parameters", this.parameters)
            .toString();
        }
    }

    // Wraps a string builder together with its bind parameters
    public class StringBuilderWithBinds {

        protected final StringBuilder stringBuilder;
        protected final PreparedStatementParameterBuilder paramBuilder;

        public StringBuilderWithBinds() {
            this.stringBuilder = new StringBuilder(100);
            this.paramBuilder = new PreparedStatementParameterBuilder();
        }

        public StringBuilderWithBinds(StringBuilder stringBuilder, PreparedStatementParameterBuilder paramBuilder) {
            this.stringBuilder = stringBuilder;
            this.paramBuilder = paramBuilder;
        }

        public boolean isEmpty() {
            return this.stringBuilder.length() == 0;
        }

        public void reset() {
            this.stringBuilder.setLength(0);
            this.paramBuilder.reset();
        }

        public StringBuilder getStringBuilder() {
            return this.stringBuilder; 
        }
        public PreparedStatementParameterBuilder getParameterBuilder() { 
            return this.paramBuilder; 
        }

        public void append(StringBuilderWithBinds that) {
            // The SQL text and the binds are appended together so that markers and values stay
            // aligned.
            this.stringBuilder.append(that.getStringBuilder());
            this.paramBuilder.append(that.getParameterBuilder());
        }

        public void appendWithParameterValues(String statement, Object... parameters) {
            this.stringBuilder.append(statement);
            this.paramBuilder.addParameterValues(parameters);
        }

        public void append(String... statement) {
            for (String string : statement) {
                this.stringBuilder.append(string);
            }
        }

        public void addParameterValues(Object... parameters) {
            this.paramBuilder.addParameterValues(parameters);
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
		public void appendMemberOf(String criteria, String arrayTypeName, Collection<? extends Object> values) throws SQLException {
            // The SQL receives a single marker, and the whole collection is bound to it as one
            // Oracle collection of the named type.
            this.stringBuilder.append(criteria).append(" member of ? ");
            this.paramBuilder.addArrayParameterValue(arrayTypeName, (Collection)values);
        }

        public void addParameterValue(Object value) {
            this.paramBuilder.addParameterValues(value);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
            .append("SQL", this.stringBuilder)
            .append("params", this.paramBuilder)
            .toString();
        }

    }

    /**
     * Creates prepared statement proxy.
     */
    protected PreparedProxy() {
        super();
    }

    /**
     * Creates the statement. This overridden implementation creates a
     * <code>PreparedStatement</code>
     * 
     * @param connection
     *            connection to be used
     * @return statement to be used
     * @exception SQLException
     * 
     */
    protected Statement createStatement(Connection connection) throws SQLException, ProxyException {
        try {
            // The SQL is kept in a field so that executeStatement can log it if execution fails.
            sqlStatement = formSQL();
        } catch (Exception ex) {
            throw new ProxyException("Could not create sql", ex);
        }
        if (log.isDebugEnabled()) {
            log.debug("Start_Prepare:" + sqlStatement);
        }
        return connection.prepareStatement(sqlStatement);
    }

    /**
     * Sets parameters in a prepared statement.
     * 
     * @param statement
     *            prepared statement
     * @throws SQLException
     * 
     */
    protected final void prepareStatement(Statement statement) throws SQLException {
        prepareStatement((PreparedStatement) statement);
    }

    /**
     * <p>
     * Set parameters in a prepared statement. This method is called before the
     * prepared statement is executed.
     * </p>
     * 
     * @param statement
     *            prepared statement to initialize
     */
    public abstract void prepareStatement(PreparedStatement statement)
    throws SQLException;

    /**
     * Executes the statement.
     * 
     * @param statement
     *            statement to be use
     * @return result set created by statement
     * @exception SQLException
     * 
     */
    protected final ResultSet executeStatement(Statement statement)
    throws SQLException {
        try {
            // execute() returns false for an update count or for no result; in that case null is
            // returned.
            boolean hasResultSet = ((PreparedStatement) statement).execute();

            if (log.isDebugEnabled()) {
                log.debug("End.");
            }
            if (!hasResultSet) {
                return null;
            }
            return statement.getResultSet();
        }
        catch (Exception ex) {
            // On failure the SQL and the last bound values are logged before the exception is
            // rethrown unchanged.
            log.info("Executed SQL:" + sqlStatement);
            log.info(parameterBuilder.toString());
            throw ex;
        }
    }

}
