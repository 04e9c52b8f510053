/*
 * Holds the latest flow perspective of one order and reloads it from the database through
 * FlowLatestHOPProxy. An instance starts empty, and checkRefreshPerspective loads it when none is
 * held or when the held one belongs to another amendment. Lookups that throw
 * FlowPerspectiveTaskNotFoundException reload the same order and amendment under a lock, then
 * retry once; getTaskSet does not retry.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import java.util.List;
import java.util.Set;

/**
 * Flow state perspective
 */
public final class FlowLatestHOP {
	
	private FlowPerpective flowPerspective;
	
	/**
	 * Instances come only from emptyFlowLatestHOP, with no perspective until
	 * checkRefreshPerspective loads one.
	 */
	private FlowLatestHOP(){};
	
	static FlowLatestHOP emptyFlowLatestHOP(){
		return new FlowLatestHOP(); 
	}

	CompensationAncestry getCompensationAncestry(List<UnfinishedCompensationItem> compCandidateSet, List<StartedCompensationItem> startedCompensationItems) {
		try {
			return getFlowPerspective().getCompensationAncestry(compCandidateSet, startedCompensationItems);
		} catch (FlowPerspectiveTaskNotFoundException taskEx) {
			refreshPerspective(taskEx.getHistId());
			return getFlowPerspective().getCompensationAncestry(compCandidateSet, startedCompensationItems);
		}
	}
	
	ProcessFlowTask getTaskByHistId(Long histId) {
		try {
			return getFlowPerspective().getTaskByHistId(histId);
		} catch (FlowPerspectiveTaskNotFoundException taskEx) {
			refreshPerspective(taskEx.getHistId());
			return getFlowPerspective().getTaskByHistId(histId);
		}
	}

    Set<ProcessFlowTask> getTaskSet(Set<Long> histIDSet) {
        return getFlowPerspective().getTaskSet(histIDSet);
    }

	boolean isContemporary(Long amendmentId) {
		// An empty instance is never contemporary, so the first check always loads.
		return flowPerspective != null && flowPerspective.getAmendmentId().equals(amendmentId);
	}
    
    void checkRefreshPerspective(Long orderId, Long amendmentId){
		// Unlocked fast path; the locked overload checks again so two threads asking for the same
		// new amendment load it once.
		if(isContemporary(amendmentId))
			 return;
		refreshPerspective(orderId, amendmentId);
	}
    
    private synchronized void refreshPerspective(Long orderId, Long amendmentId){
		if(isContemporary(amendmentId))
		 return;
		loadPerspective(orderId, amendmentId);
	}

	private synchronized void refreshPerspective(Long histId) {
		// Probes again under the lock: if another thread's reload already holds this history id,
		// no second load is made.
		try {
			getFlowPerspective().getTaskByHistId(histId);
		} catch (FlowPerspectiveTaskNotFoundException taskEx) {
			loadPerspective(flowPerspective.getOrderId(), flowPerspective.getAmendmentId());
		}
	}

	private void loadPerspective(Long orderId, Long amendmentId) {
		setFlowPerspective(FlowPerpective.newInstance(getProxy(orderId, amendmentId)));
	}
	
	private FlowPerspectiveProxy getProxy(Long orderId, Long amendmentId){
		return new FlowLatestHOPProxy(orderId, amendmentId);
	}
	
	private void setFlowPerspective(FlowPerpective flowPerspective) {
		this.flowPerspective  = flowPerspective;
	}

	private FlowPerpective getFlowPerspective() {
		return flowPerspective;
	}



}
