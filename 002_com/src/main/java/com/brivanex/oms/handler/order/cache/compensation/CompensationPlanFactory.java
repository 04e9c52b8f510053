/*
 * Chooses a compensation plan implementation from the order state and the execution mode.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.model.order.statePolicy.OrderState;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;

public final class CompensationPlanFactory {

	private CompensationPlanFactory(){}
	
	public static CompensationPlan getCompensationPlan(long orderId, long cartridgeID, OrderState.Type orderState, TaskExecutionMode.Type executionMode, boolean refershFlowLatestHOP) throws OrchestrationExecutionException {
		// The order of checks matters: AMENDING with UNDO comes first, and CANCELLING wins for any
		// mode. Everything else, for example AMENDING with DO, gets the default plan. The cancel
		// plan receives neither the execution mode nor the refresh flag.
		if(OrderState.Type.AMENDING == orderState && TaskExecutionMode.Type.UNDO == executionMode) {
			return new UndoAmendingTaskCompensationPlan(orderId, cartridgeID, refershFlowLatestHOP);					
		} else if(OrderState.Type.CANCELLING == orderState) {
			return new CancelCompensationPlan(orderId, cartridgeID);
		} else {
			return new DefaultCompensationPlan(orderId, cartridgeID, executionMode, refershFlowLatestHOP);
		}
	}
	
}
