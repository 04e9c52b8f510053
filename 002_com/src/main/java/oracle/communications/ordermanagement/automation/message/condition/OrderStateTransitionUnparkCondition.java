package oracle.communications.ordermanagement.automation.message.condition;

import com.brivanex.oms.model.order.statePolicy.OrderState;

/**
 * Condition implementation for evaluating whether a transition between order states permits the processing of parked messages.
 * 
 */
public class OrderStateTransitionUnparkCondition extends AbstractCondition {

    private OrderState.Type fromState;

    private OrderState.Type toState;

    public OrderStateTransitionUnparkCondition(final OrderState.Type fromState, final OrderState.Type toState) {
        super("OrderStateTransitionUnparkCondition");
        this.fromState = fromState;
        this.toState = toState;
    }

    @Override
    protected void evaluateCondition()
        throws Exception {
        // default to false result; if not explicitly handled not to unpark
        setResult(false);
        // check to see if moving from FAILED, AMENDING or SUSPENDED when moving to IN_PROGRESS
        if (toState == OrderState.Type.IN_PROGRESS) {
            // Only AMENDING, FAILED and SUSPENDED allow unparking when moving to IN_PROGRESS; for
            // example, SUSPENDED to IN_PROGRESS gives true and NOT_STARTED to IN_PROGRESS gives
            // false.
            setResult(fromState == OrderState.Type.AMENDING || fromState == OrderState.Type.FAILED || fromState == OrderState.Type.SUSPENDED);

        }
        // else when moving to AMENDING or CANCELLING, check to see if moving from FAILED or SUSPENDED
        else if (toState == OrderState.Type.AMENDING || toState == OrderState.Type.CANCELLING) {
            // For AMENDING and CANCELLING targets, AMENDING as the source is not accepted, unlike
            // the IN_PROGRESS case.
            setResult(fromState == OrderState.Type.FAILED || fromState == OrderState.Type.SUSPENDED);
        }
    }
}
