/*
 * Supplies the unfinished compensation items of an order's compensation plan, and reports lookup
 * failures as OrchestrationExecutionException.
 */
package oracle.communications.ordermanagement.compensation;

import com.brivanex.oms.handler.order.cache.compensation.UnfinishedCompensationItem;

import java.util.List;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;

public interface CompensationPlanProvider {
	public List<UnfinishedCompensationItem> getCompensationItems() throws OrchestrationExecutionException;
}
