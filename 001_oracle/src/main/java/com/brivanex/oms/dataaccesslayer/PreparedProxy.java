/*
 * Runs a proxy's SQL through a JDBC PreparedStatement. createStatement prepares the text from
 * formSQL on the connection, prepareStatement hands binding to the subclass's typed variant, and
 * executeStatement runs it and returns the first result set or null. The inner builder keeps an
 * ordered list of typed values while appending "?" markers to a SQL StringBuilder, so the text and
 * the values stay in step. Its prepareStatement then binds those values by position.
 */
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A proxy to a stored procedure to execute a query which uses a
 * {@link PreparedStatement}
 * 
 */
public abstract class PreparedProxy extends AbstractProxy {

    private static Log log = LogFactory.getLog(PreparedProxy.class);

    /**
     * Non-static inner class, so each builder belongs to a PreparedStatement proxy instance.
     * Binding is positional, so values must be added in the same order as their markers appear in
     * the SQL.
     */
    public class PreparedStatementParameterBuilder {
        private static final String JDBC_PARAM_MARKER = "?";
        
        class Parameter {
            int type;
            Object value;
            
            public Parameter(int type, Object value) {
                super();
                this.type = type;
                this.value = value;
            }
            
            @Override
            public String toString() {
                return ToStringBuilder.reflectionToString(this);
            }
            
        }
        
        private final List<Parameter> parameters = new ArrayList<Parameter>();

        /**
         * Add a generic parameter making java derive the value's type.
         * 
         * @param statement
         * @param value
         * @return
         */
        public StringBuilder addParameter(StringBuilder statement, Object value) {
            // The value is recorded before its marker is appended. Only a Character gets a
            // concrete type (VARCHAR); everything else is recorded as Types.OTHER.
            addParameterValue(value);
            return statement.append(JDBC_PARAM_MARKER);
        }

        /**
         * Allows the caller to overwrite the derived type.
         * 
         * @param statement
         * @param value
         * @param targetSqlType
         * @return
         */
        public StringBuilder addParameter(StringBuilder statement, Object value, int targetSqlType) {
            parameters.add(new Parameter(targetSqlType, value));
            return statement.append(JDBC_PARAM_MARKER);
        }
        
        /**
         * For values [a, b, c] this appends "?,?,?" and records three parameters. An empty
         * collection appends nothing. The loop variable is typed Object, so the Object overload is
         * chosen even for Long or String elements, and those are bound as Types.OTHER rather than
         * BIGINT or VARCHAR.
         */
        public StringBuilder appendCommaSeperatedParameters(StringBuilder statement, Collection<? extends Object> values) {
            boolean firstValue = true; 
            for(Object value : values) {
                if(firstValue) {
                    firstValue = false;
                } else {
                    statement.append(",");
                }
                addParameter(statement, value);
            }
            return statement;
        }

        /**
         * Appends only markers and records no values, so the caller must add the matching values
         * separately, for example with addParameterValues. For size 3 the buffer holds "?,?,?"
         * (capacity 3*2-1 = 5). appendSeparator adds a comma only when i > 0. A null or empty
         * collection appends nothing.
         */
        public StringBuilder appendCommaSeperatedParametersStatementOnly(StringBuilder statement, Collection<? extends Object> values) {
            if (CollectionUtils.isNotEmpty(values) ) {
                final int size = values.size();
                final StrBuilder paramListBuilder = new StrBuilder(size*2 - 1);
                for (int i = 0; i < size; i++) {
                    paramListBuilder.appendSeparator(',', i).append(JDBC_PARAM_MARKER);
                }
                statement.append(paramListBuilder.toCharArray()); 
            }
            return statement;
        }
        
        public StringBuilder appendCommaSeperatedParameters(StringBuilder statement, Object[] values) {
            boolean firstValue = true; 
            for(Object value : values) {
                if(firstValue) {
                    firstValue = false;
                } else {
                    statement.append(",");
                }
                addParameter(statement, value);
            }
            return statement;
        }
        
        /**
         * Overload resolution picks this method only when the argument's static type is Long. The
         * same holds for the String and Character overloads below.
         */
        public StringBuilder addParameter(StringBuilder statement, Long value) {
            return addParameter(statement, value, Types.BIGINT);
        }
        
