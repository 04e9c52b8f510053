package com.brivanex.oms.amendorder;

import com.metasolv.oms.orderModel.x2002.x06.x25.ConsiderCompensationType;
import com.metasolv.oms.orderModel.x2002.x06.x25.GenericTaskType;
import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractExpressionRuleType;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponentTask;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrderProviderImpl;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.rule.XQueryExpressionRuleHelper;
import oracle.communications.ordermanagement.util.LinkedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains utility functions that help implement the in-progress compensation logics.
 */
public class InProgressCompensationHelper {

	private static final Log log = LogFactory.getLog(InProgressCompensationHelper.class);

	private static final XQueryExpressionRuleHelper XQUERY_EXPR_RULE_HELPER = new XQueryExpressionRuleHelper();

	/**
	 * Determines which in-progress tasks of the order should be included in the compensation plan and logs a
	 * warning for included tasks without a redo compensation completion expression.
	 *
	 * @param metaData The metadata used to look up the tasks.
	 * @param orderID The ID of the order to be amended.
	 * @param cartridgeID The cartridge ID of the order.
	 * @return The order history IDs of the in-progress tasks to include.
	 */
	public static Collection<Long> getIncompleteTasksToInclude(MetaData metaData, long orderID, long cartridgeID) throws OMSException {
		// LinkedSet keeps insertion order and drops duplicate history IDs, so the returned order
		// follows the order in which running tasks were found.
		Collection<Long> taskHistIDsToInclude = new LinkedSet();

		// Static includes are computed once per cartridge so each running task only needs a set
		// lookup rather than a metadata parse.
		Collection<Long> taskIDsIncluded = getTaskIDsIncludedInCompensation(metaData, cartridgeID);

		Collection<OrderComponentTask> tasksToInclude;
		try {
			// The rule evaluation runs under the fixed user name "oms-internal", not the caller's
			// identity.
			tasksToInclude = getRunningTasksIncludedInCompensation(metaData, orderID, taskIDsIncluded, "oms-internal");
		} catch (final XMLRuleException e) {
			// An expression failure aborts the whole decision rather than silently leaving the
			// task out of the plan.
			throw new OMSException("Fail to determine whether the in-progress tasks need to be included in the compensation plan.", e);
		}
		for (OrderComponentTask tmpTask : tasksToInclude) {
			taskHistIDsToInclude.add(tmpTask.getOrderHistId());
			if (log.isDebugEnabled()) {
				log.debug(String.format("Task=[%s] with state=[%s] in order=[%s] will be included in the compensation plan", tmpTask.getOrderHistId(), tmpTask.getState(), orderID));
			}
		}
		// The warning pass is given order history IDs, although the lookup it performs is by task
		// ID.
		Collection<Long> taskIDswoRedoExp = getTaskIDsNoCompensationCompletionExp(metaData, taskHistIDsToInclude);
		for (Long taskID : taskIDswoRedoExp) {
			final Task task = metaData.getTask(taskID.longValue());
			// A null task only suppresses the warning; the ID stays in the returned collection.
			if (task != null) {
				log.warn(String.format("Task=[%s] in order=[%s] does not have redo compensation completion defined.", task.getMnemonic(), orderID));
			}
		}

		return taskHistIDsToInclude;
	}

	/**
	 * Get the task IDs of all the tasks in the cartridge indicating in-progress compensation should be included.
	 */
	private static Collection<Long> getTaskIDsIncludedInCompensation(MetaData metaData, long cartridgeID) {
		Collection<Long> taskIDs = new HashSet<Long>();
		Collection<Task> tasks = metaData.getTasks(cartridgeID);
		for (Task task : tasks) {
			Long taskID = task.getID();
			// Tasks with no legacy definition are skipped, so they can never be statically
			// included.
			GenericTaskType tt = (GenericTaskType) metaData.getLegacyTaskProvider().getTask(taskID);
			if (tt != null && hasStaticIncludeInCompensation(tt)) {
				taskIDs.add(taskID);
			}
		}
		return taskIDs;
	}

	/**
	 * Get the task IDs of all the passed tasks with no redo compensation completion expression.
	 */
	private static Collection<Long> getTaskIDsNoCompensationCompletionExp(MetaData metaData, Collection<Long> taskIDs) {
		Collection<Long> warningTaskIDs = new LinkedSet();
		for (Long taskID : taskIDs) {
			GenericTaskType tt = (GenericTaskType) metaData.getLegacyTaskProvider().getTask(taskID);
			if (tt != null && !hasRedoCompensationCompleteExp(tt)) {
				warningTaskIDs.add(taskID);
			}
		}
		return warningTaskIDs;
	}

