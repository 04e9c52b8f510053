/*
 * Task context that drives a parent task on behalf of a child order and records the parent's state
 * in that child's om_related_order row. Each transition method stores a task state id before it
 * delegates to the superclass. completeTask and setProcessException send a request through the
 * controller, then call updateCtx. bindSQLVariables fills the update from getSQLString with the
 * order history id, the stored state id, the completion status and the child order id.
 */
package oracle.communications.ordermanagement.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.TaskContextBean;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.SetExceptionRequest;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskContextImpl extends TaskContextBean {

    private static final long serialVersionUID = 504048015893429132L;

    private static final Log LOG = LogFactory.getLog(TaskContextImpl.class);

    /**
     * Bound as the where-clause key, so only this child's related-order row is updated.
     */
    private final long childOrderID;
    /**
     * Not serialized, so after deserialization it reads 0. It is set
     * by the task transition methods before the update binds it.
     */
    private transient long newTaskStateID;

    /**
     * A non-null completionStatus is passed to completeTaskOnExit; a null one is skipped, and the
     * request client type is always set to 2.
     */
    public TaskContextImpl(long childOrderID, String completionStatus,
            long orderId, long orderHistoryId, String taskMnemonic,
            long cartridgeId, String namespace, String version) {
        super(orderId, orderHistoryId, taskMnemonic, -1, false, -1,
                "oms-internal", cartridgeId, namespace, version);
        this.childOrderID = childOrderID;
        setCompleteStatus(completionStatus);
        setRequestClientType(2);
    }

    @Override
    public void acceptTask() throws AutomationException {
        // Each transition sets newTaskStateID before it calls the superclass, so the value is
        // already in place for any later bind of the update.
        newTaskStateID = 2L;
        super.acceptTask();
    }

    @Override
    public void receiveTask() throws AutomationException {
        newTaskStateID = 1L;
        super.receiveTask();
    }

    public void suspendTask(String suspendState, long suspendStateL) throws AutomationException {
        // Unlike the other transitions, this one takes its state id from the caller, along with
        // the suspend state name passed to the superclass.
        newTaskStateID = suspendStateL;
        super.suspendTask(suspendState);
    }

    private void setCompleteStatus(String completionStatus) {
        if (completionStatus != null) {
            super.completeTaskOnExit(completionStatus);
        }
    }

    public void completeTask() throws OMSException {
        
        // Set before the status check, so it stays 4 even when the method throws.
        newTaskStateID = 4L;
        if (getTaskCompletionStatus() == null) {
            throw new OMSException(
                    "Completion Status is not set for Task ["
                            + getTaskMnemonic() + "] for order ["
                            + getOrderId() + "] historty Id ["
                            + getOrderHistoryId() + "]");
        }
        
        if (LOG.isInfoEnabled()) {
            LOG.info("Completing task " + getTaskMnemonic() + " with status "
                    + getTaskCompletionStatus() + " for order "
                    + getOrderId() + " historty Id "
                    + getOrderHistoryId());
        }
        
        try {
            CompleteOrderRequest request = new CompleteOrderRequest(
                    getRequestClientType(), getUser());
            request.setOrderID(getOrderId());
            request.setOrderHistID(getOrderHistoryId());
            request.setStatusMnemonic(getTaskCompletionStatus());
            getController().processRequest(request);
            // Runs only after the controller has processed the request; a failure here or earlier
            // is wrapped with the task, order and history ids.
            updateCtx();
        } catch (Exception ex) {
            throw new OMSException("Fail to complete task "
                    + getTaskMnemonic() + " with status "
                    + getTaskCompletionStatus() + " for order "
                    + getOrderId() + " historty Id "
                    + getOrderHistoryId(), ex);
        }
    }

    public void setProcessException(final String exceptionStatus,
            final boolean rollBackOnOrderMoved)
            throws OMSException {
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Set ProcessException with orderId=" + getOrderId() + ", " +
            		"orderHistoryId=" + getOrderHistoryId() + ", " +
            		"exceptionStatus=" + exceptionStatus + " and " +
            		"rollbackOnOrderMoved=" + rollBackOnOrderMoved);
        }

        try {
            SetExceptionRequest request = new SetExceptionRequest(
                    getRequestClientType(), getUser());
            request.setOrderID(getOrderId());
            request.setOrderHistID(getOrderHistoryId());
            request.setStatusMnemonic(exceptionStatus);
            // This path does not set newTaskStateID and keeps whatever value the last transition
            // stored.
            getController().processRequest(request);
            updateCtx();
        } catch (Exception ex) {
            throw new OMSException("Fail to set ProcessException with orderId="
                    + getOrderId() + ", orderHistoryId=" + getOrderHistoryId()
                    + ", exceptionStatus=" + exceptionStatus
                    + " and rollbackOnOrderMoved=" + rollBackOnOrderMoved, ex);
        }

    }

    /**
     * The constant order must match the placeholder order in getSQLString: CHILD_ORDER_ID has
     * ordinal 3, so it binds at position 4, the where-clause placeholder. Reordering the constants
     * would bind values to the wrong columns.
     */
    private static enum Params {
        PARENT_ORDER_HIST_ID, PARENT_TASK_STATE_ID, PARENT_TASK_STATUS, CHILD_ORDER_ID;

        int bindPosition() {
            // Bind positions are 1-based
            return ordinal() + 1;
        }
    }

    @Override
    public void bindSQLVariables(PreparedStatement statement)
            throws SQLException {
        statement.setLong(Params.PARENT_ORDER_HIST_ID.bindPosition(),
                getOrderHistoryId());
        statement
                .setLong(Params.PARENT_TASK_STATE_ID.bindPosition(), newTaskStateID);
        // A missing completion status is bound as an empty string rather than as null.
        statement.setString(Params.PARENT_TASK_STATUS.bindPosition(), getTaskCompletionStatus() == null ? "" : getTaskCompletionStatus());
        statement.setLong(Params.CHILD_ORDER_ID.bindPosition(), childOrderID);

    }

    @Override
    public String getSQLString() {
        return "update om_related_order set "
                + "parent_hist_id=?, "
                + "parent_task_state_id=?, "
                + "parent_task_completion_status=? "
                + "where order_seq_id=?";
    }
}
