package oracle.communications.ordermanagement.automation.message.condition;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Condition implementation that evaluates whether a task message should be discarded because it is for an orchestration order
 * in the cancelled or cancelling state.
 * 
 */
public class CancelledOrchestrationOrderDiscardCondition extends AbstractCondition {

    private final static Log LOG = LogFactory.getLog(CancelledOrchestrationOrderDiscardCondition.class);

    private final long orderSeqId;
    private boolean isOrchestrationOrder;
    private final OrderState.Type currentOrderState;

    /**
     * Constructs a condition instance using the supplied data.
     * 
     * @param orderSeqId the order id
     * @param isOrchestrationOrder flag indicating whether the order is orchestrated
     * @param currentOrderState the current state of the order
     */
    public CancelledOrchestrationOrderDiscardCondition(final long orderSeqId, final boolean isOrchestrationOrder, final OrderState.Type currentOrderState) {
        super("CancelledOrchestrationOrderDiscardCondition");
        this.orderSeqId = orderSeqId;
        this.isOrchestrationOrder = isOrchestrationOrder;
        this.currentOrderState = currentOrderState;
    }

    @Override
    protected void evaluateCondition()
        throws Exception {
        if (LOG.isDebugEnabled()) {
            // currentOrderState is dereferenced only when debug logging is on, so a null state
            // fails here under debug but not otherwise.
            LOG.debug("Evaluating condition [orderSeqId:" + orderSeqId + ";isOrchestrationOrder:" + isOrchestrationOrder + ";currentOrderState:" +
                      currentOrderState.toString() + "]");
        }
        // A non-orchestration order is never discarded, whatever its state; for an orchestration
        // order only CANCELLED and CANCELLING make the result true.
        setResult(isOrchestrationOrder && (OrderState.Type.CANCELLED == currentOrderState || OrderState.Type.CANCELLING == currentOrderState));
    }

}
