/*
 * Runs one PL/SQL block for a single order that yields an order header cursor and an order history
 * cursor, together with a completion date and a reference number. prepareStatement binds the order
 * id and registers the out parameters. retrieveOutputValues then copies the header row's fields
 * into this object, closes the header cursor and returns the history cursor still open. The
 * getters therefore hold values only after execute has run, and the caller must close the returned
 * cursor.
 */
package com.brivanex.oms.handler.orderprocesshistory;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.util.DateUtil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.xmlbeans.GDuration;

public class OrderProcessHistoryProxy extends CallableProxy
{

    /**
     * Anonymous block: the header cursor is opened with bind 1 and handed out as bind 2, and the
     * history call uses binds 3 to 6. If any exception occurs, the header cursor is closed if it
     * is open and the error is raised again.
     */
    private static final String SQL;
    static
    {
        StringBuilder s = new StringBuilder();
        s.append("declare");
        s.append("  x om_const_pkg.genericcur;");
        s.append("begin");
        s.append("  OM_HANDLER_PKG.GET_ORDER_HEADER_DATA(?, x);");
        s.append("  ? := x;");
        s.append("  OM_WF_API.GET_ORDER_HISTORY(?, ?, ?, ?, OM_WF_API.v8);");
        s.append("exception");
        s.append("  when others then");
        s.append("    if x%isopen then");
        s.append("      close x;");
        s.append("    end if;");
        s.append("    raise;");
        s.append("end;");
        SQL = s.toString();
    }


    /**
     * Order id bound to both procedure calls in the block.
     */
    private final long                orderID;
    private Timestamp completeDate = null;
    /**
     * These header and scalar values keep their defaults until retrieveOutputValues runs.
     */
    private String            referenceNumber = "";
    private Timestamp         expectedStartDate = null;
    private Timestamp         requestedDeliveryDate = null;
    private GDuration           expectedDuration = null;

    /**
     * Bind positions in SQL, counting the question marks from left to right.
     */
    private static final int _HEADER_ORDER_ID = 1;
    private static final int _HEADER_CURSOR   = 2;
    private static final int _CURSOR          = 3;
    private static final int _COMPLETION_DATE = 4;
    private static final int _REFERENCE_NUMBER = 5;
    private static final int _ORDER_ID        = 6;

    // columns of the order header cursor
    private static final int _HEADER_REQUESTED_DELIVERY_DATE = 3;
    private static final int _HEADER_EXPECTED_START_DATE = 4;
    private static final int _HEADER_EXPECTED_DURATION   = 5;
    private static final int _HEADER_ORD_START_DATE       = 6;
    private static final int _HEADER_DOMAIN_ID   = 7;

    /**
     * Stays 0 unless a header row is read; the handler compares it with the requested domain id.
     */
    private long domainId = 0;

    public OrderProcessHistoryProxy(long orderID)
    {
        this.orderID = orderID;
    }

    protected String formSQL()
    {
        return SQL;
    }

    /**
     * The order id is bound twice because each procedure call in the block takes it. Both cursors
     * are registered as Oracle CURSOR so that getObject returns a ResultSet.
     */
    public void prepareStatement(CallableStatement statement) throws SQLException
    {
        statement.setLong(_HEADER_ORDER_ID, orderID);
        statement.setLong(_ORDER_ID,        orderID);
        // cursors
        statement.registerOutParameter(_HEADER_CURSOR, oracle.jdbc.OracleTypes.CURSOR);
        statement.registerOutParameter(_CURSOR, oracle.jdbc.OracleTypes.CURSOR);

        statement.registerOutParameter(_COMPLETION_DATE, Types.TIMESTAMP);
        statement.registerOutParameter(_REFERENCE_NUMBER, Types.CHAR);
    }

    /**
     * Only the first header row is read. The header cursor is closed in finally even if reading
     * fails, while the history cursor is returned open.
     */
    protected ResultSet retrieveOutputValues(CallableStatement statement)
        throws SQLException
    {
        ResultSet orderHeader = null;
        try
        {
            orderHeader = (ResultSet) statement.getObject(_HEADER_CURSOR);
            if(orderHeader.next())
            {
                expectedStartDate = orderHeader.getTimestamp(_HEADER_EXPECTED_START_DATE);
                // getLong returns 0 for SQL NULL, so wasNull decides whether a duration is set;
                // the value, in seconds, is converted to a GDuration by DateUtil.
                Long tmp = orderHeader.getLong(_HEADER_EXPECTED_DURATION);
                if(!orderHeader.wasNull())
                {
                    expectedDuration = DateUtil.durationFromSeconds(tmp);
                }
                requestedDeliveryDate = orderHeader.getTimestamp(_HEADER_REQUESTED_DELIVERY_DATE);
                domainId = orderHeader.getLong(_HEADER_DOMAIN_ID);
            }
        }
        finally
        {
            if(orderHeader != null)
                orderHeader.close();
        }
        // The scalar out values are read after the header cursor has been handled.
        completeDate = statement.getTimestamp(_COMPLETION_DATE);
        referenceNumber = statement.getString(_REFERENCE_NUMBER);
        return (ResultSet) statement.getObject(_CURSOR);
    }

    /**
     * Like the other getters, this holds a value only once execute has called
     * retrieveOutputValues.
     */
    public Timestamp getCompletionDate()
    {
        return completeDate;
    }

    public String getReferenceNumber()
    {
        return referenceNumber;
    }

    public Timestamp getExpectedStartDate()
    {
        return expectedStartDate;  
    }

    public GDuration getExpectedDuration()
    {
        return expectedDuration;    
    }

    public Timestamp getRequestedDeliveryDate()
    {
        return requestedDeliveryDate; 
    }

    public long getDomainId()
    {
        return domainId;
    }
}
