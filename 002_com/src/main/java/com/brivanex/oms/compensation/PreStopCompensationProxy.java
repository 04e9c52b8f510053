/*
 * Wraps a single stored-procedure call that passes an order ID and a compensation ID and reads
 * nothing back. preStopCompensation() builds the proxy, executes it and closes it in one step.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This proxy invokes OracleOMS method om_compensation_api_pkg.pre_stop_compensation.
 */
public class PreStopCompensationProxy extends CallableProxy {
	private static Log log = LogFactory.getLog(PreStopCompensationProxy.class);
    private static String SQL = "begin om_compensation_api_pkg.pre_stop_compensation(?, ?); end;";    
    
    /**
     * _dummy occupies ordinal 0, so ORDER_SEQ_ID is 1 and COMPENSATION_ID is 2. These match the
     * 1-based JDBC positions of the two placeholders in SQL.
     */
    private enum Params {
        _dummy,
    	ORDER_SEQ_ID,
        COMPENSATION_ID,
    }
    
    private long orderID;
    private long compensationID;
    
   
    PreStopCompensationProxy(long orderID, long compensationID) {
        setOrderID(orderID);
        setCompensationID(compensationID);
    }    


    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(Params.ORDER_SEQ_ID.ordinal(), getOrderID());
        statement.setLong(Params.COMPENSATION_ID.ordinal(), getCompensationID());
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        // The procedure has no OUT parameters, so there is nothing to read and null is returned.
        return null;
    }

    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    protected void setOrderID(long orderID) {
        this.orderID = orderID;
    }   
    
    public long getOrderID() {
        return orderID;
    }

    private void setCompensationID(long compenationID) {
        this.compensationID = compenationID;
    }   
    
    private long getCompensationID() {
        return compensationID;
    }
    
    /**
     * Failures from execute surface as an unchecked RuntimeException, so callers need no
     * checked-exception handling.
     */
    public static void preStopCompensation(long orderId, long compensationId) {
    	PreStopCompensationProxy proxy = new PreStopCompensationProxy(orderId, compensationId);

        try {
        	proxy.execute();
        }
        catch (ProxyException x) {
            throw new RuntimeException("Error pre-stopping compensation.", x);
        }
        finally {
            try {
                // Close runs whether or not execute failed. A close failure is only logged, so it
                // neither masks an execute error nor fails a successful call.
                proxy.close();
            } catch (ProxyException ex) {
                log.error("Error closing pre-stop compensation proxy.", ex);
            }
        }
    }
}
