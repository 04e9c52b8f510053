/*
 * Calls OM_WF_API.COMPLETE_TASK_NO_COMPENSATION with a target order ID and a history sequence ID,
 * both set in the constructor. formSQL supplies the fixed block, prepareStatement binds the two
 * inputs, and retrieveOutputValues reads nothing back.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CompleteTaskWithNoCompensation extends CallableProxy   {

    private static String SQL = "begin OM_WF_API.COMPLETE_TASK_NO_COMPENSATION(?, ?); end;";
    
    /**
     * _dummy fills ordinal 0, so TARGET_ORDER_ID binds to placeholder 1 and HIST_SEQ_ID to
     * placeholder 2, in the order the procedure call lists them.
     */
    private enum Params {
        _dummy,
        TARGET_ORDER_ID,
        HIST_SEQ_ID
    };
    
    
    private long    targetOrderID;
    private long    histSeqID;
    
    public CompleteTaskWithNoCompensation(long targetOrderID,
                             long          histSeqID) {
        
        setTargetOrderID(targetOrderID);
        setHistSeqID(histSeqID);
        
    }
    
    protected void prepareStatement(CallableStatement statement) throws SQLException {
 
        statement.setLong(Params.TARGET_ORDER_ID.ordinal(), getTargetOrderID());
        statement.setLong(Params.HIST_SEQ_ID.ordinal(), getHistSeqID());
                
    }

    /**
     * The block has no OUT parameters, so there is nothing to read and the method returns null
     * instead of a cursor.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        return null;
    }
    
    protected String formSQL() throws Exception {
        return SQL;

    }        
    
    protected void setHistSeqID(long histSeqID) {
        this.histSeqID = histSeqID;
    }

    public long getHistSeqID() {
        return histSeqID;
    }

    private void setTargetOrderID(long targetOrderID) {
        this.targetOrderID = targetOrderID;
    }

    private long getTargetOrderID() {
        return targetOrderID;
    }

}
