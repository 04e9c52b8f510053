package oracle.communications.ordermanagement.automation.message.condition;

import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Condition implementation for evaluating whether a task related to a message when processed could result in the parking of the
 * message in an orchestration order in any of the states <code>AMENDING</code>, <code>SUSPENDED</code>, and <code>FAILED</code>.
 * 
 */
public class TaskTransactionProhibitedInStateCondition extends AbstractCondition {

    private final static Log LOG = LogFactory.getLog(TaskTransactionProhibitedInStateCondition.class);

    private final long orderSeqId;
    private final long orderHistId;
    private OrderStateTransaction.Type transactionType;
    private OrderState.Type currentOrderState;
    private OrderState.Type targetOrderState;
    private long taskStateId;
    private String username;

    /**
     * Leaves the transaction type, both states and the task state unset, so evaluateCondition must
     * load them from the order; username is used only by that lookup.
     */
    public TaskTransactionProhibitedInStateCondition(final long orderSeqId, final long orderHistId, final String username) {
        super("TaskTransactionProhibitedInStateCondition");
        this.orderSeqId = orderSeqId;
        this.orderHistId = orderHistId;
        this.username = username;
    }

    /**
     * Constructs a condition instance using the supplied data.
     * 
     * @param orderSeqId the order id
     * @param orderHistId the task id
     * @param transactionType the {@link OrderStateTransaction.Type} of the task if it is known, may be
     *        <code>null</code>
     * @param currentOrderState the current state of the order if it is known, may be <code>null</code>
     * @param targetOrderState the target state of the order if it is known, may be <code>null</code>
     * @param taskStateId the state id of the task if it is known
     */
    public TaskTransactionProhibitedInStateCondition(final long orderSeqId, final long orderHistId,
                                                     final OrderStateTransaction.Type transactionType,
                                                     final OrderState.Type currentOrderState, final OrderState.Type targetOrderState,
                                                     final long taskStateId) {
        // username is passed as null, so if currentOrderState is also null the lookup below runs
        // with a null user.
        this(orderSeqId, orderHistId, null);
        this.transactionType = transactionType;
        this.currentOrderState = currentOrderState;
        this.targetOrderState = targetOrderState;
        this.taskStateId = taskStateId;
    }

    @Override
    protected void evaluateCondition()
        throws Exception {
        // if the order or task data is not available, fetch the order by task id
        if (null == currentOrderState) {
            final Order taskData = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.LAZY_NON_VISUAL_DATAINSTANCE_ORDER_FORMAT,
                                                                        MetaDataManager.getMetaData(), orderSeqId, orderHistId, false,
                                                                        username, false, false);
            // determine the transaction type based on task state
            final TaskExecutionMode.Type execMode = taskData.getExecutionMode();
            transactionType = OrderTransactionHelper.getTransTypeForExecMode(execMode);
            currentOrderState = taskData.getCurrentOrderState();
            targetOrderState = taskData.getTargetOrderState();
            taskStateId = taskData.getState().getID();
        }
        // check whether the task is in the accepted state
        final boolean isTaskAccepted = taskStateId == 2L;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking message parking eligibility [current order state:" + currentOrderState + ";target order state:" +
                      targetOrderState + ";transactionType:" + transactionType + ";isTaskAccepted:" + isTaskAccepted + "]");
        }
        final OrderTransactionHelper.TransactionUse transactionUse = OrderTransactionHelper.getTransactionUse(currentOrderState, targetOrderState,
                                                                                       transactionType, false, isTaskAccepted, false);
        // prohibited only counts when the order is, or is going to be, in one of AMENDING, SUSPENDED or FAILED
        setResult(transactionUse == OrderTransactionHelper.TransactionUse.PROHIBITED &&
                  isOrderInState(transactionType, currentOrderState, targetOrderState));
    }

    private boolean isOrderInState(final OrderStateTransaction.Type transactionType, final OrderState.Type currentOrderState,
                                   final OrderState.Type targetOrderState) {
        // Any other transaction type, or a null one, gives false regardless of the states.
        return (transactionType == OrderStateTransaction.Type.PROCESS_TASK || transactionType == OrderStateTransaction.Type.COMPENSATE_TASK) &&
               (checkOrderState(currentOrderState) || checkOrderState(targetOrderState));
    }

    private boolean checkOrderState(final OrderState.Type orderState) {
        return orderState == OrderState.Type.AMENDING || orderState == OrderState.Type.SUSPENDED || orderState == OrderState.Type.FAILED;
    }
}
