/*
 * Gives each new instance a numeric id from the solution context's services provider at
 * construction; the id never changes afterwards.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;

public class OrchestrationPlanEntity
{
    private final long id;

    public OrchestrationPlanEntity()
    {
        // Class-wide lock, so concurrent constructions fetch their ids one at a time.
        synchronized (OrchestrationPlanEntity.class)
        {
            SolutionContextServicesProvider servicesProvider = SolutionContext.getSolutionContextServicesProvider();
            id = servicesProvider.getNextEntityId();
        }
    }

    public long getId()
    {
        return id;
    }

}
