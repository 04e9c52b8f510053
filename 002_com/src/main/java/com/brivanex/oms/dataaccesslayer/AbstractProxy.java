package com.brivanex.oms.dataaccesslayer;

import com.brivanex.oms.OMSException;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for JDBC proxies. It owns one connection, one statement and the result sets it
 * returned; close or closeQuietly gives them back and returns the connection to the pool.
 */
public abstract class AbstractProxy implements StoredProcedureProxy
{
    private static final Log LOG = LogFactory.getLog(AbstractProxy.class);
    private static final String OSM_DEFAULT_DATASOURCE_JNDI_NAME = "mslv/oms/oms1/internal/jdbc/DataSource";
    private static final int JDBC_CONNECTION_CHECK_TIMEOUT_SECS = 2;
    private static final String CLIENT_INFO_SOLUTION_KEY = "CLIENTCONTEXT.Comms_OrderManagement_Solution";
    private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector("sql", AbstractProxy.class);
    // scaling optimization for number of rows returned by one fetch from db
    // (the less, the more round trips to db, but less memory allocation)
    private static final int MIN_FETCH_SIZE = 10;
    private static final int INITAL_FETCH_SIZE = 100;
    private static final int MAX_FETCH_SIZE = 1000;
    /**
     * Static and shared by every proxy in the process; setGlobalFetchSize keeps it within 10 to
     * 1000.
     */
    private static int globalFetchSize = INITAL_FETCH_SIZE;
    private Statement statement = null;
    private int queryTimeout = 0;
    private final Set<ResultSet> resultSets = new HashSet<ResultSet>();
    /**
     * Holds one DataSource per thread, so a stale lookup is cleared only for the thread that hit
     * the error.
     */
    private static ThreadLocal<DataSource> dataSources = new ThreadLocal<DataSource>();
    protected Connection connection = null;
    protected boolean readOnly = false;

    // to detect for definitely finished instances that were not closed before
    private boolean closed = false;

    public AbstractProxy()
    {
    }

    public AbstractProxy( Connection conn )
    {
        setConnection( conn );
    }

    // To save connection time, we may reuse the connection from the enclosing proxy object;
    // open ResultSets and the Statement of the predecessor are closed first. If the connection
    // turns out to be dead, it is dropped, leaving it to be reinstantiated on demand
    public AbstractProxy( AbstractProxy predecessorProxy )
    {
        // ensure closing anything from the outer connection that may be left over and is not used on
        // this inner connection
        if( predecessorProxy != null && predecessorProxy.connection != null )
        {
            // Kept in a local because closeQuietly on the predecessor sets its connection field to
            // null.
            Connection inheritedConnection = predecessorProxy.connection;
            // close any open ResultSet of the predecessor before reusing the connection
            predecessorProxy.closeResultSets();
            try
            {
                //close the statement, if not done by closing the connection;
                //an exception indicates the connection may be dead (then close all and return)
                try
                {
                    if( predecessorProxy.statement != null && !predecessorProxy.statement.isClosed() )
                    {
                        predecessorProxy.statement.close();
                    }
                }
                catch( SQLException sqlException )
                {
                    // we may assume the connection will die , so close the whole predecessor
                    // later obtain a new one in this proxy
                    if( !inheritedConnection.isValid( JDBC_CONNECTION_CHECK_TIMEOUT_SECS ) )
                    {
                        if( LOG.isWarnEnabled() )
                        {
                            LOG.warn( "Could not reuse database connection. Connection check timed out. "
                                      + "Database proxy initialization (with new connection) deferred to first access" );
                        }
                        // The predecessor's connection is closed and not taken over, so this proxy
                        // starts with no connection and getConnection obtains a new one later.
                        predecessorProxy.closeQuietly();
                        return;
                    }
                }
                // finally reuse the connection
                if( inheritedConnection != null && !inheritedConnection.isClosed() )
                {
                    // Both proxies now refer to the same connection; whichever one closes first
                    // returns it to the pool.
                    setConnection( inheritedConnection );
                }
            }
            catch( SQLException sqlEx )
            {
                if( LOG.isWarnEnabled() )
                {
                    LOG.warn( "SQLException caught while transfering the database connection. ", sqlEx );
                }
                // make sure, this does not leave any pending objects
                predecessorProxy.closeQuietly();
            }
        }

        if( connection == null )
        {
            if( LOG.isWarnEnabled() )
            {
                LOG.warn( "Database connection take-over from a predecessor proxy not possible" );
            }
            // otherwise, we remain here without a connection; it is obtained on first access
        }
    }

