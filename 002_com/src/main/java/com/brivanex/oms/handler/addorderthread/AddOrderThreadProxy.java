/*
 * Wraps an anonymous PL/SQL block that first assigns the create-nodes collection to a package
 * variable and then calls OM_WF_API.ADD_ORDER_THREAD. The call gets order, view and process IDs
 * plus either a process position mnemonic or a task ID and task type. formSQL and prepareStatement
 * both decide which form to use by testing processPosition against null, so the statement text and
 * the bindings always match. The caller sets the create-nodes list before execute and reads it
 * back afterwards; no output values are read.
 */
package com.brivanex.oms.handler.addorderthread;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.CreateNodesSQLData;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Proxy for OM_WF_API.ADD_ORDER_THREAD.
 */
public class AddOrderThreadProxy extends CallableProxy
{

    /**
     * Position form: the call has four arguments after the collection is assigned.
     */
    private static String SQL_process_position =
             " begin om_ord_inst_pkg.v_create_nodes1 := ?;  OM_WF_API.ADD_ORDER_THREAD(?, ?, ?, ?); " +
         " end;";

    /**
     * Task form: the call has five arguments, the last two being the task ID and the task type.
     */
    private static String SQL_task =
             " begin om_ord_inst_pkg.v_create_nodes1 := ?;  OM_WF_API.ADD_ORDER_THREAD(?, ?, ?, ?, ?); " +
         "end;";

    // parameter indexes
    private final static int _CREATE_ARRAY = 1;
    private final static int _ORDER_ID = 2;
    private final static int _VIEW_ID = 3;
    private final static int _PROCESS_ID = 4;
    private final static int _PROCESS_POSITION = 5;	                                                          // process position
    /**
     * Index 5 holds either the process position or the task ID, because only the statement that is
     * chosen gets bound.
     */
    private final static int _TASK_ID = 5;	                                                                  // task
    private final static int _TASK_TYPE = 6;	                                                                  // task type
    // parameters
    private final long orderID;
    private final long viewID;
    private final long processID;
    private String processPosition = null;
    private final long taskID;
    private final String taskType;
    /**
     * May be null until setCreateNodesList is called; prepareStatement swaps a null for an empty
     * list, which getCreateNodesList then returns.
     */
    private Collection<CreateNodeSQLData> createNodesList;

    public AddOrderThreadProxy(long orderID, long viewID, long processID, String processPosition, long taskID,
                              String taskType)
    {
        super();

        this.orderID = orderID;
        this.viewID = viewID;
        this.processID = processID;
        this.processPosition = processPosition;
        this.taskID = taskID;
        this.taskType = taskType;
        this.createNodesList = null;
    }

    // CallableProxy implementation
    @Override
    protected String formSQL()
    {
        // Any non-null position, even an empty string, selects the position form.
        if(processPosition != null)
          return SQL_process_position;
         else
          return SQL_task;
    }

    @Override
    public void prepareStatement(CallableStatement statement)
        throws SQLException
    {
        if (createNodesList == null)
            createNodesList = new ArrayList<CreateNodeSQLData>();
       // The list is wrapped in CreateNodesSQLData so it can be bound as a single object to the
       // package variable at index 1.
       CreateNodesSQLData createNodes = new CreateNodesSQLData(createNodesList);
       statement.setObject(_CREATE_ARRAY,createNodes);
       statement.setLong(_ORDER_ID, orderID);
       statement.setLong(_VIEW_ID, viewID);
       statement.setLong(_PROCESS_ID, processID);
       // Uses the same null test as formSQL, so indices 5 and 6 are bound to match the statement
       // that was chosen.
       if (processPosition == null)
        {
          statement.setLong(_TASK_ID, taskID);
          statement.setString(_TASK_TYPE, taskType);
        }
         else
         statement.setString(_PROCESS_POSITION, processPosition);

    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {

        // Neither statement has output parameters, so there is nothing to read back.
        return null;

    }

    public long getOrderID()
    {
        return orderID;
    }

    public long getViewID()
    {
        return viewID;
    }

    public String getProcessPositionMnemonic()
    {
        return processPosition;
    }

    public long getProcessID()
    {
        return processID;
    }

    public long getTaskID()
    {
        return taskID;
    }

     public String getTaskType()
    {
        return taskType;
    }

    /**
     * Must be called before execute for the created nodes to reach the database.
     */
    public void setCreateNodesList(java.util.Collection<CreateNodeSQLData> createList)
    {
        createNodesList = createList;
    }

    public java.util.Collection<CreateNodeSQLData> getCreateNodesList()
    {
        return createNodesList;
    }
}
