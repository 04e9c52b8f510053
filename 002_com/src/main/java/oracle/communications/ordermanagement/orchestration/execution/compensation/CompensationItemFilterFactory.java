/*
 * Picks the readiness filter for a compensation stage. REVERSE and FORWARD get filters that use
 * the plan to hold back blocked items, while SINGLE and any other stage get a filter that passes
 * every candidate through.
 */
package oracle.communications.ordermanagement.orchestration.execution.compensation;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;

public final class CompensationItemFilterFactory {

    private CompensationItemFilterFactory() {
    }

    public static CompensationItemReadyFilter getCompensationPlan(OrchestrationPlan orchestrationPlan,
            CompensationStage.Type compensationStage) {
        switch ( compensationStage) {
            case SINGLE:
                return new TrivialCompensationItemFilter();
            case REVERSE:
                return new UndoReadyTaskFilter( orchestrationPlan);
            case FORWARD:
                return new RedoReadyTaskFilter( orchestrationPlan);
            // Unlisted stage values fall back to the pass-through filter instead of failing.
            default:
                return new TrivialCompensationItemFilter();
        }
    }
}
