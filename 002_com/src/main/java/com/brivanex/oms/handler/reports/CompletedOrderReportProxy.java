/*
 * Binds the completed-order report filters to a call of the OM_REPORT_PKG.get_completed_orders
 * procedure and hands back the cursor it returns. The constructor stores the filters.
 * prepareStatement binds them, turning null strings and a cartridge ID of -1 into SQL NULL, and
 * registers placeholder 1 as a cursor out parameter. retrieveOutputValues reads that cursor after
 * the call. The handler closes the returned ResultSet and then the proxy.
 */
package com.brivanex.oms.handler.reports;

import com.brivanex.oms.dataaccesslayer.CallableProxy;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class CompletedOrderReportProxy extends CallableProxy {
    
    // JDBC SQL block
    private static String SQL = 
        "begin OM_REPORT_PKG.get_completed_orders(?, ?, ?, ?, ?, ?, ?); end;";
    
    
    /**
     * Placeholder positions in SQL: 1 is the out cursor and 2 to 7 are inputs, so they must stay
     * in step with the procedure's parameter order.
     */
    private static final int _CURSOR                    = 1;
    private static final int _FROM                      = 2;
    private static final int _TO                        = 3;
    private static final int _TYPE_MNEMONIC             = 4;
    private static final int _SOURCE_MNEMONIC           = 5;
    private static final int _NAMESPACE_MNEMONIC        = 6;
    private static final int _CARTRIDGE_ID              = 7;

    private String orderTypeMnemonic  = null;
    private String orderSourceMnemonic  = null;

    private final Timestamp from;
    private final Timestamp to;

    private String namespaceMnemonic  = null;
    private long cartridgeID = -1;

     
    
    // Constructor 
    public CompletedOrderReportProxy( String type, String source, 
         Timestamp from, Timestamp to, String namespaceMnemonic, long namespaceVersionID) 
    {
        super();
        
        this.orderTypeMnemonic = type;
        this.orderSourceMnemonic = source;
        this.from = from;
        this.to = to;

        this.namespaceMnemonic = namespaceMnemonic;
        // The namespace version ID is kept as the cartridge filter.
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
     * Each value goes to a fixed index, so the binding order here does not matter; every input
     * placeholder gets either a value or a typed NULL, while from and to are bound directly as
     * given.
     */
    public void prepareStatement(CallableStatement cs) throws SQLException 
    {
        if(orderTypeMnemonic != null)
        {
            cs.setString(_TYPE_MNEMONIC, orderTypeMnemonic);
        }
        else
        {
            cs.setNull(_TYPE_MNEMONIC, oracle.jdbc.OracleTypes.VARCHAR);
        }

        if(orderSourceMnemonic != null)
        {
            cs.setString(_SOURCE_MNEMONIC, orderSourceMnemonic);
        }
        else
        {
            cs.setNull(_SOURCE_MNEMONIC, oracle.jdbc.OracleTypes.VARCHAR);
        }

        cs.setTimestamp(_FROM, from);
        cs.setTimestamp(_TO, to);

        // -1 is the no-filter value and becomes a NULL of type NUMBER.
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
     * @return    ResultSet with the rows of the completed order report
     */
    protected ResultSet retrieveOutputValues(CallableStatement cs) throws SQLException 
    {
        // The out cursor comes back as an object and is cast to ResultSet; as with any JDBC out
        // parameter, it can only be read after the statement has run.
        return (ResultSet)cs.getObject(_CURSOR);     
    }
    

    
     
}