    protected abstract String formSQL()
        throws Exception;

    protected abstract Statement createStatement( Connection connection )
        throws SQLException, ProxyException;

    protected abstract void prepareStatement( Statement statement )
        throws SQLException;

    @Override
    public Connection getConnection()
        throws SQLException
    {
        // The connection is obtained lazily. Any failure clears this thread's cached DataSource
        // and retries the lookup once, since a stale JNDI reference can follow a pool reconnect.
        if( connection == null )
        {
            try
            {
                connection = getDataSource().getConnection();
            }
            catch( Throwable x )
            {
                // taking JNDI stale reference error as indicator
                // that connection pool has been replaced by reconnect since
                // datasource refrence was fetched.
                // In case of reconnect we need to refetch datasource
                dataSources.set( null );

                try
                {
                    connection = getDataSource().getConnection();
                }
                catch( SQLException x1 )
                {
                    dataSources.set( null );
                    // The cache is cleared again, so the next call does a fresh lookup as well.
                    throw x1;
                }
                catch( Throwable t )
                {
                    dataSources.set( null );
                    throw new RuntimeException( t );
                }

            }
        }
        return connection;
    }

    private void initializeConnectionClientContext()
        throws SQLClientInfoException
    {
        // This method is never called within the code shown.
        final String solutionContextId = String.valueOf( SolutionContext.getSolutionContext() );
        connection.setClientInfo( CLIENT_INFO_SOLUTION_KEY, String.valueOf( solutionContextId ) );
    }

    private DataSource getDataSource()
    {
        DataSource result = dataSources.get();
        if( result == null )
        {
            InitialContext ic;
            try
            {
                ic = new InitialContext();
                result = (DataSource)ic.lookup( OSM_DEFAULT_DATASOURCE_JNDI_NAME );
                dataSources.set( result );
                // The InitialContext is closed only after a successful lookup; on a
                // NamingException it is not closed.
                ic.close();
            }
            catch( NamingException ex )
            {
                dataSources.set( null );
                if( LOG.isWarnEnabled() )
                {
                    LOG.warn( "DataSource connection to database could not be found." );
                }
                // Lookup failures are raised as ExceptionInInitializerError, an Error and not an
                // SQLException, even though no class initialization is involved.
                throw new ExceptionInInitializerError( ex );
            }
            if( result == null )
            {
                if( LOG.isWarnEnabled() )
                {
                    LOG.warn( "DataSource connection to database could not be found." );
                }
                throw new ExceptionInInitializerError( "Datasource not found" );
            }
        }
        return result;
    }

    /**
     * Set the database connection and close an existing default connection if there is one.
     * @param conn
     */
    public void setConnection( Connection conn )
    {
        // Replacing a different open connection closes it first, so it is not leaked from the
        // pool. Passing the same connection again keeps it open.
        if( this.connection != null && this.connection != conn )
        {
            if( LOG.isWarnEnabled() )
            {
                LOG.warn( MessageFormat.format("In class {0}, an SQL Connection was not closed after use. It will now be closed.", this.getClass().getName()) );   
            }            
            try
            {
                connection.close();
            }
            catch( final SQLException e )
            {
            }
            catch( Throwable th )
            {
                if( LOG.isWarnEnabled() )
                {
                    LOG.warn( "Unknown exception thrown, message=can not return connection to pool: " + th.getMessage() );
                }
            }
            finally
            {
                connection = null;
                statement = null;
            }
        }
        connection = conn;
    }

