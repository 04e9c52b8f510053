package com.brivanex.oms.amendorder;

import com.metasolv.oms.orderModel.x2002.x06.x25.ConsiderCompensationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.workgroup.Task;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentTask;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrderProviderImpl;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.LinkedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InProgressCompensationHelper
 * 
 * This class provides methods to evaluate in-progress compensation or considered compensation 
 * expressions for task, and determine whether a task needs to be included in the compensation plan 
 * or not.
 */
public class InProgressCompensationHelper {
	private static final Log log = LogFactory.getLog(InProgressCompensationHelper.class);
    private static final XQueryExpressionRuleHelper XQUERY_EXPR_RULE_HELPER = new XQueryExpressionRuleHelper();

    /**
     * This method computes incomplete tasks that need to be included in the compensation plan. Including
     * statically or dynamically.
     * 
     * 
     * @param metaData 
     * @param orderID - id of the order that is currently getting compensated
     * @param cartridgeID - id of the cartridge of the order
     * @return
     * @throws OMSException 
     */
	public static Collection<Long> getIncompleteTasksToInclude(MetaData metaData, long orderID, long cartridgeID) throws OMSException {
 		Collection<Long> taskHistIDsToInclude = new LinkedSet<Long>();
 		Collection<Long> taskIDsToCheck = new LinkedSet<Long>();
 		
  		Collection<Long> taskIDsIncluded = InProgressCompensationHelper.getTaskIDsIncludedInCompensation(metaData, cartridgeID);
		Collection<OrderComponentTask> tasksToInclude;
 		try {
 			// Rule expressions are evaluated as the internal user "oms-internal", not as the
 			// caller.
 			tasksToInclude = InProgressCompensationHelper.getRunningTasksIncludedInCompensation(metaData, orderID, taskIDsIncluded, "oms-internal");
 		} catch (XMLRuleException e) {
 			throw new OMSException("Fail to determine whether the in-progress tasks need to be included in the compensation plan.", e);
 		}
 		
 		for (OrderComponentTask tmpTask: tasksToInclude) {
 			taskHistIDsToInclude.add(tmpTask.getOrderHistId());
 			// Task definition ids are gathered separately because the redo-completion check below
 			// works per task type, not per running instance.
 			taskIDsToCheck.add(Long.valueOf(tmpTask.getTaskId()));
 			if (log.isDebugEnabled()) {
 				log.debug(String.format("Task=[%s] with state=[%s] in order=[%s] will be included in the compensation plan", 
	 				tmpTask.getOrderHistId(), tmpTask.getState(), orderID));
 			}
 		}
 		
  	//Check whether there are tasks included in compensation plan don't have redo completions or not; Log warnings for them
 		Collection<Long> taskIDswoRedoExp = getTaskIDsNoCompensationCompletionExp(metaData, taskIDsToCheck);
 		for (Long taskID : taskIDswoRedoExp) {
 			Task task = metaData.getTask(taskID.longValue());
 			// Task ids with no metadata entry are skipped silently rather than failing the whole
 			// computation.
 			if ((task != null)) {
	 			log.warn(String.format("Task=[%s] in order=[%s] does not have redo compensation completion defined.", 
	 					task.getMnemonic() , orderID));
 			}
 		}
 		return taskHistIDsToInclude;
 	}
 	
 	/**
 	 * This method is to retrieve task IDs of tasks that are statically included in compensation 
 	 * plan.
 	 * 
 	 * @param metaData
 	 * @param cartridgeID
 	 * @return
 	 */
 	private static Collection<Long> getTaskIDsIncludedInCompensation(MetaData metaData, long cartridgeID) {
 	 	Collection<Long> taskIDs = new HashSet<Long>();	
 		Collection<Task> tasks = metaData.getTasks(cartridgeID);
 		
 		for (Task task : tasks) {
 			Long taskID = task.getID();
 			GenericTaskType taskType = (GenericTaskType) metaData.getLegacyTaskProvider().getTask(taskID);
 			if ((taskType != null) && hasStaticIncludeInCompensation(taskType)) {
 				taskIDs.add(taskID);
 			}
 		}
 		
 		return taskIDs;
 	}
 	
 	private static Collection<Long> getTaskIDsNoCompensationCompletionExp(MetaData metaData, Collection<Long> taskIDs) {
 		Collection<Long> warningTaskIDs = new LinkedSet<Long>();
 		for (Long taskID : taskIDs) {
 			GenericTaskType taskType = (GenericTaskType) metaData.getLegacyTaskProvider().getTask(taskID);
 			if ((taskType != null) && !hasRedoCompensationCompleteExp(taskType)) {
 				warningTaskIDs.add(taskID);
 			}
 		}
 		
 		return warningTaskIDs;
 	}
 	
    /**
     * Static inclusion means the include flag is set and no expression is given; once an
     * expression exists, the task is treated as dynamic even if the flag is true.
     */
    private static boolean hasStaticIncludeInCompensation(GenericTaskType taskType) {
 		// check static include in compensation first
 		if ((taskType != null) && (taskType.getInProgressCompensation() != null)) {
 			ConsiderCompensationType compType = taskType.getInProgressCompensation().getConsiderCompensation();
 			if ((compType != null) && compType.getIncludeInCompensation() && (compType.getIncludeInCompensationExpression() == null)) {
 				return true;
 			}
 		} 		
 		
 		return false;
    }
    
