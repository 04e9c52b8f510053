/*
 * Runs the update statement that an OrderContextImpl describes: the context supplies both the SQL
 * text and the variable binding, and this PreparedProxy subclass forwards them. Instances are made
 * only through updateContext, which executes once and always closes the proxy. A close failure is
 * logged as a warning instead of thrown, so only execution errors reach the caller.
 */
package com.brivanex.oms.automation;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proxy class for updating Context data
 *
 */
class ContextBasedPreparedProxy extends PreparedProxy {
    private final static Log log = LogFactory.getLog(ContextBasedPreparedProxy.class);
    
    /*
     * Class implementing Order Context interface. Contains all information (SQL string, 
     * SQL variables) required for updating context data.
     */
    private final OrderContextImpl ocImpl;
    
    private ContextBasedPreparedProxy(OrderContextImpl ctxImpl) {
        ocImpl = ctxImpl;
    }

    @Override
    protected String formSQL() {
        return ocImpl.getSQLString();
    }

    @Override
    public void prepareStatement(PreparedStatement statement) throws SQLException {
        ocImpl.bindSQLVariables(statement);
    }

    /*
     * updates context data in the OSM
     */
    static void updateContext(OrderContextImpl ctxImpl)
    throws ProxyException {
        ContextBasedPreparedProxy proxy = null;
        try {
            proxy = new ContextBasedPreparedProxy(ctxImpl);
            proxy.execute();
        } finally {
            if (proxy != null) {
                try {
                    // Swallowing this keeps a close failure from hiding an exception thrown by
                    // execute.
                    proxy.close();
                } catch(Exception e){
                    log.warn(e.getLocalizedMessage(), e);
                } 
                proxy = null;
            }
        }
    }
}
