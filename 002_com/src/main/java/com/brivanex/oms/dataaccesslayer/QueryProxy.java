package com.brivanex.oms.dataaccesslayer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plain SQL statement.
 *
 */
public abstract class QueryProxy extends AbstractProxy {

    private static Log LOG = LogFactory.getLog(QueryProxy.class);

    /**
     * Creates new query proxy.
     */
    protected QueryProxy() {
        super();
    }

    /**
     * Creates new query proxy linked to previously created proxy.
     * @param predecessorProxy
     */
    protected QueryProxy(AbstractProxy predecessorProxy) {
        super(predecessorProxy);
    }

    /**
     * Sets parameters in a prepared statement. Method does nothing, since we
     * are using plain SQL Statement.
     * 
     * @param statement
     *            statement to be used
     * @see #prepareStatement(java.sql.Statement)
     */
    protected void prepareStatement(Statement statement) { }

    /**
     * Creates the statement. This overridden implementation creates a
     * <code>Statement</code>
     * 
     * @param connection
     *            connection to be used
     * @return statement to used
     * @exception SQLException
     * 
     * @see #createStatement(java.sql.Connection)
     */
    protected Statement createStatement(Connection connection)
    throws SQLException {
        return connection.createStatement();
    }

    /**
     * Executes the statement.
     * 
     * @param statement
     *            statement to be use
     * @return result set created by statement
     * @exception java.sql.SQLException
     * 
     * @see #executeStatement(java.sql.Statement)
     */
    protected final ResultSet executeStatement(Statement statement)
    throws SQLException, ProxyException {
        // The SQL is built when the statement is executed, not when it is created, which is the
        // reverse of PreparedProxy.
        String sql;
        try {
            sql = formSQL();
        }
        catch (Exception ex) {
            throw new ProxyException("Could not create sql", ex);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Start:" + sql);
        }
        // The return value of execute is ignored; getResultSet returns null when the statement
        // produced an update count instead of rows.
        statement.execute(sql);
        if (LOG.isDebugEnabled()) {
            LOG.debug("End.");
        }
        return statement.getResultSet();
    }

    /**
     * Create simple proxy from the given SQL.
     * 
     * @param sql
     *            SQL to be used by the proxy
     * @return query proxy
     */
    public static QueryProxy makeProxy(final String sql) {
        // The SQL string is captured as it is and executed without bind parameters, so any values
        // in it must already be part of the text.
        return new QueryProxy() {
            protected String formSQL() throws Exception {
                return sql;
            }
        };
    }

    /**
     * Create simple proxy linked to previously created proxy.
     * 
     * @param sql SQL to be used by the proxy
     * @param predecessorProxy
     * @return query proxy
     */
    public static QueryProxy makeProxy(final String sql, AbstractProxy predecessorProxy) {
        // The predecessor is passed to AbstractProxy, which decides how the two proxies are
        // linked.
        return new QueryProxy(predecessorProxy) {
            protected String formSQL() throws Exception {
                return sql;
            }
        };
    }

}
