/*
 * Questions a plan answers about one task: whether it matches an execution mode and whether it
 * will be compensated.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public interface CompensationPlanTasks {
	
	boolean hasElement(ProcessFlowTask task, TaskExecutionMode.Type observedElements);

	boolean isTaskToBeCompensated(ProcessFlowTask task);

}
