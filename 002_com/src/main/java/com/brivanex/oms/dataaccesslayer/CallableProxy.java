package com.brivanex.oms.dataaccesslayer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides a parent implementation for the data access layer
 * class that implements the callable call to a database data store.
 */
public abstract class CallableProxy extends AbstractProxy
{
    private static Log LOG =
        LogFactory.getLog( CallableProxy.class );

    /**
     * Instantiates a new callable proxy.
     */
    protected CallableProxy()
    {
        super();
    }

    /**
     * Instantiates a new callable proxy.
     *
     * @param conn the conn
     */
    protected CallableProxy( final Connection conn )
    {
        super( conn );
    }
    
    /**
     * Constructor intended for simple chaining of proxies for optimization (reuse of one DB connection).
     * 
     * @param reusableProxy
     */
    protected CallableProxy( AbstractProxy reusableProxy )
    {
        super( reusableProxy );
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.AbstractProxy#createStatement(java.sql.Connection)
     */
    @Override
    protected Statement createStatement( final Connection connection )
        throws SQLException, ProxyException
    {
        String sql = null;
        try
        {
            sql = formSQL();
        }
        catch( final Exception ex )
        {
            // A failure building the SQL is wrapped in a ProxyException, so execute rethrows it as
            // it is and does not wrap it a second time.
            throw new ProxyException( "Could not create sql" , ex );
        }
        if( LOG.isDebugEnabled() )
        {
            LOG.debug( "Start_Prepare:" + sql );
        }
        return connection.prepareCall( sql );
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.AbstractProxy#prepareStatement(java.sql.Statement)
     */
    @Override
    protected final void prepareStatement( final Statement statement )
        throws SQLException
    {
        // The cast holds because createStatement here always returns a CallableStatement.
        prepareStatement( (CallableStatement)statement );
    }

    /**
     * Prepare statement.
     *
     * @param statement the statement
     *
     * @throws SQLException the SQL exception
     */
    protected abstract void prepareStatement( CallableStatement statement )
        throws SQLException;

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.AbstractProxy#executeStatement(java.sql.Statement)
     */
    @Override
    protected final ResultSet executeStatement( final Statement statement )
        throws SQLException
    {
        ( (CallableStatement)statement ).execute();
        if( LOG.isDebugEnabled() )
        {
            LOG.debug( "End." );
        }
        // Output parameters are read only after execute; implementations may return null when the
        // call has no result set.
        return retrieveOutputValues( (CallableStatement)statement );
    }

    /**
     * Retrieve output values.
     *
     * @param statement the statement
     *
     * @return the result set
     *
     * @throws SQLException the SQL exception
     */
    protected abstract ResultSet retrieveOutputValues( CallableStatement statement )
        throws SQLException;

}
