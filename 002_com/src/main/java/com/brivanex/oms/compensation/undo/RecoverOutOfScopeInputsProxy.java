/*
 * Calls the OM_COMPENSATION_COMMON_PKG.recover_undo_inputs stored procedure for one order and one
 * compensatee history entry. The constructor is private, so the static recover method is the way
 * to run it. recover builds the proxy, executes it through the inherited execute and closes it in
 * every case. The bind values are set in prepareStatement, and no output is read back.
 */
package com.brivanex.oms.compensation.undo;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecoverOutOfScopeInputsProxy extends CallableProxy
{
    private static final Log log = LogFactory.getLog(RecoverOutOfScopeInputsProxy.class);

    private static String SQL ="" +
    		" begin OM_COMPENSATION_COMMON_PKG.recover_undo_inputs(?, ?); end;";

    /**
     * _dummy takes ordinal 0 so the ordinals match JDBC's 1-based placeholders: TARGET_ORDER_ID is
     * 1 and COMPENSATEE_HIST_ID is 2, the first and second ? in SQL.
     */
    public enum Params {
        _dummy,
        TARGET_ORDER_ID,
        COMPENSATEE_HIST_ID,
    }

    private long targetOrderID;
    private long compensateeHistID;

    private RecoverOutOfScopeInputsProxy(long targetOrderID, long compensateeHistID)
    {
        setTargetOrderID(targetOrderID);
        setCompensateeHistID(compensateeHistID);
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        statement.setLong(Params.TARGET_ORDER_ID.ordinal(), getTargetOrderID());
        statement.setLong(Params.COMPENSATEE_HIST_ID.ordinal(), getCompensateeHistID());
    }

    @Override
    protected String formSQL() throws Exception {
        return SQL;
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement)
        throws SQLException {
        // The procedure has no outputs; the null result is added to the proxy's result sets and
        // skipped when they are closed.
        return null;
    }

    public static void recover(long targetOrderID, long compensateeHistID) throws ProxyException,
    SQLException, OMSException
    {
        RecoverOutOfScopeInputsProxy proxy = new RecoverOutOfScopeInputsProxy(targetOrderID, compensateeHistID);
        try
        {
            proxy.execute();
        } finally {
            try {
                // A close failure is only logged, so it cannot hide an exception thrown by
                // execute.
                proxy.close();
            } catch (Exception x){
                log.warn("Cannot close " + RecoverOutOfScopeInputsProxy.class.getName() + " while building compenstaion plan for order["+ targetOrderID +"]",x);}
        }
    }

    public void setTargetOrderID(long targetOrderID) {
        this.targetOrderID = targetOrderID;
    }

    public long getTargetOrderID() {
        return targetOrderID;
    }

    private void setCompensateeHistID(long compensationHistID) {
        this.compensateeHistID = compensationHistID;
    }

    private long getCompensateeHistID() {
        return compensateeHistID;
    }
}
