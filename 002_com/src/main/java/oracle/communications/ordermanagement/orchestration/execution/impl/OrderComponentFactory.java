/*
 * Static factory that builds each order component as a LocalOrderComponentImpl, with the shorter
 * overloads filling in defaults and funnelling into the seven-argument overload that takes a Date.
 * The four-argument overload creates a component in CREATED state with history id -1 and the
 * NO_DATE start date. newStartComponentInstance creates an already COMPLETED component with no
 * decomposition stages, node index -2, and task and history ids -1. The overload taking a long
 * converts epoch milliseconds to a Date before delegating.
 */
package oracle.communications.ordermanagement.orchestration.execution.impl;

import static oracle.communications.ordermanagement.orchestration.execution.impl.LocalOrderComponentImpl.NO_DATE;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent.DecompositionStage;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentState;

public final class OrderComponentFactory
{
    /**
     * Private so the class is used only through its static methods.
     */
    private OrderComponentFactory()
    {
    }

    public static OrderComponent newInstance(OrchestrationPlan orchestrationPlan,
                                             List<DecompositionStage> decompositionStages, long nodeIndex,
                                             long taskId)
    {
        return newInstance(orchestrationPlan, decompositionStages, nodeIndex, taskId, -1,
                OrderComponentState.CREATED, NO_DATE);
    }

    public static OrderComponent newStartComponentInstance(OrchestrationPlan orchestrationPlan)
    {
        return newInstance(orchestrationPlan, Collections.<DecompositionStage> emptyList(),
                -2L, -1, -1, OrderComponentState.COMPLETED, NO_DATE);
    }

    public static OrderComponent newInstance(OrchestrationPlan orchPlan,
                                             List<DecompositionStage> decompositionStages, long nodeIndex,
                                             long taskId, long histId, OrderComponentState state,
                                             Date expectedStartDate)
    {
        return new LocalOrderComponentImpl(orchPlan, decompositionStages, nodeIndex, taskId, histId, state,
                expectedStartDate);
    }

    public static OrderComponent newInstance(OrchestrationPlan orchPlan,
                                             List<DecompositionStage> decompositionStages, long nodeIndex,
                                             long taskId, long histId, OrderComponentState state,
                                             long expectedStartTime)
    {
        // Stays null unless the time is positive, so this overload passes null, not NO_DATE, for a
        // missing time.
        Date expectedStartDate = null;
        
        // Only positive times become a Date: 0 or a negative value gives a null expected start
        // date, while 1000 gives one second after the epoch.
        if(expectedStartTime > 0)
        {
            expectedStartDate = new Date(expectedStartTime);
        }
        
        return newInstance(orchPlan, decompositionStages, nodeIndex, taskId, histId, state,
                expectedStartDate);
    }

    public static OrderComponent newInstance(OrchestrationPlan orchPlan,
                                             List<DecompositionStage> decompositionStages, long nodeIndex,
                                             long taskId, OrderComponentState state, Date expectedStartDate)
    {
        // Same as the seven-argument form with the history id fixed at -1.
        return newInstance(orchPlan, decompositionStages, nodeIndex, taskId, -1, state, expectedStartDate);
    }
}
