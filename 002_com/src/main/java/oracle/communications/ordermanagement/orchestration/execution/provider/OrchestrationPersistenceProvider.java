package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;

import java.util.Collection;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanContext;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanHistory;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependency;

/**
 * This is the top-level provider for all entity persistence and loading.
 */
public interface OrchestrationPersistenceProvider extends OrchestrationExternalServiceProvider {
	
    /**
     * Retrieves the OrchestrationPlan, but preserving the persisted Orchestration State of the Plan and all nodes
     * 
     * @param orderId
     * @return
     * @throws OrchestrationExecutionException
     */
    OrchestrationPlan loadOrchestrationPlan(long orderId) throws OrchestrationExecutionException;

    /**
     * Retrieves the last persisted Orchestraion Plan history
     * 
     * @param orderId
     * @return
     * @throws OrchestrationExecutionException
     */
    OrchestrationPlan loadOrchestrationPlanHistory(long orderId) throws OrchestrationExecutionException;

    /**
     * Retrieves the persisted Orchestraion Plan history for the given version
     * 
     * @param orderId
     * @param planId
     * @return
     * @throws OrchestrationExecutionException
     */
    OrchestrationPlan loadOrchestrationPlanHistory(long orderId, long planId) throws OrchestrationExecutionException;

    /**
     * Retrieves all persisted changes to the Orchestration Plan
     * 
     * @param orderId
     * @return
     * @throws OrchestrationExecutionException
     */
    OrchestrationPlanHistory loadOrchestrationChangeHistory(long orderId) throws OrchestrationExecutionException;

    /**
     * Retrieves the XML Plan that was generated
     * 
     * @param orderId
     * @return
     * @throws OrchestrationExecutionException
     */
    OrchestrationPlanOutputType loadGeneratedOrchestrationPlan(long orderId) throws OrchestrationExecutionException;

    /**
     * Persists the start of a specific OrderComponent.
     *   
     * @param plan
     * @param component
     * @throws OrchestrationExecutionException
     */
    void persistStartOrderComponent(OrchestrationPlanContext plan, OrderComponent component) throws OrchestrationExecutionException;

    /**
     * Persists multiple NEW OrderComponents that were found to be ready to start.
     *   
     * @param orderId
     * @param changedComponents
     * @throws OrchestrationExecutionException
     */
    void persistStartReadyNewOrderComponents(long orderId, Collection<OrderComponent> changedComponents) throws OrchestrationExecutionException;

    /**
     * Persists the state change of a single OrderComponent.
     *  
     * @param orderId
     * @param changedComponent
     * @throws OrchestrationExecutionException
     */
    void persistComponentStateChange(long orderId, OrderComponent changedComponent) throws OrchestrationExecutionException;

    /**
     * Persists the changed state of a dependency.
     *   
     * @param changedDependency
     * @throws OrchestrationExecutionException
     */
    void persistDependencyStateChange(OrchestrationDependency changedDependency) throws OrchestrationExecutionException;

    /**
     * Persist the entire OrchestrationPlan and associated Components and Dependencies.
     *    
     * @param plan Orchestraion Plan to persist.
     * @param output XML Output Plan to persist.
     * @param isNew If true, signals that this is a new Orchestration Plan
     * @throws OrchestrationExecutionException
     */
    void persistOrchestrationPlan(OrchestrationPlan plan, OrchestrationPlanOutputType output, boolean isNew) throws OrchestrationExecutionException;

    /**
     * Persists the OrchestrationPlan together with the order state, a reason, and the given order components,
     * order dependencies and related order ids.
     * 
     * @see oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationPersistenceProvider#persistOrchestrationPlan(OrchestrationPlan, OrchestrationPlanOutputType, boolean)
     */
    void persistOrchestrationPlan(OrchestrationPlan plan, OrchestrationPlanOutputType output, boolean isNew, OrderState.Type orderState,
            String reason, Collection orderComponents, Collection orderDependencies, Collection relatedOrderIds)
            throws OrchestrationExecutionException;
}
