/*
 * Reads the open tasks of one order's compensation plan from the database and turns each cursor
 * row into an UnfinishedCompensationItem. getCompensationItems checks the cached order's state
 * first and runs the query only while the order is AMENDING, returning an empty list in every
 * other state. The two static readers share one row mapper and differ only in the container they
 * fill. Each instance is bound to a single order id and created through getInstance.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.CompensationPlanProxy;
import com.brivanex.oms.amendorder.CompensationPlanProxy.OpenTasksColumns;
import com.brivanex.oms.amendorder.GetCompensationPlanProxy;
import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.compensation.CompensationItemsHolder;
import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.communications.ordermanagement.compensation.CompensationPlanProvider;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;

public class AppServerCompensationPlanProvider implements CompensationPlanProvider {

    private final  long orderId;

    /**
     * Each call returns a new provider for the given order id.
     */
    static CompensationPlanProvider getInstance(long orderId) {
        return new AppServerCompensationPlanProvider(orderId);
    }
    
    private AppServerCompensationPlanProvider(long orderId) {
        this.orderId = orderId;
    }

    @Override
    public List<UnfinishedCompensationItem> getCompensationItems()
            throws OrchestrationExecutionException {
        // The proxy is created before the try so the finally block closes it on every path,
        // including when the state lookup throws and the query is never executed.
        CompensationPlanProxy proxy = new GetCompensationPlanProxy(
                orderId);
        try {
            OrderState.Type orderState =
                    OrderViewAndData.getCachedOrder(MetaDataManager.getMetaData(),
                            XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId)
                            .getOrderState();
            // In any state other than AMENDING, an empty mutable list is returned and the proxy is
            // closed without being executed.
            if (orderState == OrderState.Type.AMENDING) {
                proxy.execute();
                return getUncompleteCompensationItems(proxy.getOpenTasksInPlanCursor());
            } else {
                return new ArrayList<UnfinishedCompensationItem>();
            }
        } catch (ProxyException e) {
            throw new OrchestrationExecutionException(
                    "Error in retreiveing compensation plan:", e);
        } catch (SQLException e) {
            throw new OrchestrationExecutionException(
                    "Error in retreiveing compensation plan:", e);
        } catch (OMSException e) {
            throw new OrchestrationExecutionException(
                    "Error in retreiveing compensation plan:", e);
        } finally {
            AbstractProxy.closeQuietly(proxy);
        }
    }

    /**
     * Advances the cursor to its end, adding one item per row in cursor order; an empty cursor
     * gives an empty list, and the result set is not closed here.
     */
    public static List<UnfinishedCompensationItem> getUncompleteCompensationItems(
            ResultSet openTasksInPlan) throws SQLException {
        List<UnfinishedCompensationItem> compensationCandidateSet = new LinkedList<UnfinishedCompensationItem>();
        while (openTasksInPlan.next()) {
            compensationCandidateSet.add(createUnfinishedCompensationItem(openTasksInPlan));
        }
        return compensationCandidateSet;
    }

    /**
     * Same traversal as getUncompleteCompensationItems, but the items are collected into a
     * CompensationItemsHolder.
     */
    public static CompensationItemsHolder getUncompleteCompensationItemsHolder(
            ResultSet openTasksInPlan) throws SQLException {
        CompensationItemsHolder compensationItemsHolder = new CompensationItemsHolder();
        while (openTasksInPlan.next()) {
            compensationItemsHolder.add(createUnfinishedCompensationItem(openTasksInPlan));
        }
        return compensationItemsHolder;
    }

    /**
     * Each OpenTasksColumns constant's ordinal is passed as the JDBC column index, so the enum's
     * declaration order must match the cursor's column order; reordering constants would shift
     * which column each field reads. The execution mode is converted from its database string with
     * valueOfDb, while the compensation action and fallout flag are passed on as raw strings.
     */
    private static UnfinishedCompensationItem createUnfinishedCompensationItem(ResultSet openTasksInPlan)
            throws SQLException {
        return new UnfinishedCompensationItem(new Long(
                openTasksInPlan.getLong(OpenTasksColumns.HIST_SEQ_ID.ordinal())), openTasksInPlan
                .getLong(OpenTasksColumns.PROCESS_ID.ordinal()), openTasksInPlan
                .getLong(OpenTasksColumns.PROCESS_POSITION_ID.ordinal()), openTasksInPlan
                .getLong(OpenTasksColumns.TASK_ID.ordinal()), openTasksInPlan.getString(OpenTasksColumns.TASK_TYPE.ordinal()),
                openTasksInPlan.getString(OpenTasksColumns.USERNAME.ordinal()), 
                openTasksInPlan.getLong(OpenTasksColumns.COORD_SET_ID.ordinal()),
                TaskExecutionMode.Type.valueOfDb(openTasksInPlan.getString(OpenTasksColumns.EXECUTION_MODE.ordinal())),
                openTasksInPlan.getLong(OpenTasksColumns.COMPENSATION_HIST_ID.ordinal()),
                openTasksInPlan.getLong(OpenTasksColumns.ORDER_NODE_INDEX.ordinal()),
                openTasksInPlan.getLong(OpenTasksColumns.COMPENSATION_STATE_ID.ordinal()),
                openTasksInPlan.getString(OpenTasksColumns.COMPENSATION_ACTION.ordinal()),
                openTasksInPlan.getString(OpenTasksColumns.IS_FALLOUT_TASK.ordinal()),
                openTasksInPlan.getLong(OpenTasksColumns.COMPONENT_NODE_INDEX.ordinal()));
    }

}
