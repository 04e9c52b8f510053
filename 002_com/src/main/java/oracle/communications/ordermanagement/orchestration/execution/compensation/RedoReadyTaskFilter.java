/*
 * Readiness filter for the FORWARD stage. A candidate is kept only when no other candidate remains
 * in any predecessor component of its own component, so work is released from earlier components
 * toward later ones.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;

import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;

public class RedoReadyTaskFilter extends AbstractReadyItemFilter {

    public RedoReadyTaskFilter(OrchestrationPlan orchestrationPlan) {
        super(orchestrationPlan);
    }

    @Override
    protected Set<OrderComponent> getAllCompensationDependencies(Long orderComponentIndex) {
        // Uses the predecessors returned by the plan. The base class checks each one for pending
        // candidates and stops at the first one that has any.
        return getOrchestrationPlan().getAllPredecessorComponents( orderComponentIndex);
    }

    /**
     * No additional candidate is excluded in the forward stage
     */
    @Override
    protected boolean filterUnfinishedCompensationItem( UnfinishedCompensationItem candidate) {
        return false;
    }

}
