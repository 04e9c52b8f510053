/*
 * Collects unfinished compensation items in insertion order and notes whether any item has the
 * COMPONENT action.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import java.util.LinkedList;
import java.util.List;

public class CompensationItemsHolder {

	final private List<UnfinishedCompensationItem> planCandidates;
	
	/**
	 * Set by add and never cleared; items put straight into the returned list do not update it.
	 */
	private boolean hasAmendDoComponent = false;

	public CompensationItemsHolder() {
		planCandidates = new LinkedList<UnfinishedCompensationItem>();
	}

	public void add(UnfinishedCompensationItem candidate) {
		planCandidates.add(candidate);
		if(UnfinishedCompensationItem.CompensationAction.COMPONENT == candidate.getCompensationAction()) {
			hasAmendDoComponent = true;
		}
	}

	/**
	 * Returns the internal list itself, so callers see and share later additions.
	 */
	public List<UnfinishedCompensationItem> getUnfinishedCompensationItems() {
		return planCandidates;
	}

	public boolean hasAmendDoComponentCandidate() {
		return hasAmendDoComponent;
	}
}
