package com.brivanex.oms.dataaccesslayer;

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
 * Abstract superclass for proxies to pl/sql packages
 * 
 */
public abstract class AbstractProxy implements StoredProcedureProxy{

	private static final Log LOG = LogFactory.getLog(AbstractProxy.class);

    private static final String OSM_DEFAULT_DATASOURCE_JNDI_NAME = "mslv/oms/oms1/internal/jdbc/DataSource";
    private static final int JDBC_CONNECTION_CHECK_TIMEOUT_SECS = 2;
    private static final String CLIENT_INFO_SOLUTION_KEY = "CLIENTCONTEXT.Comms_OrderManagement_Solution";    
	
	private static final ExecutionStatsCollector STATS =  
			 ExecutionStats.getCollector("sql", AbstractProxy.class);
	
    private static final int MIN_FETCH_SIZE = 10;
    private static final int INITAL_FETCH_SIZE = 100;
    private static final int MAX_FETCH_SIZE = 1000;
    private static int globalFetchSize = INITAL_FETCH_SIZE;
	
	private Statement statement = null;
	private final Set<ResultSet> resultSets = new HashSet<ResultSet>();
	private static ThreadLocal<DataSource> dataSources = new ThreadLocal<DataSource>();
	
	/**
	 * The connection to use for accessing the database
	 */
	protected Connection connection = null;
	
	/**
	 * Is this a read-only proxy.
	 */
	protected boolean readOnly = false;

    /*
     * This flag is currently used for logging debugging information only
     */
    private boolean closed=false;
	
	/**
	 * Constructor
	 */
	public AbstractProxy() {		
	}

    /**
     * Constructor which also accepts an existing SQL DB connection to use.
     * 
     * @param conn
     *            An SQL DB Connection
     */
    public AbstractProxy(final Connection conn) {
        setConnection(conn);
    }
    
    /**
     * Constructor which also accepts an existing proxy object and tries to
     * retain any open existing DB connection from it.
     * 
     * @param predecessorProxy
     *            An existing proxy (of <b>any</b> type)
     */
    public AbstractProxy(final AbstractProxy predecessorProxy) {
        // The predecessor's result sets and statement are closed here, but its connection field is
        // left set, so the predecessor must not be closed afterwards or it would close the
        // connection this proxy now uses.
        if (predecessorProxy != null && predecessorProxy.connection != null) {
            final Connection inheritedConnection = predecessorProxy.connection;
            /*
             * Just in case not all resultsets were closed by the caller
             */
            predecessorProxy.closeResultSets();
            try {

                try {
                    if (predecessorProxy.statement != null && !predecessorProxy.statement.isClosed()) {
                        predecessorProxy.statement.close();
                    }
                } catch (final SQLException sqlException) {
                    /*
                     * A database connection timeout can be the reason for
                     * throwing a SQLException while trying to close a statement
                     */
                    if (!inheritedConnection.isValid(JDBC_CONNECTION_CHECK_TIMEOUT_SECS)) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Could not reuse database connection. Connection check timed out. "
                                    + "Database proxy initialization (with new connection) deferred to first access");
                        }
                        predecessorProxy.closeQuietly();
                        // Returning here leaves this proxy without a connection, so getConnection
                        // opens a fresh one on first use.
                        return;
                    }
                }

