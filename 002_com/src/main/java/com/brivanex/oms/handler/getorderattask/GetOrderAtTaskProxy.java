/*
 * Wraps one call to the stored procedure OM_HANDLER_PKG.ORDER_VIEW_AND_DATA_BY_TASKID, which takes
 * sixteen positional parameters. The constructor stores the order id, task id, task type code and
 * user name. prepareStatement binds these inputs, a fixed access-check flag and the output
 * registrations onto the statement. After execution, retrieveOutputValues copies the outputs into
 * fields that the getters return, so those getters give default values until it has run.
 */
package com.brivanex.oms.handler.getorderattask;

import com.brivanex.oms.handler.getorder.OrderViewAndDataCompensationProxy;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.jdbc.OracleTypes;

/**
 * Calls OM_HANDLER_PKG.ORDER_VIEW_AND_DATA_BY_TASKID() to read the order data
 * visible at a task.
 */
public class GetOrderAtTaskProxy extends OrderViewAndDataCompensationProxy
{

    /**
     * One-based positions in the SQL call; each constant must match the place of its parameter in
     * the procedure signature, and together they use all sixteen placeholders.
     */
    private static final int _DATA_CURSOR = 1;
    private static final int _ORDER_ID = 2;
    private static final int _TASK_ID = 3;
    private static final int _TASK_TYPE = 4;
    private static final int _USER_NAME = 5;
    private static final int _SOURCE_ID = 6;
    private static final int _TYPE_ID = 7;
    private static final int _STATE_ID = 8;
    private static final int _NEW_HIST_ID = 9;
    private static final int _REFERENCE = 10;
    private static final int _NUM_REMARKS = 11;
    private static final int _PRIORITY = 12;
   
    /**
     * Protected, unlike the other positions, so subclasses can use the two order-state positions.
     */
    protected static final int _ORD_STATE_ID = 13;
    protected static final int _ORD_TARGET_STATE_ID = 14;
   
    private static final int _ORDER_VIEW_SEQ_ID = 15;
    private static final int _BY_PASS_CHECK = 16;

    /**
     * Anonymous PL/SQL block with sixteen placeholders, bound by the position constants above.
     */
    private static String SQL = 
        "begin OM_HANDLER_PKG.ORDER_VIEW_AND_DATA_BY_TASKID(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); end;";
         

    @Override
    protected String formSQL()
    {
        return SQL;
    }


    //
    // Input parameters
    //
    private long orderID;
    private long taskId;
    private char taskTypeCode;
    private String userName;

    //
    // Output parameters
    //
    private String reference;
    private boolean wasAccepted;
    private long newOrderHistID;
    private long orderSourceID;
    private long orderTypeID;
    private long stateID;
    /**
     * Final and null, so getViewResultSet always returns null.
     */
    private final ResultSet viewCursor = null;
    private ResultSet dataCursor = null;
    private long numberRemarks;
    private short priority;
    private OrderState.Type orderState;
    private OrderState.Type orderTargetState;
    /**
     * Order view sequence id, read from output position 15.
     */
    private long viewID;
    /**
     * Set only through setExecutionMode; while it is null, isOrderDataVersioned returns true.
     */
    private TaskExecutionMode.Type executionMode;
    private long compensatedHistID;

    /**
     * Stored through its setter only; prepareStatement does not bind it.
     */
    private int domainId;

    /**
     * Goes through the public setters, so the fields hold exactly what those setters store.
     */
    public GetOrderAtTaskProxy( long orderID, long taskId, char taskTypeCode, String userName)
    {
        setOrderID( orderID );
        setTaskId( taskId );
        setTaskTypeCode( taskTypeCode );
        setUserName( userName );
    }

    @Override
    protected void prepareStatement( CallableStatement stmt ) throws SQLException
    {
        stmt.setLong( _ORDER_ID, getOrderID() );
        stmt.setLong( _TASK_ID, getTaskId() );
        // The single-character task type code is passed to the procedure as a one-character
        // string.
        stmt.setString( _TASK_TYPE, new Character( getTaskTypeCode() ).toString() );
        stmt.setString( _USER_NAME, getUserName() );

        // Don't allow by-passing the access checks
        //
        stmt.setString( _BY_PASS_CHECK, "N" );

        // output parameter ( forward  only cursor )
        //
        stmt.registerOutParameter( _DATA_CURSOR, OracleTypes.CURSOR );
        // Numeric outputs are registered as INTEGER and read back in retrieveOutputValues with
        // getLong or getShort.
        stmt.registerOutParameter( _SOURCE_ID , 
                                   Types.INTEGER );
        stmt.registerOutParameter( _TYPE_ID, 
                                   Types.INTEGER );
        stmt.registerOutParameter( _STATE_ID, 
                                   Types.INTEGER );
        stmt.registerOutParameter( _NEW_HIST_ID, 
                                   Types.INTEGER );
        stmt.registerOutParameter( _REFERENCE, 
                                   Types.VARCHAR );

        stmt.registerOutParameter( _NUM_REMARKS, 
                                   Types.INTEGER );
        stmt.registerOutParameter( _PRIORITY, 
                                   Types.INTEGER );
        stmt.registerOutParameter(_ORD_STATE_ID,
                                  Types.INTEGER);
        stmt.registerOutParameter(_ORD_TARGET_STATE_ID,
                                  Types.INTEGER);        
        stmt.registerOutParameter( _ORDER_VIEW_SEQ_ID, 
                                   Types.INTEGER );
    }


