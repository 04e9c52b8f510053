/*
 * Readiness filter for the REVERSE stage. It drops candidates whose execution mode is REDO, and
 * keeps any other candidate only while no candidate remains in a successor component of its own
 * component, so compensation runs from later components back toward earlier ones.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;

import java.util.Set;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;

public class UndoReadyTaskFilter extends AbstractReadyItemFilter {

    public UndoReadyTaskFilter(OrchestrationPlan orchestrationPlan) {
        super(orchestrationPlan);
    }

    @Override
    protected Set<OrderComponent> getAllCompensationDependencies(Long orderComponentIndex) {
        // Uses the successors returned by the plan; one pending candidate in any of them holds
        // this candidate back.
        return getOrchestrationPlan().getAllSuccessorComponents( orderComponentIndex);
    }

    /**
     * REDO items are excluded from the reverse stage
     * 
     */
    @Override
    protected boolean filterUnfinishedCompensationItem( UnfinishedCompensationItem candidate) {
        if ( candidate.executionMode == TaskExecutionMode.Type.REDO) {
            return true;
        }

        return false;
    }

}