    /**
     * On any failure the statement is closed and the connection is returned to the pool, then a
     * ProxyException is thrown with the cause kept. On success both stay open until close is
     * called.
     */
    @Override
    public ResultSet execute()
        throws ProxyException
    {
        ResultSet result = null;
        try
        {
            result = innerExecute();
            return result;
        }
        catch( Exception ex )
        {
            if( ex instanceof SQLException )
            {
                SQLException sql = (SQLException)ex;
                // Subclasses can override shouldLog to suppress warnings for expected error codes;
                // the exception is still thrown.
                if( shouldLog( sql.getErrorCode() ) )
                {
                    if( LOG.isWarnEnabled() )
                    {
                        LOG.warn( MessageFormat.format( "SQL Exception {0} : {1}", ( (SQLException)ex ).getMessage(), ex.toString() ) );
                    }
                }
            }
            if( statement != null )
            {
                try
                {
                    statement.close();
                }
                catch( final SQLException e )
                {
                }
                catch( Throwable th )
                {
                    if( LOG.isWarnEnabled() )
                    {
                        LOG.warn( "Unknown exception thrown, message=can not close the statement: "
                                  + th.getMessage() );
                    }
                }
                finally
                {
                    statement = null;
                }
            }
            if( connection != null )
            {
                try
                {
                    connection.close();
                }
                catch( SQLException e )
                {
                }
                catch( Throwable th )
                {
                    if( LOG.isWarnEnabled() )
                    {
                        LOG.warn( "Unknown exception thrown, message=can not return connection to pool: "
                                  + th.getMessage() );
                    }
                }
                finally
                {
                    connection = null;
                }
            }
            if( ex instanceof ProxyException )
            {
                throw (ProxyException)ex;
            }
            throw new ProxyException( ex.getMessage(), ex );
        }
    }

    /**
     * Executes the proxy logic without closing the connection. WARNING: it is
     * the duty of the caller to close a connection by calling the close-, or
     * closeQuietly-Method of the proxy, which will otherwise result in a
     * connection pool dead lock!
     */
    public final ResultSet executeWithoutClosingConnection()
        throws ProxyException
    {
        ResultSet result = null;
        try
        {
            result = innerExecute();
            return result;
        }
        catch( Exception ex )
        {
            if( statement != null )
            {
                try
                {
                    statement.close();
                }
                catch( final SQLException e )
                {
                }
                catch( Throwable th )
                {
                    if( LOG.isWarnEnabled() )
                    {
                        LOG.warn( "Unknown exception thrown, message=can not close the statement: "
                                  + th.getMessage() );
                    }
                }
                finally
                {
                    statement = null;
                }
            }
            if( ex instanceof ProxyException )
            {
                throw (ProxyException)ex;
            }
            throw new ProxyException( ex.getMessage(), ex );
        }
    }

    /**
     * The timer covers statement creation, binding and execution. A statement that already exists
     * is reused, and the fetch size and timeout are applied again on every call.
     */
    private ResultSet innerExecute()
        throws Exception
    {
        // get the "global" proposed value (may be overridden by subclasses)
        int fetchSize = getFetchSize();
        getConnection();

        // formSQL is called here only for the timer label; CallableProxy calls it again when it
        // creates the statement.
        ExecutionStatsTimer t = STATS.startTimer( formSQL() );
        final ResultSet result;
        try
        {
            if( this.statement == null )
            {
                this.statement = this.createStatement( this.connection );
            }

            this.statement.setFetchSize( fetchSize );
            this.statement.setQueryTimeout( this.queryTimeout );

            this.prepareStatement( this.statement );

            result = this.executeStatement( this.statement );
        }
        finally
        {
            t.stop();
        }
        // Every returned result set is tracked so that close can release it, even a null one from
        // callables that have no output.
        resultSets.add( result );
        return result;
    }