    @Override
    protected ResultSet retrieveOutputValues( CallableStatement stmt ) throws SQLException
    {
        orderSourceID = stmt.getLong( _SOURCE_ID );
        orderTypeID = stmt.getLong( _TYPE_ID );
        stateID = stmt.getLong( _STATE_ID );
        newOrderHistID = stmt.getLong(_NEW_HIST_ID);
        reference = stmt.getString( _REFERENCE );
        // The cursor comes back through getObject and is cast to ResultSet; the proxy keeps it and
        // hands it out through getDataResultSet.
        dataCursor = (ResultSet) stmt.getObject( _DATA_CURSOR );
        numberRemarks = stmt.getLong( _NUM_REMARKS );
        viewID = stmt.getLong( _ORDER_VIEW_SEQ_ID );
        // Priority and both state codes are read as shorts; the state codes are converted to
        // OrderState.Type by the setters below.
        setPriority( stmt.getShort( _PRIORITY ) );

        setOrderState(stmt.getShort(_ORD_STATE_ID));
        setOrderTargetState(stmt.getShort(_ORD_TARGET_STATE_ID));
        
        // Returns null; every result is exposed only through this object's fields and getters.
        return null;
    }

    public void setOrderID( long orderID )
    {
        this.orderID = orderID;
    }

    public long getOrderID()
    {
        return orderID;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public String getUserName()
    {
        return userName;
    }

    public ResultSet getDataResultSet()
    {
        return dataCursor;
    }

    public ResultSet getViewResultSet()
    {
        return viewCursor;
    }

    public long getOrderSourceID()
    {
        return orderSourceID;
    }

    public long getOrderTypeID()
    {
        return orderTypeID;
    }

    public long getNewOrderHistID()
    {
        return newOrderHistID;
    }

    public long getStateID()
    {
        return stateID;
    }

    public String getReference()
    {
        return reference;
    }

    public boolean wasAccepted()
    {
        return wasAccepted;
    }

    public long getNumRemarks()
    {
        return numberRemarks;
    }

    public long getOutputViewID()
    {
        return viewID;
    }

    public void setTaskId( long taskId )
    {
        this.taskId = taskId;
    }

    public long getTaskId()
    {
        return this.taskId;
    }

    public void setTaskTypeCode( char taskTypeCode )
    {
        this.taskTypeCode = taskTypeCode;
    }


    public char getTaskTypeCode()
    {
        return this.taskTypeCode;
    }
    
    protected void setPriority(short priority)
    {
        this.priority = priority;
    }

    public short getPriority()
    {
        return priority;
    }

    protected void setOrderState(short orderState)
    {
        this.orderState = OrderState.Type.valueOf(orderState);            
    }

    public OrderState.Type getOrderState()
    {
        return orderState;
    }

    protected void setOrderTargetState(short orderTargetState)
    {
        this.orderTargetState = OrderState.Type.valueOf(orderTargetState);            
    }

    public OrderState.Type getOrderTargetState()
    {
        return orderTargetState;
    }
    /**
     * Converts the database code for the execution mode through TaskExecutionMode.Type.valueOfDb.
     */
    public void setExecutionMode(String executionMode) {
       this.executionMode = TaskExecutionMode.Type.valueOfDb(executionMode);
    }

    public TaskExecutionMode.Type getExecutionMode() {
       return this.executionMode;
    }
    
    public void setCompensatedHistID(long compensatedHistID) {
    	this.compensatedHistID = compensatedHistID;
    }

    public long getCompensatedHistID() {
    	return this.compensatedHistID;
    }
    
    /**
     * Returns false only for the DO and FAILED_DO modes; any other mode, including null when
     * setExecutionMode was never called, gives true.
     */
    public boolean isOrderDataVersioned() {
        return ! 
            (  
                executionMode == TaskExecutionMode.Type.DO ||
                executionMode == TaskExecutionMode.Type.FAILED_DO
            );
    }

    public int getDomainId()
    {
        return this.domainId;
    }

    public void setDomainId( int domainId )
    {
        this.domainId = domainId;
    }
}
