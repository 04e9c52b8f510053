/*
 * Runs one anonymous PL/SQL block that copies an existing order into a new order ID and then
 * collects the pending JMS events and threads produced by that work. The constructor takes the
 * copy inputs. prepareStatement binds them to the fourteen placeholders through the index
 * constants and registers the out parameters. After execution, retrieveOutputValues reads those
 * out values back into fields. The history ID, state, position, start date, events and threads
 * getters therefore hold meaningful values only after the statement has run; before that they
 * return zero or null.
 */
package com.brivanex.oms.handler.copyorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.transition.JMSEventsProxy;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *	This class is an data access proxy class and contains an SQL statement for
 * 	copying an order.
 */
public class CopyOrderProxy extends CallableProxy implements JMSEventsProxy
{
    /**
     * Placeholders are numbered across the whole block. The twelve Copy_order arguments take
     * positions 1 to 12, and the two assignment targets take 13 and 14, matching _JMS_EVENTS and
     * _JMS_THREADS below.
     */
    private static String SQL = "begin " +
                                 "OM_ORD_INST_PKG.Copy_order(?, ?, ?, ?, ?, ?, " +
                                                             "?, ?, ?, ?, ?, ?);" +
                                 "  ? := OM_EVENT_PKG.GET_EVENTS;" +
                                 "  ? := OM_WF_API.GET_JMS_THREADS;" +
                                 " end;";
                                 
    /**
     * Named database collection types that the JDBC driver needs when registering the two ARRAY
     * out parameters.
     */
    private static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
    private static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";
    
    /**
     * Positions of the placeholders in SQL, in Copy_order argument order. So position 9 (position
     * ID) comes before 10 (its start date), and the old order ID is the last Copy_order argument
     * at 12.
     */
    private static final int _TYPE_ID = 1;
    private static final int _SOURCE_ID = 2;
    private static final int _REFERENCE = 3;
    private static final int _FILE_NAME = 4;
    private static final int _PRIORITY = 5;
    private static final int _NEW_ORDER_ID = 6;
    private static final int _HIST_ID = 7;
    private static final int _STATE_ID = 8;
    private static final int _POSITION_ID = 9;
    private static final int _POS_START_DATE = 10;
    private static final int _AUTHOR = 11;
    private static final int _OLD_ORDER_ID = 12;
    private static final int _JMS_EVENTS = 13;
    private static final int _JMS_THREADS = 14;

    /**
     * A single space used in place of an absent reference and as the fixed file name, so neither
     * bound string is null or empty.
     */
    private static final String NO_REFERENCE = " ";

    private long oldOrderID;
    private long orderSourceID;
    private long orderTypeID;
    private String reference;
    private String author; 
    private final String fileName;  
    
    /**
     * newOrderID is an input, the ID the copy is created under. The fields after it are filled
     * from out parameters.
     */
    private long newOrderID;
    private long newOrderHistID;
    private long stateID;
    private long positionID;
    private Date startDate;
    /**
     * The constructor always overwrites this default through setPriority.
     */
    private short priority = OrderTypeNSource.DEFAULT_ORDER_PRIORITY; 
    private Array events = null; 
    private Array threads = null; 
    
    /** Constructor
     */
    public CopyOrderProxy(long newOrderID, long oldOrderID, long orderSourceID, 
                        long orderTypeID, String reference, String userName, 
                        short priority)
    {       
        this.newOrderID = newOrderID;  
        this.oldOrderID = oldOrderID;      
        this.orderSourceID = orderSourceID;    
        this.orderTypeID = orderTypeID;
        setReference(reference);
        setPriority(priority);
        this.author = userName;
        // The file name is fixed to the one-space placeholder. The field is final and has no
        // setter, so every copy binds the same value.
        this.fileName = NO_REFERENCE;
    }
    
    @Override
    protected String formSQL()
    {
        return SQL;
    }

    @Override
    public void prepareStatement(CallableStatement statement) throws SQLException
    {
        // Inputs are bound by constant index, so the order of these calls does not matter; only
        // the index-to-argument mapping does.
        statement.setLong(_TYPE_ID, orderTypeID );
        statement.setLong(_SOURCE_ID, orderSourceID);
        statement.setLong(_OLD_ORDER_ID, oldOrderID);
        statement.setString(_REFERENCE, reference);
        statement.setString(_FILE_NAME, fileName);
        statement.setString(_AUTHOR, author);
        statement.setShort(_PRIORITY,getPriority()); 
        statement.setLong(_NEW_ORDER_ID, newOrderID);
            
        // Out parameters must be registered before execution. The two ARRAY registrations also
        // name their SQL type so the driver can build the collections.
        statement.registerOutParameter(_HIST_ID, java.sql.Types.INTEGER);
        statement.registerOutParameter(_STATE_ID, java.sql.Types.INTEGER);
        statement.registerOutParameter(_POS_START_DATE, java.sql.Types.DATE);
        statement.registerOutParameter(_POSITION_ID, java.sql.Types.INTEGER);
        statement.registerOutParameter(_JMS_EVENTS, java.sql.Types.ARRAY, 
                                       JMS_EVENTS_SQLTYPE);       
        statement.registerOutParameter(_JMS_THREADS, java.sql.Types.ARRAY, 
                                       JMS_THREADS_SQLTYPE);     
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) 
                   throws SQLException
    {   
         // Reads each registered out parameter into its field. The whole result of the call
         // arrives through out parameters, so no ResultSet is returned.
         newOrderHistID = statement.getLong(_HIST_ID);   
         stateID = statement.getLong(_STATE_ID); 
         startDate = statement.getDate(_POS_START_DATE);
         positionID = statement.getLong(_POSITION_ID);
         events = statement.getArray(_JMS_EVENTS);   
         threads = statement.getArray(_JMS_THREADS);   
         return null;
    }

    public void setOldOrderID(long id)
    {
        this.oldOrderID = id;
    }
    public long getOldOrderID()
    {
        return oldOrderID;
    }
    
    public void setOrderSourceID(long sourceID)
    {
        this.orderSourceID = sourceID;
    }
    public long getOrderSourceID()
    {
        return orderSourceID;
    }
    
    public void setOrderTypeID(long typeID)
    {
        this.orderTypeID = typeID;
    }
    public long getOrderTypeID()
    {
        return orderTypeID;
    }
      
    public void setReference(String reference)
    {
        // Null and empty references are both stored as the one-space placeholder. For example,
        // setReference("") followed by getReference() yields " ", while a non-empty value is kept
        // unchanged.
        if ( reference == null || 
                reference.length() == 0 )
            this.reference = NO_REFERENCE;
        else
            this.reference = reference;
    }
    public String getReference()
    {
        return reference;
    }
    public void setUserName(String author)
    {
        this.author = author;
    }
    public String getUserName()
    {
        return author;
    }
    
    public long getNewOrderID()
    {
        return newOrderID;
    }
    public long getNewOrderHistID()
    {
        return newOrderHistID;
    }
    public long getStateID()
    {
        return stateID;
    }
    public Date getStartDate()
    {
        return startDate;
    }
    public long getPositionID()
    {
        return positionID;
    }

    @Override
    public Array getJMSEvents()
    {
        return events;
    }

    @Override
    public Array getJMSThreads()
    {
        return threads;
    }

    public void setPriority(short priority)
    {
       this.priority = priority; 
    }

    public short getPriority()
    {
        return priority;
    }
}
