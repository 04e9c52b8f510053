/*
 * Contract for moving an order's components through compensation. It picks, from compensation
 * items, the components that are ready to start, and starts a chosen collection of them. It also
 * narrows a collection of ready orchestration entities to those the compensation plan calls for.
 * All three steps report failures as OrchestrationExecutionException.
 */
package oracle.communications.ordermanagement.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;

public interface OrchestrationCompensationManager {

	public Set<OrderComponent> getStartReadyComponents(List<UnfinishedCompensationItem> compensationCanidiates) throws OrchestrationExecutionException;
	public void startReadyComponents(Collection<OrderComponent> componentsToStart) throws OrchestrationExecutionException;
	public Collection<OrderOrchestrationEntity> filterStartReadyComponents(Collection<OrderOrchestrationEntity> componentsToStart) throws OrchestrationExecutionException;
}