                // A connection closed since the predecessor used it is not adopted, which again
                // leaves the connection to be fetched lazily.
                if (inheritedConnection != null && !inheritedConnection.isClosed()) {
                    this.setConnection(inheritedConnection);
                }

            } catch (final SQLException sqlEx) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("SQLException caught while transfering the database connection. ", sqlEx);
                }
                predecessorProxy.closeQuietly();
            }
        }
        if (this.connection == null && LOG.isWarnEnabled()) {
            LOG.warn("Database connection take-over from a predecessor proxy not possible");
        }
    }

	//abstract methods
    /**
     * Use this to prepare the statement, pulling the value of 
     * the attributes from the parameters
     * @param statement
     * @throws SQLException 
     */
    protected abstract void prepareStatement(Statement statement) throws SQLException;
    
    /**
     * Forms the SQL to be executed by this proxy.
     * @return generated sql string
     */
    protected abstract String formSQL() throws Exception;

    /**
     * @return {@link PreparedStatement}, or
     *         {@link CallableStatement} 
     */
    protected abstract Statement createStatement(final Connection connection) throws SQLException, ProxyException;

	/** 
	 * This method finds an available connection and returns it to calling process.
	 * If obtaining a connection fails, the cached datasource is discarded and the
	 * lookup and connection attempt are retried once.
	 * @return Connection object.
	 */
	public Connection getConnection() throws SQLException {
		if (connection == null) {
		    try {
		        // The connection is fetched only once per proxy and reused by every later call
		        // until close or setConnection replaces it.
		        connection = getDataSource().getConnection();
		    } catch (Throwable x) {
		        // Failure to get connection is always exceptional
		    	// So, destroy the datasource and try again. If it fails again 
		    	// then bubble the exception.
		        dataSources.set(null);
		        try {
		            connection = getDataSource().getConnection();
		        } catch (SQLException x2) {
		            dataSources.set(null);
		            throw x2;
		        } catch (Throwable x2) {
		            dataSources.set(null);
		            // Non-SQL failures are wrapped so the method still only declares SQLException.
		            throw new RuntimeException(x2);
		        }
		    }
		}
		return connection;
	}
	
    /**
     * The solution context is passed as client info on the connection; a null context is sent as
     * the text "null" by String.valueOf.
     */
    private void initializeConnectionClientContext() throws SQLClientInfoException {
        String solutionContextId = String.valueOf(SolutionContext.getSolutionContext());
        connection.setClientInfo(CLIENT_INFO_SOLUTION_KEY, String.valueOf(solutionContextId));
    }
	
	private DataSource getDataSource() {
		// The datasource is cached per thread, so each thread does its own lookup and a reset on
		// one thread leaves the others untouched.
		DataSource result = dataSources.get();
		if(result == null) {
			try {
				InitialContext ic = new InitialContext();
				result = (DataSource) ic.lookup(OSM_DEFAULT_DATASOURCE_JNDI_NAME);
				dataSources.set(result);
				ic.close();
			} catch (NamingException ex) {
				dataSources.set(null);
		           if (LOG.isWarnEnabled()) {
	                    LOG.warn("DataSource connection to database could not be found.");
	                }
	                // Lookup failures surface as an Error, not an exception, so callers catching
	                // Exception in getConnection's retry path still reach the Throwable handlers.
	                throw new ExceptionInInitializerError(ex);
				
			}
			if(result == null){
	            if (LOG.isWarnEnabled()) {
	                LOG.warn("DataSource connection to database could not be found.");
	            }
				throw new ExceptionInInitializerError("Datasource not found");
			}
		}
		return result;

	}

	
	/**
	 * gives an already open connection to use for executing the sql for this proxy.
	 * if not set prior to calling execute(), the execute method uses getConnection()
	 * to create its own connection when it needs to execute the sql and assigns that
	 * to it. But it does getConnection only when it is trying to bind the values into
	 * the variables and execute the generated pl/sql. If the caller has to do other
	 * things on the variables in the proxy before execute, it will first need to call
	 * getConnection, and then do what it wants to do with the proxy's variables, and
	 * then set that connection into the proxy.
	 * in order to set a connection a caller would do:
	 * <p>
	 * <code>
	 *  proxyInstance.setConnection(myConnection);<br>
	 *  proxyInstance.execute();<br>
	 * </code>
	 * @param conn
	 */
	public void setConnection(Connection conn)  {
		// Setting the same connection again is a no-op; replacing a different one closes the old
		// connection first so it returns to the pool.
		if (connection != null && connection != conn) {
			if (LOG.isWarnEnabled()) {
				LOG.warn(MessageFormat.format(
						"In class {0}, an SQL Connection was not closed after use. It will now be closed.", this.getClass().getName()));
			}
			try {
				connection.close();
			} catch (SQLException e) {
			} catch (Throwable th) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Unknown exception thrown, message=can not return connection to pool: "
							+ th.getMessage());
				}
			} finally {
				connection = null;
				statement = null;
			}
		}
		// A null argument simply detaches the proxy, and the next execute fetches a new
		// connection.
		connection = conn;
	}	
	
	/**
	 * @return ResultSet
	 * @throws ProxyException
	 */
	public ResultSet execute() throws ProxyException {
		ResultSet result = null;
		try {
			result = innerExecute();
		}
		catch (Exception ex) {
		    
			if (ex instanceof SQLException) {
				SQLException sql = (SQLException) ex;
				if(shouldLog(sql.getErrorCode()) && LOG.isWarnEnabled()) {
					LOG.warn(MessageFormat.format("SQL Exception {0} : {1}",sql.getMessage(),ex));
				}					 
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				} catch (Throwable th) {
					if (LOG.isWarnEnabled()) {
						LOG.warn("Unknown exception thrown, message=can not close the statement: "
								+ th.getMessage());
					}
				} finally {
					statement = null;
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
				} catch (Throwable th) {
					if (LOG.isWarnEnabled()) {
						LOG.warn("Unknown exception thrown, message=can not return connection to pool: "
								+ th.getMessage());
					}
				} finally {
					connection = null;
				}
			}
            // ProxyException is rethrown as is so its message is not wrapped twice.
            if (ex instanceof ProxyException) {
                throw (ProxyException) ex;
            }
			throw new ProxyException(ex.getMessage(), ex);
		}

		// The connection is not closed on success because the returned
		// ResultSet still uses it

		return result;

	}
	
	
	/**
	 * Unlike execute, a failure here closes only the statement and keeps the connection, so a
	 * caller-owned connection or transaction survives the error.
	 */
	public final ResultSet executeWithoutClosingConnection() throws ProxyException {
		ResultSet result = null;
		try {
			result = innerExecute();
		}
		catch (Exception ex) {
		    
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
				} catch (Throwable th) {
					if (LOG.isWarnEnabled()) {
						LOG.warn("Unknown exception thrown, message=can not close the statement: "
								+ th.getMessage());
					}
				} finally {
					statement = null;
				}
			}

            if (ex instanceof ProxyException) {
                throw (ProxyException) ex;
            }
            
			throw new ProxyException(ex.getMessage(), ex);
		}

		// The connection is not closed on success because the returned
		// ResultSet still uses it

		return result;

	}
	
	

	private ResultSet innerExecute() throws Exception {
		// The fetch size is read once up front, so a concurrent change to the global value cannot
		// apply halfway through one execution.
		final int fetchSize = getFetchSize();
		getConnection();
		ResultSet result;
		
		// The timer is keyed by the SQL text, and formSQL runs before the statement exists, so it
		// is called again inside createStatement.
		final ExecutionStatsTimer t = STATS.startTimer(formSQL());
		try {
			// An existing statement is reused across executions, so createStatement and its SQL
			// only take effect on the first run after a close.
			if (statement == null) {
			    statement = createStatement(connection);
			}
			statement.setFetchSize(fetchSize);
		    prepareStatement(statement);
			result = executeStatement(statement);
		} finally {
			t.stop();
		}
		
		// Every returned result set is tracked so close can release any the caller forgot.
		resultSets.add(result);
		return result;
	}
	
	
	/**
	 * close all open references
	 */
	public final void close() throws ProxyException {
        ProxyException proxyEx = null;
		closeResultSets();
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException ex) {
                proxyEx = new ProxyException("can not close the statement", ex);
			} catch (Throwable th) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Unknown exception thrown, message=can not close the statement: "
							+ th.getMessage());
				}
			} finally {
				statement = null;
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ex) {
                proxyEx = new ProxyException("can not return connection to pool", ex);
			} catch (Throwable th) {
				if (LOG.isWarnEnabled()) {
					LOG.warn("Unknown exception thrown, message=can not return connection to pool: "
							+ th.getMessage());
				}
			} finally {
				connection = null;
			}
		}
		closed = true;
		if(proxyEx != null){
		    throw proxyEx; 
		}
	}

	/**
	 * The set is not cleared, so closed result sets stay referenced until the proxy is dropped;
	 * closing one twice is harmless because closed ones are skipped.
	 */
	public void closeResultSets() {
		// now close the result sets
		for (final ResultSet rs : resultSets) {
			closeResultSetDelegate(rs);
		}
	}
	
	/**
	 * A result set not created by this proxy is still closed, only with a warning.
	 */
	public void closeResultSet(final ResultSet rs) {
		if (resultSets.contains(rs)) {
			resultSets.remove(rs);
		} else if (LOG.isWarnEnabled()) {
		    LOG.warn("closeResultSet called on wrong " + this.getClass().getCanonicalName()
		            + " object. Closing ResultSet anyways");
		}
		closeResultSetDelegate(rs);
	}
	
	private void closeResultSetDelegate(final ResultSet rs) {
		try {
			if ( rs != null && !rs.isClosed() ) {
				rs.close();
			}
		} catch (final SQLException e) {
		    if (LOG.isWarnEnabled()) {
	             LOG.warn("SQLException caught while closing a non-closed ResultSet", e);
		    }
		}
	}
	

    /**
     * Helper method to close the proxy one the caller is certain
     * that it has already stopped using it w/o an orderly disposal.
     * This method will always return, no matter what exceptional
     * circumstances occur while the inner processing takes place.
     */
    public final void closeQuietly() {
        try {
            close();
        } catch (ProxyException proxyEx) {
            if (LOG.isWarnEnabled()) {
                final Class<? extends AbstractProxy> myClass = this.getClass();
                final String myClassName = myClass.getName();
                final StringBuilder sb = new StringBuilder();
                sb.append("Error while returning the database connection to the pool" +
                        " after executing a query of type ")
                  .append(myClassName)
                  .append(". The reported error was:").append(SystemUtils.LINE_SEPARATOR);
                sb.append(proxyEx.getLocalizedMessage());
                LOG.warn(sb.toString(), proxyEx);
            }
        }
    }
    
	/**
	 * Executes the prepared statement built by the subclass.
	 * @param statement Statement
	 * @return ResultSet
	 * @throws SQLException
	 * @throws ProxyException
	 */
	protected abstract ResultSet executeStatement(Statement statement)
			throws SQLException, ProxyException;
	
    protected int getFetchSize() {
        return globalFetchSize;
    }

    /**
     * Set the global fetch size for requesting back results from the DB. The
     * value is bounded by locally defined minimal and maximum values.
     *
     * @param fetchSize
     */    
    static void setGlobalFetchSize(final int fetchSize) {
        if (fetchSize < MIN_FETCH_SIZE) {
            globalFetchSize = MIN_FETCH_SIZE;
        } else if (fetchSize > MAX_FETCH_SIZE) {
            globalFetchSize = MAX_FETCH_SIZE;
        } else {
            globalFetchSize = fetchSize;
        }
    }
	
	@Override 
	protected void finalize() throws Throwable {
		// Only logs an unclosed proxy; it never closes the connection.
		if( !closed && LOG.isTraceEnabled()){
			LOG.trace("While garbage-collecting the database proxy of type " +
			        getClass().getName() + " it was detected that the proxy object was not previously closed");
		}
		super.finalize();
	}
	
	/**
	 * Subclasses can return false for expected error codes to keep them out of the warning log in
	 * execute.
	 */
	protected boolean shouldLog(int sqlErrorCode) {
		return true;
	}

	protected void setTypeClass(Connection connection,
			Class<?> clazz, String typeName) throws SQLException {
		Map<String, Class<?>> map = connection.getTypeMap();
		// Type names are stored upper-cased, and the map is written back only when the mapping
		// actually changes.
		if (!clazz.equals(map.get(typeName.toUpperCase()))) {
			map.put(typeName.toUpperCase(), clazz);
			connection.setTypeMap(map);
		}
	}

    /**
     * Helper method which calls the standard close() method
     * within a try-catch block for ProxyException
     * 
     * @param proxy
     *            The StoredProcedureProxy instance that needs to be closed
     */
    public static void closeQuietly(final StoredProcedureProxy proxy) {
        if (proxy != null) {
            try {
                proxy.close();
            } catch (final ProxyException x) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Failed to close db proxy", x);
                }
            }
        }
    }

}