    /**
     * Closes the proxy (that is, the statement, the result set and the returns
     * the connection to the pool). This method should be called after using the
     * proxy to make sure that resources are released. In order to catch
     * exceptions when closing the connections, clients should make sure to use
     * the closeQuietly method instead.
     *
     * @throws ProxyException -
     *             in case any of these resources could not be closed
     *             nicely
     */
    @Override
    public final void close()
        throws ProxyException
    {
        ProxyException proxyEx = null;
        closeResultSets();
        if( this.statement != null )
        {
            try
            {
                this.statement.close();
            }
            catch( SQLException ex )
            {
                proxyEx = new ProxyException( "can not close the statement", ex );
            }
            catch( Throwable th )
            {
                if( LOG.isWarnEnabled() )
                {
                    LOG.warn( "Unknown exception thrown, message=can not close the statement: " + th.getMessage() );
                }
            }
            finally
            {
                this.statement = null;
            }
        }
        if( connection != null )
        {
            try
            {
                connection.close();
            }
            catch( SQLException ex )
            {
                proxyEx = new ProxyException( "can not return connection to pool", ex );
            }
            catch( Throwable th )
            {
                if( LOG.isWarnEnabled() )
                {
                    LOG.warn( "Unknown exception thrown, message=can not return connection to pool: " + th.getMessage() );
                }
            }
            finally
            {
                connection = null;
            }
        }

        this.closed = true;

        if( proxyEx != null )
        {
            throw proxyEx;
        }
    }

    public void closeResultSets()
    {
        // Closed result sets are not removed from the set, so closing them again later is harmless
        // because of the isClosed check.
        for( ResultSet rs : resultSets )
        {
            closeResultSetDelegate( rs );
        }
    }

    /**
     * Removes the result set from tracking and closes it; one this proxy does not own is still
     * closed, with a warning logged.
     */
    public void closeResultSet( ResultSet rs )
    {
        if( resultSets.contains( rs ) )
        {
            resultSets.remove( rs );
        }
        else
        {
            if( LOG.isWarnEnabled() )
            {
                LOG.warn( "closeResultSet called on wrong " + this.getClass().getCanonicalName()
                          + " object. Closing ResultSet anyways" );
            }
        }
        closeResultSetDelegate( rs );
    }

    private void closeResultSetDelegate( ResultSet rs )
    {
        try
        {
            if( rs != null && !rs.isClosed() )
            {
                rs.close();
            }
        }
        catch( SQLException e )
        {
            if( LOG.isWarnEnabled() )
            {
                LOG.warn( "SQLException caught while closing a non-closed ResultSet", e );
            }
        }
    }

    /**
     * For database connection pooling issues, the closeQuietly function
     * catches exceptions when closing a connection.
     */
    @Override
    public final void closeQuietly()
    {
        try
        {
            close();
        }
        catch( ProxyException proxyEx )
        {
            if( LOG.isWarnEnabled() )
            {
                Class<? extends AbstractProxy> myClass = this.getClass();
                String myClassName = myClass.getName();
                /*
                 * we need to use <code>StringBuilder.toString()</code>
                 * instead of <code>String.concat</code> since proxyEx
                 * may not have a localized message
                 */
                StringBuilder sb = new StringBuilder();
                sb.append( "Error while returning the database connection to the pool after executing a query of type " );
                sb.append( myClassName ).append( ". The reported error was:" ).append( SystemUtils.LINE_SEPARATOR );
                sb.append( proxyEx.getLocalizedMessage() );
                LOG.warn( sb.toString(), proxyEx );
            }
        }
    }

    // implemented by subclasses to run the prepared statement
    protected abstract ResultSet executeStatement( Statement statement )
        throws SQLException, ProxyException;

    /**
     * Return a hint to the fetch size that is to be used for the select
     * operation implemented by this proxy.
     * <p>
     * The fetchSize tells the driver how many rows to retrieve from the
     * database per round trip and keep in memory at the application server.
     * </p>
     * <p>
     * By default the global fetch size is returned; subclasses may override
     * this for queries with known result sizes.
     * </p>
     *
     * @return the default value of the fetches for this proxy.
     */
    protected int getFetchSize()
    {
        return globalFetchSize;
    }

