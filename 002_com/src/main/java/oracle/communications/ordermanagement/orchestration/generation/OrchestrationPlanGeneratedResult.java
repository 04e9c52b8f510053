/*
 * Pairs an execution-side plan with the plan output model generated for it.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;

public interface OrchestrationPlanGeneratedResult
{

    /**
     * Fully qualified because this package has its own OrchestrationPlan class.
     */
    oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan getOrchestrationPlan();

    OrchestrationPlanOutputType getGeneratedOrchestrationPlan();

}
