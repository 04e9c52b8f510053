/*
 * Builds and runs the PL/SQL block that creates an order through OM_HANDLER_PKG.CREATE_ORDER and
 * then collects pending JMS events and threads. prepareStatement binds nine order inputs and
 * registers five procedure outputs plus the two function results, all before execution. After
 * execution, retrieveOutputValues reads these into protected fields, which the getters and the
 * JMSEventsProxy methods expose. Subclasses such as CreateAndSaveOrderProxy reuse those fields and
 * type names but bind to their own positions. The constructor fills in defaults for the file name
 * and for an empty reference.
 */
package com.brivanex.oms.handler.createorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.transition.JMSEventsProxy;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;

import oracle.jdbc.OracleTypes;

public class CreateOrderProxy extends CallableProxy implements JMSEventsProxy
{
	/**
	 * The procedure takes 14 placeholders (positions 1 to 14), and the two function results follow
	 * at 15 and 16, matching the constants below.
	 */
	private static String SQL =
        "begin OM_HANDLER_PKG.CREATE_ORDER(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" +
        "  ? := OM_EVENT_PKG.GET_EVENTS;" +
        "  ? := OM_WF_API.GET_JMS_THREADS;" +
        " end;";

    /**
     * SQL collection type names used to register the event and thread outputs; subclasses register
     * with the same names.
     */
    protected static String JMS_EVENTS_SQLTYPE = "OM_T_JMS_EVENTS";
    protected static String JMS_THREADS_SQLTYPE = "OM_T_JMS_THREADS";

    /**
     * Input positions for the procedure call; they must stay in step with the placeholder order in
     * SQL.
     */
    private static final int _TYPE_ID = 1;
    private static final int _SOURCE_ID = 2;
    private static final int _REFERENCE = 3;
    private static final int _USER_NAME = 4;
    private static final int _FILE_NAME = 5;
    private static final int _PRIORITY = 6;
    private static final int _VIEW_ID = 7;
    private static final int _ORDER_ID = 8;
    private static final int _DOMAIN_ID = 9;

    /**
     * Output positions for the values read back after execution.
     */
    private static final int _HIST_ID = 10;
    private static final int _STATE_ID = 11;
    private static final int _TASK_ID = 12;
    private static final int _DATE_POS_STARTED = 13;
    private static final int _ORDER_STATE_HISTORY_CURSOR = 14;
    private static final int _JMS_EVENTS = 15;
    private static final int _JMS_THREADS = 16;

    /**
     * Fixed values used when no file name or reference is given.
     */
    private static final String NO_FILENAME = "a";
    private static final String NO_REFERENCE = " ";

    private long orderSourceID;
    private long orderTypeID;
    private long viewID;
    private String reference;
    private String userName;
    private String fileName;
    private long orderID;
    
    /**
     * Protected so a subclass's retrieveOutputValues can fill them and the getters here return
     * them.
     */
    protected long orderHistID;
    protected long stateID;
    protected long taskID;
    /**
     * The default is replaced by the constructor, which always calls setPriority.
     */
    private short priority = OrderTypeNSource.DEFAULT_ORDER_PRIORITY;
    private long domainId;
    protected Timestamp datePOSStarted;

    protected ResultSet orderStateHistoryCursor = null;
    protected Array events = null;
    protected Array threads = null;

    public CreateOrderProxy(long orderID,
                            long orderSourceID,
                            long orderTypeID,
                            long viewID,
                            String reference,
                            String userName,
                            short priority,
                            long domainId)
    {
        this.orderID = orderID;
        this.orderSourceID = orderSourceID;
        this.orderTypeID = orderTypeID;
        this.viewID = viewID;
        this.userName = userName;
        // The file name always starts as NO_FILENAME and changes only through setFileName.
        this.fileName = NO_FILENAME;
        this.domainId = domainId;
        // The reference goes through setReference so a null or empty value becomes NO_REFERENCE.
        this.setReference(reference);
        this.setPriority(priority);
    }

    @Override
    protected String formSQL()
    {
        return SQL;
    }

    @Override
    
