/*
 * Contract for a compensation plan that runs in iterations: executeIteration processes one round
 * of unfinished and started items, and hasNextIteration reports whether another round remains. The
 * other methods expose completion state, cascading compensatee history IDs and completed component
 * tasks, and build an explainer for a set of items.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;

public interface CompensationPlan {

	/**
	 * Handles one round for the given order, using the supplied history IDs and state. It may
	 * throw data access, SQL or orchestration exceptions to the caller.
	 */
	void executeIteration(MetaData metaData, XMLDataFormatFactory xmlDataFormatFactory, long userID, long processID, 
			CompensationType.Type compensationType, List<UnfinishedCompensationItem> unfinishedCandidates, 
			List<StartedCompensationItem> startedCandidates, long newHistID, 
			long orderHistIDToCheckForLock, OrderState.Type orderState, long orderId, boolean isOrderInRetryLoop, 
			Collection<Long> whiteList) 
		throws ProxyException, OMSException, SQLException, OrchestrationExecutionException;

	boolean hasNextIteration();

	void postCompleteCompensationTask(MetaData metaData, long processID,
			long userID) throws ProxyException, SQLException, OMSException;

	Collection<Long> getCascadingCompensateeHistIds();

	boolean checkCompleteCompensation();
	
	long getCompletedAmendmentID();
	
	/**
	 * Builds a read-only view of the plan for one order, process and compensation type.
	 */
	CompensationPlanExplainer getExplainer(long orderID, long processID, CompensationType.Type compensationType, List<UnfinishedCompensationItem> compensationItems);

	void setAmendDoCandidate(boolean amendDoCandidate);

	boolean hasAmendDoCandidate();

	Collection<Long> getCompletedOrderComponentTasks();

	boolean hasIncompleteCompensateeTask();
}
