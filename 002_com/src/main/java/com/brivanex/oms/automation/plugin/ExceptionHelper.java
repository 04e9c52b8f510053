package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.TaskContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helps plugins that complete their task with a configured exit status when they fail.
 */
public class ExceptionHelper {

	private static final Log log = LogFactory.getLog(ExceptionHelper.class);

	/**
	 * Completes the task of the given context with the given exit status. A failure to complete
	 * the task is logged, not thrown, because the caller is already handling an exception.
	 * 
	 * @param ctx the task context
	 * @param exceptionStatus the exit status to complete the task with
	 */
	public static void completeTaskOnException(TaskContext ctx, String exceptionStatus) {
		try {
			// Only AutomationException is caught. Runtime exceptions from completing the task
			// still reach the caller.
			ctx.completeTaskOnExit(exceptionStatus);
		} catch (AutomationException e) {
			// The order, history ID and task mnemonic identify the task left incomplete.
			log.error("Unable to complete task [order ID=" + ctx.getOrderId() +
					", order history ID=" + ctx.getOrderHistoryId() + ", task mnemonic=" +
					ctx.getTaskMnemonic() + "] with exception status: " + exceptionStatus, e);
		}
	}
}
