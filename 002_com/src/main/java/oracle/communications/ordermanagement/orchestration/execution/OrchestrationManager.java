package oracle.communications.ordermanagement.orchestration.execution;

import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;

import org.w3c.dom.Node;

/**
 * Orchestration Manager interface providing a way to manage the Orchestration
 * Task and Orchestration Plan methods. This interface is used within
 * Orchestration Controller Component or Provisioning Controller Component to
 * transmit information back to the Controller framework.
 * 
 */
public interface OrchestrationManager {

  /**
   * Get the Orchestration Plan.
   * 
   * @return the Orchestration Plan.
   * @throws OrchestrationExecutionException
   */
  OrchestrationPlan getOrchestrationPlan() throws OrchestrationExecutionException;

  /**
   * This method returns the Orchestration Plan.
   * 
   * @param returnEvenIfInvalid
   *          forces the method to return the orchestration plan even if the
   *          current plan has different contexts/order id. This is used only to
   *          load a cancel orchestration plan.
   * 
   * @return the current Order Orchestration Plan.
   * 
   * @throws OrchestrationExecutionException
   *           if any error raised from the loading of the Orchestration Plan.
   * 
   */
  OrchestrationPlan getOrchestrationPlan(boolean returnEvenIfInvalid)
      throws OrchestrationExecutionException;

  /**
   * Called when the order component completed. It iterates all dependencies and
   * marks them as resolved.
   * 
   * @param orderComponentNodeIndex
   *          orderComponentIndex
   * @return return orchestration entities, which are ready to be started
   * @throws OrchestrationExecutionException
   */
  Collection<OrderOrchestrationEntity> onOrderComponentCompletion(Collection<Long> orderComponentNodeIndex)
          throws OrchestrationExecutionException;

  /**
   * Called when the order component completed. It iterates all dependencies and
   * marks them as resolved.
   * 
   * @param orderComponentNodeIndex
   *          orderComponentIndex
   * @param startReady
   *          start the components ready
   * @return return orchestration entities, which are ready to be started
   * @throws OrchestrationExecutionException
   */
  Collection<OrderOrchestrationEntity> onOrderComponentCompletion(Collection<Long> orderComponentNodeIndex, boolean startReady)
          throws OrchestrationExecutionException;

  /**
   * Called when the order component completed. It iterates all dependencies and
   * marks them as resolved.
   * 
   * @param orderComponentNodeIndex
   *          orderComponentIndex
   * @return return orchestration entities, which are ready to be started
   * @throws OrchestrationExecutionException
   */
  Collection<OrderOrchestrationEntity> onOrderComponentCompletion(long orderComponentNodeIndex)
          throws OrchestrationExecutionException;
  
  /**
   * Called when the dependency is satisfied and can be cleared. This method is called in a case when dependant
   * order component regardless it is resolved or not is already in finish state.
   * 
   * @param dependency
   *          the dependency
   */
  void onDependencySatisfied(OrderOrchestrationEntityKey dependency) throws OrchestrationExecutionException;

  /**
   * Called when the dependency is resolved and needs to be cleared.
   * 
   * @param dependency
   *          the dependency
   * @param resolvedNodeId
   *          node id of the resolver which was used to resolve dependency
   * 
   * @return return orderComponentOrderItems which are ready to be started.
   */
  Collection<OrderOrchestrationEntity> onDependencyResolved(OrderOrchestrationEntityKey dependency,
      long resolvedNodeId) throws OrchestrationExecutionException;

  /**
   * Called when the dependency is resolved and needs to be cleared.
   * 
   * @param dependency
   *          the dependency
   * @param resolvedNodeId
   *          node id of the resolver which was used to resolve dependency
   * @param startReady
   *          start the dependencies that are ready
   * 
   * @return return orderComponentOrderItems which are ready to be started.
   */
  Collection<OrderOrchestrationEntity> onDependencyResolved(OrderOrchestrationEntityKey dependency,
      long resolvedNodeId, boolean startReady) throws OrchestrationExecutionException;

  /**
   * Adds the dependency to the predecessor container.
   * 
   * @param dependency
   */
  boolean addOrderItemDependencyToPredecessor(OrderOrchestrationEntityKey dependency)
      throws OrchestrationExecutionException;

  /**
   * Adds the dependencies to the predecessor container and return a list of
   * dependencies attached to another predecessor.
   * 
   * @param dependencies
   * @return the list of dependencies attached to another predecessor.
   */
  List<OrderOrchestrationEntityKey> addOrderItemDependenciesToPredecessor(List<OrderOrchestrationEntityKey> dependencies)
      throws OrchestrationExecutionException;

