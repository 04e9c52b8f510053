/*
 * Extends the states-and-statuses response with two flags, task filtered and task in user
 * workgroups, and replaces isTransitionable with a stricter check that uses both.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.request.BadParameterException;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListStatesNStatusesAndTransitionAccessResponse extends ListStatesNStatusesResponse {
	private static Log log = LogFactory.getLog(ListStatesNStatusesAndTransitionAccessResponse.class);

	public ListStatesNStatusesAndTransitionAccessResponse() {
		// The filtered flag defaults to false so isTransitionable can read it; the workgroup flag
		// gets no default.
		this.setTaskFiltered(false);
	}

	public Boolean isTaskFiltered() throws BadParameterException {
		return this.getParameterAsBoolean("TASK_ISFILTERED");
	}

	public void setTaskFiltered(boolean b) {
		this.setParameter("TASK_ISFILTERED", b);
	}

	public Boolean isTaskInUserWorkgroups() throws BadParameterException {
		return this.getParameterAsBoolean("TASK_IN_USER_WORKGROUPS");
	}

	public void setTaskInUserWorkgroups(boolean b) {
		this.setParameter("TASK_IN_USER_WORKGROUPS", b);
	}

	@Override
	public boolean isTransitionable() {
		// True only if the task is receivable or acceptable, not filtered, in the user's
		// workgroups and has at least one completion status. For example, receivable, unfiltered
		// and in workgroups but with no completion statuses gives false. A BadParameterException
		// from any lookup leaves the result false.
		boolean canTransitionTask = false;

		try {
			Collection completionStatuses = this.getCompletionStatuses();

			if (completionStatuses == null) {
				completionStatuses = Collections.EMPTY_LIST;
			}

			if ((this.isReceivable() || this.isAcceptable()) && !this.isTaskFiltered()
					&& this.isTaskInUserWorkgroups() && !completionStatuses.isEmpty()) {
				canTransitionTask = true;
			}
		} catch (BadParameterException e) {
			;
		}

		if (log.isDebugEnabled()) {
			log.debug("canTransitionTask:" + canTransitionTask);
		}

		return canTransitionTask;
	}
}
