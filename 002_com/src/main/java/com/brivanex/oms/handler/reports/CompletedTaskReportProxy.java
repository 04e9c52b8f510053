/*
 * Binds the completed-task report filters to a call of OM_REPORT_PKG.get_completed_tasks and
 * returns the cursor it produces. The constructor stores the filters. prepareStatement binds the
 * responsibility name, task mnemonic, time window, namespace mnemonic and cartridge ID, turning
 * null strings and a cartridge ID of -1 into typed SQL NULLs. It also registers position 1 as the
 * out cursor, which retrieveOutputValues reads after the call.
 */
package com.brivanex.oms.handler.reports;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class CompletedTaskReportProxy extends CallableProxy {
    
    // JDBC SQL block
    private static String SQL = 
        "begin OM_REPORT_PKG.get_completed_tasks(?, ?, ?, ?, ?,?, ?); end;";
    
    
    /**
     * Positions of the seven placeholders in SQL: 1 is the out cursor and 2 to 7 are inputs in the
     * procedure's parameter order.
     */
    private static final int _CURSOR                    = 1;
    private static final int _FROM                      = 2;
    private static final int _TO                        = 3;
    private static final int _RESPONSIBILITY                = 4;
    private static final int _TASK_MNEMONIC                 = 5;
    
    private static final int _NAMESPACE_MNEMONIC        = 6;
    private static final int _CARTRIDGE_ID              = 7;

    
    private String responsibility  = null;
    private String taskMnemonic = null;

    private final Timestamp from;
    private final Timestamp to;

    private String namespaceMnemonic  = null;
    private long cartridgeID = -1;

     
    
    // Constructor 
    public CompletedTaskReportProxy( String respMnem, String taskMnem, 
         Timestamp from, Timestamp to, String namespaceMnemonic, long namespaceVersionID) 
    {
        super();
        
        // respMnem is the responsibility name the handler resolved from its ID.
        this.responsibility = respMnem;
        this.taskMnemonic = taskMnem;
        this.from = from;
        this.to = to;

        this.namespaceMnemonic = namespaceMnemonic;
        this.cartridgeID = namespaceVersionID;
        
    }
    
    /**
     * Forms SQL statement.
     * @return SQL statement as a String.
     */
    protected String formSQL() {
        return SQL;
    }
     
    /**
     * Each input gets a value or a typed NULL, so a null filter is sent to the procedure as NULL;
     * from and to are bound directly.
     */
    public void prepareStatement(CallableStatement cs) throws SQLException 
    {
        if(responsibility != null)
        {
            cs.setString(_RESPONSIBILITY, responsibility);
        }
        else
        {
            cs.setNull(_RESPONSIBILITY, oracle.jdbc.OracleTypes.VARCHAR);
        }

        if(taskMnemonic != null)
        {
            cs.setString(_TASK_MNEMONIC, taskMnemonic);
        }
        else
        {
            cs.setNull(_TASK_MNEMONIC, oracle.jdbc.OracleTypes.VARCHAR);
        }

        cs.setTimestamp(_FROM, from);
        cs.setTimestamp(_TO, to);

        // -1 means no cartridge filter and is bound as a NULL of type NUMBER.
        if(cartridgeID != -1 )
        {
            cs.setLong(_CARTRIDGE_ID, cartridgeID);
        }
        else
        {
            cs.setNull(_CARTRIDGE_ID, oracle.jdbc.OracleTypes.NUMBER);
        }

        if(namespaceMnemonic == null)
        {
            cs.setNull(_NAMESPACE_MNEMONIC,oracle.jdbc.OracleTypes.VARCHAR);
        }
        else
        {
            cs.setString(_NAMESPACE_MNEMONIC, namespaceMnemonic);
        }

        cs.registerOutParameter(_CURSOR, oracle.jdbc.OracleTypes.CURSOR);     
    }
    
    /**
     * Gets the value for the out parameter
     * @param cs  The JDBC callable statement
     * @return    ResultSet with the rows of the completed task report
     */
    protected ResultSet retrieveOutputValues(CallableStatement cs) throws SQLException 
    {
        // Casts the out cursor to ResultSet; the handler closes it after mapping the rows.
        return (ResultSet)cs.getObject(_CURSOR);     
    }
    

    
     
}
