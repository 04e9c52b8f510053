/*
 * Calls a stored procedure that returns, through a ref cursor, the state-change history of one
 * order's components, and builds an OrchestrationPlanHistory from it. prepareStatement binds the
 * order id and registers the cursor output. retrieveOutputValues keeps the cursor in a field
 * instead of returning it. loadOrchestrationPlanHistory runs execute, then the inner builder walks
 * that stored cursor, so every row is read before close runs in the finally block. Each row's
 * timestamp is shifted through the database format factory before it is stored.
 */
package com.brivanex.oms.handler.transition;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanHistory;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKeyFactory;
import oracle.communications.ordermanagement.orchestration.execution.impl.LocalOrderComponentImpl;
import oracle.communications.ordermanagement.orchestration.execution.impl.valueobject.OrderComponentStateHistoryValueImpl;
import oracle.communications.ordermanagement.orchestration.execution.valueobject.OrderComponentStateHistoryValue;
import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadOrchestrationChangeHistoryProxy extends CallableProxy
{
    private static final Log LOG =
        LogFactory.getLog(LoadOrchestrationChangeHistoryProxy.class);
    private static final String SQL =
        "begin om_orchestration_pkg.get_orch_change_history(?,?); end;";

    /**
     * Parameters are bound by name, so the first two must match the procedure's parameter names.
     * The last four are column labels of the cursor rows.
     */
    private static final String _ORDER_ID = "a_order_seq_id";
    private static final String _COMP_STATE_HISTORY = "a_comp_state_history";
    private static final String _COMP_NODE_INDEX = "comp_node_index";
    private static final String _COMP_STATE_HIST_ID = "comp_state_hist_id";
    private static final String _COMP_STATE_TIMESTAMP = "state_timestamp";
    private static final String _COMP_STATE = "state";



    /** field to hold current root order key */
    private long orderId;
    /**
     * Filled only by retrieveOutputValues during execute, and null until then.
     */
    private ResultSet orderComponentStateHistoryCursor;

    public LoadOrchestrationChangeHistoryProxy(long orderId)
    {
        super();
        setOrderId(orderId);
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException
    {
            statement.setLong(_ORDER_ID, orderId);
            statement.registerOutParameter(_COMP_STATE_HISTORY, OracleTypes.CURSOR);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException
    {
        // The cursor is kept in the field and null is returned, so its rows are read only through
        // the builder.
        setOrderComponentStateHistoryCursor((ResultSet) statement.getObject(_COMP_STATE_HISTORY));
        return null;
    }

    private void setOrderId(long orderId)
    {
        this.orderId = orderId;
    }

    /**
     * Get current root order internal identifier.
     * @return current root order id
     */
    long getOrderId()
    {
        return orderId;
    }

    private void setOrderComponentStateHistoryCursor(ResultSet orderComponentStateHistoryCursor)
    {
        this.orderComponentStateHistoryCursor = orderComponentStateHistoryCursor;
    }

    private ResultSet getOrderComponentStateHistoryCursor()
    {
        return orderComponentStateHistoryCursor;
    }

    public OrchestrationPlanHistory loadOrchestrationPlanHistory() throws OrchestrationExecutionException
    {
        OrchestrationPlanHistory oph;
        try{
            // execute must come first, because it is what fills the cursor field that the builder
            // reads.
            execute();
            oph = new OrchestrationPlanHistoryBuilderFromDb().build(getOrderId());
        } catch (ProxyException x){
            throw new RuntimeException("Error starting system interaction.", x);
        } finally{
            try{
                // This runs after build has read the whole cursor. A failure while closing is only
                // logged, so it neither replaces the result nor hides an earlier exception.
                close();
            }catch (ProxyException ex){
                LOG.error("Error closing start system interaction proxy.", ex);
            }
        }
        return oph;
    }

     /**
      * The class is an inner, non-static one, so it reads the enclosing proxy's cursor through the
      * outer getter. Its own orderId is set by build and tags every entry and key.
      */
     class OrchestrationPlanHistoryBuilderFromDb{

        private long orderId;

        public OrchestrationPlanHistory build(long orderId) throws OrchestrationExecutionException{

            this.orderId = orderId;

            OrchestrationPlanHistory oph = new OrchestrationPlanHistory(orderId);

            //load component states
            loadComponentStateHistory(oph);

            return oph;
        }

        private void loadComponentStateHistory(OrchestrationPlanHistory oph) throws OrchestrationExecutionException
        {
            OrderOrchestrationEntityKeyFactory factory = OrderOrchestrationEntityKeyFactory.instance();
            try{
               // Each cursor row adds one history entry. An empty cursor leaves the history with
               // none.
               while(getOrderComponentStateHistoryCursor().next())
               {
                  long compNodeIndex = getOrderComponentStateHistoryCursor().getLong(_COMP_NODE_INDEX);
                  Timestamp componentStateTimestamp = getOrderComponentStateHistoryCursor().getTimestamp(_COMP_STATE_TIMESTAMP);
                  // A null timestamp stays null. A non-null one is replaced by a new Timestamp at
                  // the shifted time, built from milliseconds, which drops any sub-millisecond
                  // part.
                  if(componentStateTimestamp != null){
                      Date shiftedComponentStateDate = DataBaseFormatFactory.instance().shiftTimestamp(componentStateTimestamp);
                      componentStateTimestamp = new Timestamp(shiftedComponentStateDate.getTime());
                  }
                  OrderComponentStateHistoryValue compStateHistory = new OrderComponentStateHistoryValueImpl(orderId,
                                                                 compNodeIndex,
                                                                 getOrderComponentStateHistoryCursor().getLong(_COMP_STATE_HIST_ID),
                                                                 componentStateTimestamp,
                                                                 OrderComponentState.valueOfDb(getOrderComponentStateHistoryCursor().getString(_COMP_STATE)));
                // The key is built from order id and node index, so every state change of one
                // component gets the same key values.
                OrderOrchestrationEntityKey entityKey = factory.createKey(orderId, compNodeIndex, LocalOrderComponentImpl.class);
                  oph.addComponentStateHistory(entityKey, compStateHistory);
               }

            }catch(SQLException ex){
                throw new OrchestrationExecutionException("Error loading order components from database.",ex);
            }
        }
    }

    @Override
    protected String formSQL() throws Exception
    {
        return SQL;
    }

}