    public void prepareStatement(CallableStatement statement) throws SQLException
    {
        // Binds must use the getters so that any values changed through setters after construction
        // are sent.
        statement.setLong(_TYPE_ID, getOrderTypeID());
        statement.setLong(_SOURCE_ID, getOrderSourceID());
        statement.setString(_REFERENCE, getReference());
        statement.setString(_USER_NAME, getUserName());
        statement.setString(_FILE_NAME, getFileName());
        statement.setShort(_PRIORITY, getPriority());
        statement.setLong(_VIEW_ID, getViewID());
        statement.setLong(_ORDER_ID, getOrderID());
        statement.setLong(_DOMAIN_ID, getDomainId());

        // Out parameters are registered here, before execution, so they can be read in
        // retrieveOutputValues.
        statement.registerOutParameter(_HIST_ID, Types.INTEGER);
        statement.registerOutParameter(_STATE_ID, Types.INTEGER);
        statement.registerOutParameter(_TASK_ID, Types.INTEGER);
        statement.registerOutParameter(_DATE_POS_STARTED, Types.TIMESTAMP);
        statement.registerOutParameter(_ORDER_STATE_HISTORY_CURSOR, OracleTypes.CURSOR);
        statement.registerOutParameter(_JMS_EVENTS, java.sql.Types.ARRAY, JMS_EVENTS_SQLTYPE);
        statement.registerOutParameter(_JMS_THREADS, java.sql.Types.ARRAY, JMS_THREADS_SQLTYPE);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {
        // The INTEGER outputs are read as longs into the protected fields.
        orderHistID = statement.getLong(_HIST_ID);
        stateID = statement.getLong(_STATE_ID);
        taskID = statement.getLong(_TASK_ID);
        datePOSStarted = statement.getTimestamp(_DATE_POS_STARTED);
        // The cursor is stored rather than returned, so callers get it through
        // getOrderStateHistoryResultSet.
        setOrderStateHistoryResultSet((ResultSet) statement.getObject(_ORDER_STATE_HISTORY_CURSOR));        
        events = statement.getArray(_JMS_EVENTS);
        threads = statement.getArray(_JMS_THREADS);
        return null;
    }


    public long getOrderID()
    {
        return this.orderID;
    }

    public void setOrderID(long orderID)
    {
        this.orderID = orderID;
    }

    public void setOrderSourceID(long orderSourceID)
    {
        this.orderSourceID = orderSourceID;
    }

    public long getOrderSourceID()
    {
        return this.orderSourceID;
    }

    public void setOrderTypeID(long orderTypeID)
    {
        this.orderTypeID = orderTypeID;
    }

    public long getOrderTypeID()
    {
        return this.orderTypeID;
    }

    public void setViewID(long viewID)
    {
        this.viewID = viewID;
    }

    public long getViewID()
    {
        return this.viewID;
    }

    /**
     * Null and empty references are stored as a single space, so the bound reference is never null
     * or empty.
     */
    public void setReference(String reference)
    {
        if (reference == null || reference.length() == 0)
        {
            this.reference = NO_REFERENCE;
        }
        else
        {
            this.reference = reference;
        }
    }

    public String getReference()
    {
        return this.reference;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    // retrieved out parameters

    public long getOrderHistID()
    {
        return this.orderHistID;
    }

    public long getStateID()
    {
        return this.stateID;
    }

    public long getTaskID()
    {
        return this.taskID;
    }

    public Timestamp getDatePOSStarted()
    {
        return this.datePOSStarted;
    }

    @Override
    public Array getJMSEvents()
    {
        return this.events;
    }

    @Override
    public Array getJMSThreads()
    {
        return this.threads;
    }

    /**
     * Creating an order alone sends no nodes, so this returns an empty list;
     * CreateAndSaveOrderProxy overrides it with its own list.
     */
    public Collection<CreateNodeSQLData> getCreateNodesList()
    {
        return Collections.emptyList();
    }

    public void setPriority(short priority)
    {
        this.priority = priority;
    }

    public short getPriority()
    {
        return priority;
    }

	public long getDomainId() {
		return domainId;
	}

	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}
	
	/**
	 * Holds the result set read from the cursor output; it is null until retrieveOutputValues has
	 * run.
	 */
	public ResultSet getOrderStateHistoryResultSet()
	{
		return orderStateHistoryCursor;
	}

	protected void setOrderStateHistoryResultSet(ResultSet orderStateHistoryCursor)
	{
		this.orderStateHistoryCursor = orderStateHistoryCursor;
	}

}