  /**
   * Remove the dependency from the predecessor container.
   * 
   * @param dependency
   */
  void removeOrderItemDependencyFromPredecessor(OrderOrchestrationEntityKey dependency)
      throws OrchestrationExecutionException;

  /**
   * Imports the Order Orchestration Plan.
   * 
   * @param sourcePlan
   * @param nodeIndexMap
   */
  OrchestrationPlan importOrchestrationPlan(OrchestrationPlan sourcePlan,
      Map<Long, Long> nodeIndexMap) throws OrchestrationExecutionException;

  /**
   * Imports the Orchestration Plan into target order.
   * 
   * @param sourcePlan
   * @param nodeIndexMap
   * @param targetOrderId
   * @return Orchestration Plan which has been imported
   */
  OrchestrationPlan importOrchestrationPlan(OrchestrationPlan sourcePlan,
      Map<Long, Long> nodeIndexMap, long targetOrderId) throws OrchestrationExecutionException;

  /**
   * Starts all Order Components which are marked as ready.
   * 
   */
  void startReadyOrderComponents() throws OrchestrationExecutionException;

  /**
   * Gets an <code>OrchestrationPlanHistory</code> structure.
   * 
   */
  OrchestrationPlanHistory getOrchestrationPlanHistory()
      throws OrchestrationExecutionException;

  /**
   * Returns the generated {@link OrchestrationPlanOutputType}.
   * 
   * @return orchestration plan object.
   */
  OrchestrationPlanOutputType getGeneratedOrchestrationPlan()
      throws OrchestrationExecutionException;

  /**
   * Sets the generated {@link OrchestrationPlanOutputType}.
   * 
   * @param generatedOrchestrationPlan
   *          the generate {@link OrchestrationPlanOutputType}.
   */
  void setGeneratedOrchestrationPlan(
      OrchestrationPlanOutputType generatedOrchestrationPlan);

  /**
   * Locks the order for processing orchestration plan.
   * 
   * @param orderId
   *          order identifier
   * @param spId
   *          service provider identifier
   * @param catalogId
   *          catalog identifier
   * @param unit
   *          time unit
   * @return true if the lock was successful and false otherwise
   */
  boolean lockOrchestrationPlan(long orderId, long spId, long catalogId,
      TimeUnit unit) throws InterruptedException;

  /**
   * Get the Ready to Start Order Components.
   * 
   * @return Ready to Start Order Components
   * @throws OrchestrationExecutionException
   */
  Collection<OrderComponent> getReadyToStartOrderComponents()
      throws OrchestrationExecutionException;

  /**
   * Start the Order Component.
   * 
   * @param component
   * @throws OrchestrationExecutionException
   */
  void startComponent(OrderComponent component)
      throws OrchestrationExecutionException;

  /**
   * Updates external fulfillment state of order items.
   * 
   * @param orchestrationPlan
   *          the Orchestration Plan to consider
   * @param setFulfillmentAllNodes
   *          the object containing the set targets
   * @param orderItemNodeIndexes
   *          the orderItemNodeIndexes to set the set target representation in
   * @throws OrchestrationExecutionException
   */
  public void updateExternalFulfillmentState(OrchestrationPlan orchestrationPlan, Node setFulfillmentAllNodes,
      Collection<Long> orderItemNodeIndexes) throws OrchestrationExecutionException;

  /**
   * Updates external fulfillment state of order items.
   * 
   * @param orchestrationPlan
   *          the Orchestration Plan to consider
   * @param setFulfillmentAllNodes
   *          the object containing the set targets
   * @param orderItemNodeIndexes
   *          the orderItemNodeIndexes to set the set target representation in
   * @throws OrchestrationExecutionException
   */
  void updateExternalFulfillmentState(OrchestrationPlan orchestrationPlan, Node setFulfillmentAllNodes,
      Long[] orderItemNodeIndexes) throws OrchestrationExecutionException;

  /**
   * Updates external fulfillment state of all order items.
   * 
   * @param orchestrationPlan
   *          the Orchestration Plan to consider
   * @param setFulfillmentAllNodes
   *          the object containing the set targets
   * @throws OrchestrationExecutionException
   */
  void updateAllExternalFulfillmentState(OrchestrationPlan orchestrationPlan, Node setFulfillmentAllNodes)
      throws OrchestrationExecutionException;

  /**
   * Checks if the Orchestration Execution has been started.
   * 
   * @return true if the Orchestration Execution has been started.
   * @throws OrchestrationExecutionException
   */
  boolean isOrchestrationStarted() throws OrchestrationExecutionException;
}
