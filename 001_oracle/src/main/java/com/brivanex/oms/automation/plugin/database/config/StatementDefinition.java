package com.brivanex.oms.automation.plugin.database.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.util.Validate;

/**
 * StatementDefinition encapsulates the information necessary for DatabasePlugin to construct a JDBC
 * Statement and execute it. This includes a sequence of ParameterDefinition objects
 * for setting parameters in the statement and a sequence of ResultSetDefinition objects
 * for capturing returned results from the statement.
 * <p>
 * A StatementDefinition represents either a query statement, an update statement or a callable statement. A
 * query statement is just a java.sql.Statement.
 * A callable statement is used to execute a stored procedure or function call. An update statement is also
 * a java.sql.Statement but is used to execute a DML statement.</p>
 */
public abstract class StatementDefinition {
    
    private final List<ParameterDefinition> parameterDefs = new ArrayList<ParameterDefinition>();
    private final List<ResultSetDefinition> resultSetDefs = new ArrayList<ResultSetDefinition>();
    private final Set<BindPath> bindPaths = new HashSet<BindPath>();
    private final List<ExceptionHandlingDefinition> exceptionHandlingDefinitions = new ArrayList<ExceptionHandlingDefinition>();
    
    /**
     * -1 means no query timeout was configured; the value is in seconds.
     */
    private int timeout = -1;
    private String sql;
    private boolean isCall;
    
    /**
     * setSQL and setCall share one sql field, so whichever runs last decides both the text and
     * whether a CallableStatement is used.
     */
    void setSQL(final String sql) {
        Validate.notEmpty(sql, "Empty/null SQL statement [{0}] is illegal.", sql);
        this.sql = sql;
        this.isCall = false;
    }
    
    /**
     * Get SQL statement defined with this StatementDefinition.
     * @return SQL statement.
     */
    public String getSQL() { return sql; }
    
    /**
     * A null definition is dropped without notice; the list keeps insertion order, which is the
     * order result sets are processed.
     */
    void addResultSetDefinition(final ResultSetDefinition rsDef) {
        if (rsDef != null) resultSetDefs.add(rsDef);
    }

    /**
     * Indicates whether this StatementDefinition represents a callable statement and thus should
     * be executed with a java.sql.CallableStatement; a CallableStatement
     * is necessary to call stored procedures or functions in the database.
     * @return true if it is a callable statement - otherwise false (uses java.sql.Statement or java.sql.PreparedStatement).
     */
    public boolean isCall() { return isCall; }
    
    /**
     * Parameter order is the order of the JDBC placeholders, so a definition's list position
     * decides its index, starting at 1. The returned list is the live list, not a read-only view.
     */
    void addParameterDefinition(final ParameterDefinition paramDef) {
        if (paramDef != null) parameterDefs.add(paramDef);
    }

    /**
     * Get parameter definitions.
     * @return Ordered list of ParameterDefinition objects. Result is never null.
     */
    public List<ParameterDefinition> getParameterDefinitions() { return parameterDefs; }
    
    /**
     * A set, so a bind path added twice is recorded once.
     */
    void addBindPath(final BindPath path) {
        if (path != null) bindPaths.add(path);
    }

    /**
     * Get bind object paths of the bind objects associated with this StatementDefinition.
     *
     * @return Bind object paths. Result is never null.
     */
    public Set<BindPath> getBindPaths() { return Collections.unmodifiableSet(bindPaths); }

    /**
     * Get result set definitions.
     * @return Ordered list of ResultSetDefinition objects. Result is never null.
     */
    public List<ResultSetDefinition> getResultSetDefinitions() {
        return Collections.unmodifiableList(resultSetDefs);
    }

    void setCall(final String sql) {
        Validate.notEmpty(sql, "Empty/null SQL statement [{0}] is illegal.", sql);
        this.sql = sql;
        this.isCall = true;
    }
    
    void addExceptionHandlingDefinition(final ExceptionHandlingDefinition exceptionHandlingDef) {
        if (exceptionHandlingDef != null) exceptionHandlingDefinitions.add(exceptionHandlingDef);
    }

    /**
     * Get exception handling definitions.
     * @return Ordered list of ExceptionHandlingDefinition objects. Result is never null.
     */
    public List<ExceptionHandlingDefinition> getExceptionHandlingDefinitions() {
        return Collections.unmodifiableList(exceptionHandlingDefinitions);
    }

    /**
     * Get exception handling definition for specified exception.
     * @param clazz The exception class for which the handling definition will be returned.
     * @return The exception handling definition, or null if no definition has been specified for the exception.
     */
    public ExceptionHandlingDefinition getExceptionHandlingDefinition(final Class clazz)
    {
        ExceptionHandlingDefinition result = null;
        // The first matching definition in insertion order wins, including a superclass match, so
        // a general handler added before a specific one hides it. The isAssignableFrom test
        // already covers equality.
        for (ExceptionHandlingDefinition test : getExceptionHandlingDefinitions()) {
            if (test.getExceptionClass().equals(clazz) || test.getExceptionClass().isAssignableFrom(clazz)) {
                result = test;
                break;
            }
        }
        return result;
    }

    /**
     * Sets the number of seconds that the database will wait for this statement to execute before timing out.
     * @param timeout Timeout in seconds.
     */
    void setTimeout(int timeout) { this.timeout = timeout; }

    /**
     * Get query timeout, as a limit to the number of seconds that a statement can execute
     * @return Query timeout, as a limit to the number of seconds that a statement can execute. -1 means that query timeout has not been set.
     */
    public int getTimeout() { return timeout; }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() { return sql; }
}
