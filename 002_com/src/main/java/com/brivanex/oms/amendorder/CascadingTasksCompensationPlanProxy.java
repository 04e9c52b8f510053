/*
 * Base for compensation plan proxies that pass a list of cascading compensatee task history IDs to
 * the database as a HistIdsCustomDatum. The constructor starts with an empty list, so a datum is
 * built before prepareIteration is ever called. prepareIteration then replaces it with the
 * cascading compensatee IDs of the given plan.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.handler.order.cache.compensation.CompensationPlan;

import java.util.Collection;
import java.util.Collections;

public abstract class CascadingTasksCompensationPlanProxy extends CompensationPlanProxy {

	/**
	 * list of cascading compensatee task history IDs
	 */
	private HistIdsCustomDatum addTaskHistIdsDatum;

	public CascadingTasksCompensationPlanProxy() {

		setAddTaskHistIds(Collections.<Long>emptyList());
	}

	protected void setAddTaskHistIdsDatum(HistIdsCustomDatum addTaskHistIdsDatum) {

		this.addTaskHistIdsDatum = addTaskHistIdsDatum;
	}

	protected HistIdsCustomDatum getAddTaskHistIdsDatum() {

		return addTaskHistIdsDatum;
	}

	protected void setAddTaskHistIds(Collection<Long> histIds) {

		setAddTaskHistIdsDatum(HistIdsCustomDatum.newInstance(histIds));
	}

	@Override
	public void prepareIteration(CompensationPlan compensationPlan) {

		setAddTaskHistIds(compensationPlan.getCascadingCompensateeHistIds());
	}

}