	/**
	 * Check if the given task type always includes in-progress compensation.
	 */
	private static boolean hasStaticIncludeInCompensation(GenericTaskType taskType) {
		if (taskType != null) {
			if (taskType.getInProgressCompensation() != null) {
				final ConsiderCompensationType compType = taskType.getInProgressCompensation().getConsiderCompensation();
				if (compType != null) {
					// A task counts as statically included only when the flag is set and no
					// expression is attached; if an expression exists, the expression decides
					// instead, even with the flag on.
					if (compType.getIncludeInCompensation() && compType.getIncludeInCompensationExpression() == null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Check if the given task includes in-progress compensation based on expression evaluation.
	 */
	private static boolean hasDynamicIncludeInCompensation(GenericTaskType taskType) {
		return getDynamicIncludeInCompensation(taskType) != null;
	}

	/**
	 * Get the expression to determine whether the given task includes in-progress compensation based on expression evaluation.
	 */
	private static AbstractExpressionRuleType getDynamicIncludeInCompensation(GenericTaskType taskType) {
		if (taskType != null) {
			if (taskType.getInProgressCompensation() != null) {
				final ConsiderCompensationType compType = taskType.getInProgressCompensation().getConsiderCompensation();
				if (compType != null) {
					// A null return here means the task has no dynamic rule, which
					// hasDynamicIncludeInCompensation treats as "not dynamic".
					return compType.getIncludeInCompensationExpression();
				}
			}
		}
		return null;
	}

	/**
	 * Check if the given task specifies redo compensation completion expression.
	 */
	private static boolean hasRedoCompensationCompleteExp(GenericTaskType taskType) {
		if (taskType != null) {
			if (taskType.getInProgressCompensation() != null &&
				taskType.getInProgressCompensation().getRedoCompletionExpression() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the in-progress tasks that need to be included in the new redo plan, either because their task metadata
	 * always includes them or because their include expression evaluates to true.
	 */
	private static Collection<OrderComponentTask> getRunningTasksIncludedInCompensation(MetaData metaData, long orderId, Collection<Long> taskIDsIncluded, String username) throws OMSException, XMLRuleException {
		final Collection<OrderComponentTask> tasksToInclude = new LinkedSet();
		final Collection<OrderComponentTask> runningTasks = retrieveInProgressTasks(orderId);
		for (OrderComponentTask runningTask : runningTasks) {
			final Long runningTaskID = new Long(runningTask.getTaskId());
			// Static membership wins; the expression is never evaluated for tasks already included
			// by metadata.
			if (taskIDsIncluded.contains(runningTaskID)) {
				// always add tasks included at task metadata level
				tasksToInclude.add(runningTask);
			} else {
				final GenericTaskType taskType = (GenericTaskType) metaData.getLegacyTaskProvider().getTask(runningTaskID);
				// A task with neither a static flag nor an expression is left out of the plan.
				if (taskType != null && hasDynamicIncludeInCompensation(taskType)) {
					// add tasks according to the evaluated expression
					final boolean include = evaluateTaskIncludeCompExp(metaData, taskType, orderId, runningTask.getOrderHistId(), username);
					if (include) {
						tasksToInclude.add(runningTask);
					}
				}
			}
		}
		return tasksToInclude;
	}

	/**
	 * Evaluate the expression to determine whether the given task should be included in the redo plan.
	 */
	private static boolean evaluateTaskIncludeCompExp(MetaData metaData, GenericTaskType taskType, long orderId, long orderHistId, String username) throws XMLRuleException, OMSException {
		// Kept outside the try so the finally block can exit whatever context was entered; it is
		// still null if the lookup before entry throws.
		SolutionContext sctx = null;
		try {
			final OrderTypeNSource typeNSource = OrderViewAndData.getOrderTypeNSource(orderId);
			// The expression is evaluated in the order's own cartridge context, not the caller's.
			sctx = SolutionContext.enterSolutionContext(Long.valueOf(typeNSource.getCartridgeId()));

			boolean toInclude = false;
			if (taskType != null && hasDynamicIncludeInCompensation(taskType)) {
				final AbstractExpressionRuleType expression = getDynamicIncludeInCompensation(taskType);
				if (expression != null) {
					try {
						// The format value is passed unchanged to the order-loading call.
						final int format = OrderCacheManager.DOM_ORDER_DATA_FORMAT;  // data format used to load the order data for the expression
						final Order taskData = OrderViewAndData.getOrderByHistoryId(format, metaData, orderId, orderHistId, false, username, false, false);
						final CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(metaData, XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory(), orderId);
						final Map<String, Object> xqueryContextParams = new HashMap<String, Object>();
						xqueryContextParams.put("log", log);
						// The expression sees two documents: the task's history snapshot as its
						// context item and the current cached order as the "order" parameter.
						xqueryContextParams.put("order", cachedOrder.getOrderDocument());
						// The Boolean is unboxed without a null check, so a null result would
						// throw.
						final Boolean include = XQUERY_EXPR_RULE_HELPER.evaluateBoolean(expression, taskData.getOrderDataAsDom(), xqueryContextParams);
						toInclude = include.booleanValue();
					} catch (SQLException e) {
						// Only the message is kept; the SQLException cause is not chained.
						throw new OMSException(e.getMessage());
					}
				}
			}
			return toInclude;
		} finally {
			// Runs on every path, including exceptions, so the solution context never leaks onto
			// the thread.
			SolutionContext.exitSolutionContext(sctx);
		}
	}

	/**
	 * Get all the in-progress (running and failed) tasks in a given order, skipping received tasks in do mode.
	 */
	private static Collection<OrderComponentTask> retrieveInProgressTasks(long orderID) throws OMSException {
		Collection<OrderComponentTask> runningTasks = new LinkedSet();
		final Set<OrderComponentTask> runningAndFailedTasks = AppServerOrderProviderImpl.getInstance().getRunningAndFailedTasks(orderID);
		for (OrderComponentTask tmpTask : runningAndFailedTasks) {
		    // Received tasks in do mode have not started work yet, so they are not treated as in
		    // progress; received tasks in other modes are kept.
		    if ("received".equals(tmpTask.getState()) && TaskExecutionMode.Type.DO == tmpTask.getExecutionMode()) {
		        continue;
		    }
			runningTasks.add(tmpTask);
		}
		return runningTasks;
	}
}