    /**
     * This method creates a new global fetch size by either abiding by
     * the limits of fetchSize (from MIN_FETCH_SIZE to MAX_FETCH_SIZE) or
     * using the respective limit, if fetchSize is not within those.
     * 
     * @param fetchSize
     */
    static void setGlobalFetchSize( int fetchSize )
    {
        if( fetchSize < MIN_FETCH_SIZE )
        {
            globalFetchSize = MIN_FETCH_SIZE;
        }
        else if( fetchSize > MAX_FETCH_SIZE )
        {
            globalFetchSize = MAX_FETCH_SIZE;
        }
        else
        {
            globalFetchSize = fetchSize;
        }
    }

    /**
     * Finalize the proxy (reporting of unclosed proxy objects only).
     *
     * @throws Throwable
     */
    @Override
    protected void finalize()
        throws Throwable
    {
        // Only reports proxies that were never closed; it releases nothing.
        if( !this.closed && LOG.isTraceEnabled() )
        {
            LOG.trace( "While garbage-collecting the database proxy of type " + this.getClass().getName()
                       + " it was detected that the proxy object was not previously closed" );
        }
        super.finalize();
    }

    /**
     * Identifies whether a {@link SQLException} should be logged as warnings, i.e. it is
     * not an error code of a "do nothing" statement or a detail of a PL/SQL block and
     * that can be ignored. This method returns <code>true</code> by default and can 
     * be overwritten in concrete proxies where database error number can be suppressed
     * when writing warnings.
     * @param sqlErrorCode The {@link SQLException} error code.
     * @return <code>true</code> to allow logging, <code>false</code> to suppress logging.
     */
    protected boolean shouldLog( int sqlErrorCode )
    {
        return true;
    }

    protected void setTypeClass( Connection connection, Class<?> clazz, String typeName )
        throws SQLException
    {
        Map<String, Class<?>> map = connection.getTypeMap();
        // Type names are stored in upper case, and the map is written back only when the mapping
        // actually changes.
        if( !clazz.equals( map.get( typeName.toUpperCase() ) ) )
        {
            map.put( typeName.toUpperCase(), clazz );
            connection.setTypeMap( map );
        }
    }

    public static void closeQuietly( StoredProcedureProxy proxy )
    {
        if( proxy != null )
        {
            try
            {
                proxy.close();
            }
            catch( ProxyException x )
            {
                if( LOG.isWarnEnabled() )
                {
                    LOG.warn( "Failed to close db proxy", x );
                }
            }
        }
    }

    /**
     * Throws a NullPointerException if no statement has been created yet, or after close or a
     * failed execute. Cancel errors are reported as false.
     */
    public boolean cancelStatement()
        throws SQLException
    {
        try
        {
            if( !this.statement.isClosed() )
                this.statement.cancel();
        }
        catch( SQLException e )
        {
            return false;
        }
        return true;
    }

    public void setQueryTimeout( int seconds )
        throws SQLException
    {
        // Takes effect on the next execute, when it is applied to the statement.
        this.queryTimeout = seconds;
    }

    /**
     * Reads a CLOB object, i.e., a string with "unlimited" length.
     *
     * @param clob The CLOB to read from
     * @return The CLOBs contents or <code>null</code> if clob parameter value is
     * <code>null</code>.
     *
     * @throws OMSException
     */
    public static String readClob( final Clob clob )
        throws OMSException
    {
        // Reads the whole CLOB into memory, 4096 characters at a time. An error while closing the
        // reader is raised even if the read itself succeeded.
        if( clob == null )
        {
            return null;
        }
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader( clob.getCharacterStream() );
            final char[] cBuf = new char[4096];
            final StringBuffer buf = new StringBuffer();
            int read = -1;
            while( ( read = reader.read( cBuf ) ) != -1 )
            {
                buf.append( cBuf, 0, read );
            }
            return buf.toString();
        }
        catch( SQLException e )
        {
            throw new OMSException( "SQLException thrown while reading CLOB data from database.", e );
        }
        catch( final IOException e )
        {
            throw new OMSException( "IOException thrown while reading CLOB data from database.", e );
        }
        finally
        {
            if( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch( final IOException e )
                {
                    throw new OMSException( "IOException thrown while closing stream.", e );
                }
            }
        }
    }

}