        public StringBuilder addParameter(StringBuilder statement, String value) {
            return addParameter(statement, value, Types.VARCHAR);
        }
        
        public StringBuilder addParameter(StringBuilder statement, Character value) {
            return addParameter(statement, value.toString());
        }
        
        /**
         * Types.OTHER marks the value for binding without an explicit SQL type, so the driver
         * decides the type from the object.
         */
        public void addParameterValue(Object value) {
            if(value instanceof Character) {
                parameters.add(new Parameter(Types.VARCHAR, value.toString()));
            } else {
                parameters.add(new Parameter(Types.OTHER, value));
            }
        }
        
        public void addParameterValues(Object ...values) {
            for(Object value : values) {
                addParameterValue(value);
            }
        }
        
        public void addParameterValues(Collection<Object> values) {
            for(Object value : values) {
                addParameterValue(value);
            }
        }        
        
        public void prepareStatement(PreparedStatement statement) throws SQLException {
            if(log.isDebugEnabled()) {                
                final StringBuilder builder = new StringBuilder();
                builder.append("prepared statement parameter values [size=" + parameters.size() + "]: ");
                for(Parameter parameter : parameters) {
                    builder.append(ToStringBuilder.reflectionToString(parameter,ToStringStyle.SHORT_PREFIX_STYLE));
                }
                log.debug(builder.toString());
            }
            
            // JDBC parameter indices start at 1.
            int count = 1;
            for(Parameter parameter : parameters) {
                try {
                    // Generic objects are bound without an explicit SQL type so the
                    // driver derives it from the bound object
                    if(parameter.type == Types.OTHER || parameter.type == Types.JAVA_OBJECT) {
                        statement.setObject(count, parameter.value);
                    } else {
                        statement.setObject(count, parameter.value, parameter.type);
                    }
                } catch (SQLException x) {
                    // Adds the failing position to the message and keeps the original exception as
                    // the cause.
                    throw new SQLException(
                            x.getMessage() + " - failed to set parameter[" + count + "]", x);
                }
                count++;
            }
            
        }
        
        /**
         * Clears the recorded values so the builder can collect a fresh set, for example before
         * another execute.
         */
        public void reset() {
            parameters.clear();
        }
        
        /**
         * The other builder's values go after this one's, so its markers must come later in the
         * SQL text.
         */
        public void append(PreparedStatementParameterBuilder builder ) {
            parameters.addAll(builder.parameters);
        }
        
        public int size(){
            return parameters.size();
        }
    }

    protected PreparedProxy() {
		super();
	}

	@Override
	protected Statement createStatement(final Connection connection) throws SQLException, ProxyException {
		String sql;
        try {
			// AbstractProxy reuses a prepared statement across executes and only calls this method
			// when none exists yet, so the SQL prepared here is the text used for every later
			// execute.
			sql = formSQL();
		} catch (Exception ex) {
		    throw new ProxyException("Could not create sql", ex);
		}
        if(log.isDebugEnabled()) {
            log.debug("Start_Prepare:" + sql);
        }
		return connection.prepareStatement(sql);
	}

	@Override
	protected final void prepareStatement(final Statement statement) throws SQLException {
		// The cast holds for statements produced by this class's createStatement, which always
		// returns a PreparedStatement.
		prepareStatement((PreparedStatement)statement);
	}
	
	/**
	 * Use this to prepare the statement, pulling the value of 
	 * the attributes from the parameters
	 * @param statement
	 * @throws SQLException 
	 */
    public abstract void prepareStatement(PreparedStatement statement) throws SQLException;

    @Override
    protected final ResultSet executeStatement(final Statement statement) throws SQLException {
		// execute returns true only when the first result is a ResultSet. For updates or calls
		// without rows it returns false and this method returns null. AbstractProxy still records
		// that null, and its close logic skips null result sets.
		final boolean hasResultSet = ((PreparedStatement)statement).execute();
        if (log.isDebugEnabled()) {
            log.debug("End.");
        }
		if (hasResultSet) {
		    return statement.getResultSet();
		} else {
		    return null;
		}
	}

}
