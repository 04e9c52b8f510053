/*
 * Wraps a stored-procedure call that stops a compensation for an order and returns an amendment ID
 * through an OUT parameter. stopCompensation() builds the proxy, runs it, copies the captured ID
 * and closes the proxy. The inherited execute flow calls prepareStatement before the call and
 * retrieveOutputValues after it, which is where completedAmendmentID is filled.
 */
package com.brivanex.oms.compensation;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This proxy invokes OracleOMS method om_compensation_api_pkg.stop_compensation.
 */
public class StopCompensationProxy extends CallableProxy {
	private static Log log = LogFactory.getLog(StopCompensationProxy.class);
    private static String SQL = "begin om_compensation_api_pkg.stop_compensation(?, ?, ?); end;";    
    
    /**
     * With _dummy at ordinal 0, ORDER_SEQ_ID is 1, COMPENSATION_ID is 2 and AMENDMENT_ID is 3.
     * These match the three JDBC placeholder positions in SQL.
     */
    private enum Params {
        _dummy,
    	ORDER_SEQ_ID,
        COMPENSATION_ID,
        AMENDMENT_ID
    }
    
    private long orderID;
    private long compensationID;
    /**
     * Filled only by retrieveOutputValues after the statement runs; until then it holds the
     * default 0.
     */
    private long completedAmendmentID;
    
   
    StopCompensationProxy(long orderID, long compensationID) {
        setOrderID(orderID);
        setCompensationID(compensationID);
    }    


    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(Params.ORDER_SEQ_ID.ordinal(), getOrderID());
        statement.setLong(Params.COMPENSATION_ID.ordinal(), getCompensationID());
        // The third placeholder is the OUT parameter, so it is registered rather than bound to a
        // value.
        statement.registerOutParameter(Params.AMENDMENT_ID.ordinal(), Types.INTEGER);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
    	// Copies the OUT value into the field so the static helper can read it after execute
    	// returns, since this method's own return value is not used for it.
    	completedAmendmentID = statement.getLong(Params.AMENDMENT_ID.ordinal());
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
     * Returns the amendment ID reported by the procedure. Any execute failure is rethrown as an
     * unchecked RuntimeException instead of returning a value.
     */
    public static long stopCompensation(long orderId, long compensationId) {
    	StopCompensationProxy proxy = new StopCompensationProxy(orderId, compensationId);

        long amendmentID = -1;

        try {
        	proxy.execute();
            
        	amendmentID = proxy.completedAmendmentID;
        }
        catch (ProxyException x) {
            throw new RuntimeException("Error stopping compensation.", x);
        }
        finally {
            try {
                // Closing always runs. A close error is only logged, so a successful stop still
                // returns its amendment ID.
                proxy.close();
            } catch (ProxyException ex) {
                log.error("Error closing stop compensation proxy.", ex);
            }
        }

        return amendmentID;
    }
}
