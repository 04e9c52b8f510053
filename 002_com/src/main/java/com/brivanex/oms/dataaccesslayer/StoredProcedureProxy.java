package com.brivanex.oms.dataaccesslayer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stored procedure proxy.
 * 
 */
public interface StoredProcedureProxy {

    /**
     * Gets SQL connection used by the proxy.
     * 
     * @return JDBC connection for this proxy
     * @exception SQLException
     */
    Connection getConnection() throws SQLException;

    /**
     * Executes the stored procedure.
     * 
     * @return result set from this proxy
     * @exception ProxyException
     */
    ResultSet execute() throws ProxyException;

    /**
     * Closes the proxy.
     * 
     * @exception ProxyException
     */
    void close() throws ProxyException;

    /**
     * Ensures that proxy is closed.
     * Does not throw exceptions since there is nothing much can be done with it.
     */
    void closeQuietly();
}