	/**
	 * A task counts as dynamic whenever an include expression is defined, whatever the include
	 * flag says.
	 */
	private static boolean hasDynamicIncludeInCompensation(GenericTaskType taskType) {
 		return (getDynamicIncludeInCompensation(taskType) != null);
    }
 	
	private static AbstractExpressionRuleType getDynamicIncludeInCompensation(GenericTaskType taskType) {
 		if ((taskType != null) && (taskType.getInProgressCompensation() != null)) {
     		ConsiderCompensationType compType = taskType.getInProgressCompensation().getConsiderCompensation();
     		if (compType != null) {
				return compType.getIncludeInCompensationExpression();
     		}
 		}
 		
    	return null;
    }
 	
    private static boolean hasRedoCompensationCompleteExp(GenericTaskType taskType) {
 		// Check whether the redo completion is defined or not
 		if ((taskType != null) &&
     		(taskType.getInProgressCompensation() != null) &&
     		(taskType.getInProgressCompensation().getRedoCompletionExpression() != null)) {
 			return true;
 		} 
 		
 		return false;
    }

  	/**
 	 * This method is to retrieve tasks that are statically included in compensation 
 	 * or dynamic included in compensation and evaluated to be included in compensation 
 	 * plan (considered compensation expression) as true, when evaluating with the order
 	 * data at the history id of the running task
 	 * 
 	 * @param metaData
 	 * @param orderId
 	 * @param taskIDsIncluded
 	 * @param username
 	 * @return
 	 * @throws OMSException
 	 * @throws XMLRuleException
 	 */
 	private static Collection<OrderComponentTask> getRunningTasksIncludedInCompensation(MetaData metaData, long orderId, Collection<Long> taskIDsIncluded, String username) throws OMSException, XMLRuleException {
	 	Collection<OrderComponentTask> tasksToInclude = new LinkedSet<OrderComponentTask>();
 		Collection<OrderComponentTask> runningTasks = InProgressCompensationHelper.retrieveInProgressTasks(orderId);

 		for (OrderComponentTask runningTask : runningTasks) {
 			Long runningTaskID = new Long(runningTask.getTaskId());
 			
 			// Statically included tasks are added without loading order data, so the costly
 			// expression evaluation runs only for the rest.
 			if (taskIDsIncluded.contains(runningTaskID)) {
 				tasksToInclude.add(runningTask);
 				continue;
 			}

 			// check dynamic include in compensation
 			GenericTaskType taskType = (GenericTaskType) metaData.getLegacyTaskProvider().getTask(runningTaskID);
 			if ((taskType != null) && hasDynamicIncludeInCompensation(taskType)) {
 				// The expression runs against the order data at the running task's own history id,
 				// not the current order state.
 				boolean include = InProgressCompensationHelper.evaluateTaskIncludeCompExp(metaData, taskType, orderId, runningTask.getOrderHistId(), username);
 				if (include) {
 					tasksToInclude.add(runningTask);
 				}
 			}
 		}
 		
 		return tasksToInclude;
 	}
 	
    /**
     * Returns false unless a dynamic expression exists and evaluates to true.
     */
    private static boolean evaluateTaskIncludeCompExp(MetaData metaData, GenericTaskType taskType, long orderId, long orderHistId, String username) throws XMLRuleException, OMSException {
	 	boolean toInclude = false;

 		if ((taskType != null) && hasDynamicIncludeInCompensation(taskType)) {
 			AbstractExpressionRuleType expression = getDynamicIncludeInCompensation(taskType);
 			if (expression != null) {
				// Passed as the format argument of getOrderByHistoryId.
				int format = 8;
 	 			Order taskData = OrderViewAndData.getOrderByHistoryId(format, metaData, orderId, orderHistId, false, username, false, false);
 	 			Map<String, Object> xqueryContextParams = new HashMap<String, Object>();
 	 			// Passing the logger lets log:debug or log:info calls inside an expression write
 	 			// to this class's log.
 	 			xqueryContextParams.put("log", log);	// To be used when log:debug or log:info is called from within an expression
 	 			Boolean include = XQUERY_EXPR_RULE_HELPER.evaluateBoolean(expression, taskData.getOrderDataAsDom(), xqueryContextParams);
 	 			
 	 			// A null result from the evaluation would throw NullPointerException when unboxed
 	 			// here.
 	 			toInclude = include.booleanValue();
 			}
 		}

 		return toInclude;
 	}

    
 	private static Collection<OrderComponentTask> retrieveInProgressTasks(long orderID) throws OMSException {
 		Collection<OrderComponentTask> runningTasks = new LinkedSet<OrderComponentTask>();

 		Set<OrderComponentTask> runningAndFailedTasks = AppServerOrderProviderImpl.getInstance().getRunningAndFailedTasks(orderID);
 		
 		for (OrderComponentTask tmpTask: runningAndFailedTasks) {
 			// Tasks in the "received" state running in DO mode are left out; received tasks in any
 			// other mode, and every other state including failed, are kept.
 			if ("received".equals(tmpTask.getState()) && (TaskExecutionMode.Type.DO == tmpTask.getExecutionMode())) {
 				continue;
 			}
 			runningTasks.add(tmpTask);
 		}
 		
 		return runningTasks;
 	}
 	
}
