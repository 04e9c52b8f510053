/*
 * Builds the PL/SQL call that creates an order and applies node creates, updates and deletes to it
 * in one database round trip. It extends CreateOrderProxy and reuses its order fields, its output
 * fields and its JMS event and thread arrays. The three node collections are wrapped as SQL data
 * objects and bound first, and all other parameter positions are shifted by three. The create list
 * comes from the constructor, while the update and delete lists are set afterwards through
 * setters. After the call, retrieveOutputValues reads the same outputs as the base class and also
 * makes sure the connection's type map holds the create-node mapping.
 */
package com.brivanex.oms.handler.createorder;

import com.brivanex.oms.handler.order.CreateNodeSQLData;
import com.brivanex.oms.handler.order.CreateNodesSQLData;
import com.brivanex.oms.handler.order.DeleteNodeSQLData;
import com.brivanex.oms.handler.order.DeleteNodesSQLData;
import com.brivanex.oms.handler.order.UpdateNodeSQLData;
import com.brivanex.oms.handler.order.UpdateNodesSQLData;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;

public class CreateAndSaveOrderProxy extends CreateOrderProxy
{
    /**
     * The first three placeholders assign the delete, update and create collections to package
     * variables in the same anonymous block, ahead of the CREATE_AND_SAVE_ORDER call. The
     * procedure call has 14 placeholders (positions 4 to 17), followed by the event and thread
     * functions at 18 and 19.
     */
    private static String SQL =
        "begin " +
        "    om_ord_inst_pkg.v_delete_nodes := ?; " +
        "    om_ord_inst_pkg.v_update_nodes := ?; " +
        "    om_ord_inst_pkg.v_create_nodes1 := ?; " +
        "    OM_HANDLER_PKG.CREATE_AND_SAVE_ORDER(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" +
        "  ? := OM_EVENT_PKG.GET_EVENTS;" +
        "     ? := OM_WF_API.GET_JMS_THREADS;" +
        " end;";

    /**
     * Positions of the three node-collection binds, in the order the block assigns them: delete,
     * update, then create.
     */
    private static final int _DELETE_ARRAY = 1;
    private static final int _UPDATE_ARRAY = 2;
    private static final int _CREATE_ARRAY = 3;

    /**
     * Input positions for the procedure, each three higher than the matching constant in
     * CreateOrderProxy because the node collections take positions 1 to 3.
     */
    private static final int _TYPE_ID = 4;
    private static final int _SOURCE_ID = 5;
    private static final int _REFERENCE = 6;
    private static final int _USER_NAME = 7;
    private static final int _FILE_NAME = 8;
    private static final int _PRIORITY = 9;
    private static final int _VIEW_ID = 10;
    private static final int _ORDER_ID = 11;
    private static final int _DOMAIN_ID = 12;

    /**
     * Output positions, read back after execution in retrieveOutputValues.
     */
    private static final int _HIST_ID = 13;
    private static final int _STATE_ID = 14;
    private static final int _TASK_ID = 15;
    private static final int _DATE_POS_STARTED = 16;
    private static final int _ORDER_STATE_HISTORY_CURSOR = 17;
    private static final int _JMS_EVENTS = 18;
    private static final int _JMS_THREADS = 19;

    /**
     * Each list may stay null until a getter replaces it with an empty list, so prepareStatement
     * always has a collection to wrap.
     */
    private Collection<CreateNodeSQLData> createNodesList;
    private Collection<UpdateNodeSQLData> updateNodesList;
    private Collection<DeleteNodeSQLData> deleteNodesList;


    /**
     * Only the create list can be given here; update and delete lists must be set through their
     * setters before the statement is prepared.
     */
    public CreateAndSaveOrderProxy(long orderID,
                            long orderSourceID,
                            long orderTypeID,
                            long viewID,
                            String reference,
                            String userName,
                            short priority,
                            long domainId,
                            Collection<CreateNodeSQLData> createList)
    {
        super(orderID, orderSourceID, orderTypeID, viewID, reference, userName, priority, domainId);
        setCreateNodesList(createList);
    }

    @Override
    protected String formSQL()
    {
        return SQL;
    }

    @Override
    
    public void prepareStatement(CallableStatement statement) throws SQLException
    {
        // Each getter turns a null list into an empty one, so every wrapper is built from a
        // collection even when nothing was set.
        CreateNodesSQLData createNodes = new CreateNodesSQLData(getCreateNodesList());
        UpdateNodesSQLData updateNodes = new UpdateNodesSQLData(getUpdateNodesList());
        DeleteNodesSQLData deleteNodes = new DeleteNodesSQLData(getDeleteNodesList());
        // Bound as objects so the driver passes them as SQL data through the wrappers; the
        // positions must match the order of the assignments in SQL.
        statement.setObject(_DELETE_ARRAY, deleteNodes);
        statement.setObject(_UPDATE_ARRAY, updateNodes);
        statement.setObject(_CREATE_ARRAY, createNodes);
        // Same order inputs as the base class binds, shifted to positions 4 to 12.
        statement.setLong(_TYPE_ID, getOrderTypeID());
        statement.setLong(_SOURCE_ID, getOrderSourceID());
        statement.setString(_REFERENCE, getReference());
        statement.setString(_USER_NAME, getUserName());
        statement.setString(_FILE_NAME, getFileName());
        statement.setShort(_PRIORITY, getPriority());
        statement.setLong(_VIEW_ID, getViewID());
        statement.setLong(_ORDER_ID, getOrderID());
        statement.setLong(_DOMAIN_ID, getDomainId());

        // These are registered as INTEGER but read back with getLong in retrieveOutputValues.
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
        // Fills the protected fields inherited from CreateOrderProxy, so the base class getters
        // return the results of this call.
        orderHistID = statement.getLong(_HIST_ID);
        stateID = statement.getLong(_STATE_ID);
        taskID = statement.getLong(_TASK_ID);
        datePOSStarted = statement.getTimestamp(_DATE_POS_STARTED);
        setOrderStateHistoryResultSet((ResultSet) statement.getObject(_ORDER_STATE_HISTORY_CURSOR));        
        events = statement.getArray(_JMS_EVENTS);
        threads = statement.getArray(_JMS_THREADS);
        
        // After the reads, the connection's type map is checked for OM_T_CREATE_NODE1, and the
        // entry is written and the map set again only when it does not already point to
        // CreateNodeSQLData.
        Connection conn = getConnection();
        Map<String, Class<?>> map = conn.getTypeMap();
        if (!CreateNodeSQLData.class.equals(map.get("OM_T_CREATE_NODE1")))
        {
            map.put("OM_T_CREATE_NODE1", CreateNodeSQLData.class);
            conn.setTypeMap(map);
        }
        // All results are kept in fields, including the history cursor set through
        // setOrderStateHistoryResultSet, so no result set is returned.
        return null;
    }


    public void setCreateNodesList(Collection<CreateNodeSQLData> createList)
    {
        this.createNodesList = createList;
    }

    @Override
    public Collection<CreateNodeSQLData> getCreateNodesList()
    {
        // Replaces a null list with an immutable empty list, so callers must not add to the
        // returned collection in that case.
        if (createNodesList == null)
        {
            createNodesList = Collections.emptyList();
        }
        return createNodesList;
    }

    /**
     * Accepts a List but stores it in a Collection field; null is allowed and is read back as an
     * empty list.
     */
    public void setUpdateNodesList(List<UpdateNodeSQLData> updateList)
    {
        this.updateNodesList = updateList;
    }

    public Collection<UpdateNodeSQLData> getUpdateNodesList()
    {
        if (updateNodesList == null)
        {
            updateNodesList = Collections.emptyList();
        }
        return updateNodesList;
    }

    /**
     * Same null handling as the update list: a null list is replaced by an empty list when it is
     * first read.
     */
    public void setDeleteNodesList(List<DeleteNodeSQLData> deleteList)
    {
        this.deleteNodesList = deleteList;
    }

    public Collection<DeleteNodeSQLData> getDeleteNodesList()
    {
        if (deleteNodesList == null)
        {
            deleteNodesList = Collections.emptyList();
        }
        return deleteNodesList;
    }
}
