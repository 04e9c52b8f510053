/*
 * Runs one round of compensation for an order. Each executeIteration call resets the per-round
 * state and, while the order is amending, lets a subclass detect new branches. It then loads
 * cascading compensatees for a completed fallout. Only when there are no new branches, no cascades
 * and the call is not cascaded does it start the compensations whose dependencies are met, in
 * comparator order. Each starter's outcome sets the completed-task and obsolete-branch flags,
 * which hasNextIteration reads together with new branches and cascades. When an amend-do candidate
 * is flagged, ready order components are also started through a lazily created orchestration
 * compensation manager.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.compensation.ExternalTaskRedoStarter;
import com.brivanex.oms.compensation.TaskCompensationStarter;
import com.brivanex.oms.compensation.TaskCompensationStarterFactory;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.TaskType;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.compensation.CompensationPlanProvider;
import oracle.communications.ordermanagement.compensation.OrchestrationCompensationManager;
import oracle.communications.ordermanagement.compensation.impl.OrchestrationCompensationManagerImpl;
import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultCompensationPlan extends AbstractCompensationPlan implements
		CompensationPlanProvider {
	private static final Log log = LogFactory
			.getLog(DefaultCompensationPlan.class);

	/**
	 * Indicates whether this iteration started new branches.
	 */
	private boolean iterationStartedNewBranches;
	/**
	 * Never null: it starts as the immutable empty list, and each setCascadingCompensatees call
	 * replaces it with an empty list or a fresh LinkedList that loadDependent then fills in place.
	 */
	private Collection<ProcessFlowTask> cascadingCompensatees;
	/**
	 * Starts at -1 so the first initIteration makes it 0; setCascadingCompensatees loads cascades
	 * only while it is 0 or less, that is, in the first round run by this plan object.
	 */
	private int iteration = -1;
	/**
	 * Overwritten by each starter run in processOpenTasksInPlan, so it holds the result of the
	 * last one; initIteration does not reset it.
	 */
	private boolean obsoleteBranchAdded = false;
	
	/**
	 * Null until getOrchestrationCompensationManager first creates it.
	 */
	OrchestrationCompensationManager orchestrationCompensationManager;
	/**
	 * Set from outside through setAmendDoCandidate; when true, processOpenTasksInPlan also starts
	 * ready order components.
	 */
	private boolean hasAmendDoComponent = false;
	
	/**
	 * The cascade collection starts empty, so hasCascadingCompensatees and hasNextIteration work
	 * before any round has run.
	 */
	DefaultCompensationPlan(
			long targetOrderID,
			long cartridgeID,
                        TaskExecutionMode.Type executionMode,
                        boolean refershFlowLatestHOP) throws OrchestrationExecutionException {
		super(targetOrderID, cartridgeID, executionMode, refershFlowLatestHOP);
		this.cascadingCompensatees = Collections.emptyList();
	}

	/**
	 * Initialises the plan with the given candidates and no started items, without advancing the
	 * round counter or resetting flags, and wraps the plan in an explainer; targetOrderID is not
	 * used here.
	 */
	public CompensationPlanExplainer getExplainer(long targetOrderID, long compensationID,
			CompensationType.Type compensationType,
			List<UnfinishedCompensationItem> compensationCandidateSet) {
		
		init(compensationID, compensationType, compensationCandidateSet,
				Collections.EMPTY_LIST);
		return new CompensationPlanExplainer(this);
	}

	/**
	 * Hook called last in initIteration, after the counter and flags are reset; empty here.
	 */
	void beforeIteration() {
	}
	
	/**
	 * init must load the candidate and started items before the flags are reset. Compensation is
	 * marked complete only when no incomplete items remain: a count of 0 gives true, a count of 3
	 * gives false. The new-branches flag is not reset here.
	 */
	protected void initIteration(long targetOrderID, long compensationID, CompensationType.Type compensationType, List<UnfinishedCompensationItem> compensationCandidateSet, List<StartedCompensationItem> startedCompensationItems, long incompleteCompensationItemsCount) {
		init(compensationID, compensationType, compensationCandidateSet, startedCompensationItems);
		iteration++;
		setHasCompletedTasks(false);
		setCompensationComplete(incompleteCompensationItemsCount == 0);
		beforeIteration();
	}

	public void executeIteration(MetaData metaData, XMLDataFormatFactory factory, long targetOrderID, long compensationID, CompensationType.Type compensationType,
			List<UnfinishedCompensationItem> compensationCandidateSet,
			List<StartedCompensationItem> startedCompensationItems, long incompleteCompensationItemsCount, long compensationHistID, OrderState.Type orderState, long lastCompensatorHistSeqID, boolean isCascaded, Collection<Long> incompleteCompensateeTasksHistIDs)
			throws ProxyException, OMSException, SQLException, OrchestrationExecutionException {
                initIteration(targetOrderID, compensationID, compensationType,
                                compensationCandidateSet, startedCompensationItems,
                                incompleteCompensationItemsCount);
                
                setIncompleteCompensateeTasksHistIDs(incompleteCompensateeTasksHistIDs);
                // The default check does nothing, so only an overriding subclass can set the
                // new-branches flag for an amending order.
                if (orderState == OrderState.Type.AMENDING) {
                    checkStartIterationNewBranches(compensationHistID, orderState);
                }

                // Must run before the test below, because it replaces the cascade collection that
                // the test reads.
                setCascadingCompensatees(metaData, compensationType, compensationHistID, lastCompensatorHistSeqID);
                // For example, a fallout whose first round loads two cascading compensatees skips
                // starting tasks; hasNextIteration then returns true, so the caller runs another
                // round.
                if (!iterationStartedNewBranches() && !hasCascadingCompensatees() && !isCascaded) {
                    processOpenTasksInPlan(metaData, factory);
                }

	}

	/**
	 * @return true if cascading compensatees were loaded for this iteration
	 */
	private boolean hasCascadingCompensatees() {
		return getCascadingCompensatees().size()>0;
	}

	/**
	 * Any one of four signals asks for another round: a starter completed its task, new branches
	 * were started, cascades were loaded, or the last starter reported an obsolete branch.
	 */
	public boolean hasNextIteration() {
		return hasCompletedTasks() || iterationStartedNewBranches()
				|| hasCascadingCompensatees() || isObsoleteBranchAdded();
	}


	protected void processOpenTasksInPlan(MetaData metaData, XMLDataFormatFactory factory)
			throws SQLException, InternalErrorException, ProxyException,
			OMSException,  OrchestrationExecutionException {
		for (TaskCompensationStarter compensationTaskStarter : getReadyCompensations(metaData, factory)) {
			compensationTaskStarter.start();
			// Only redo starters can report an obsolete branch; any other starter clears the flag.
			if (compensationTaskStarter instanceof ExternalTaskRedoStarter) {
				setObsoleteBranchAdded(((ExternalTaskRedoStarter) compensationTaskStarter)
						.isObsoleteBranchAdded());
			} else {
				setObsoleteBranchAdded(false);
			}
			// One completed task is enough to set the flag, and nothing in this loop clears it
			// again.
			if (compensationTaskStarter.isTaskCompleted()) {
				setHasCompletedTasks(true);
			}
		}

//		 Start Components
		if (hasAmendDoCandidate()) {
		    // Ready components are worked out from all compensation items, not only from the ones
		    // just started.
		    Set<OrderComponent> readyComponents = getOrchestrationCompensationManager().getStartReadyComponents(this.getCompensationItems());
		    // The field is non-null here because the getter on the previous line created it.
		    orchestrationCompensationManager.startReadyComponents(readyComponents);
		}
	}

	private OrchestrationCompensationManager getOrchestrationCompensationManager() throws OrchestrationExecutionException {
	    if (orchestrationCompensationManager == null) {
		// Created once per plan object, with this plan passed in as the CompensationPlanProvider
		// it implements.
		orchestrationCompensationManager = OrchestrationCompensationManagerImpl.getInstance(getOrderId(),
        			    			AppServerOrchestrationPlanManagerFactory.getInstance(getOrderId()),
        			    			this);
	    }
	    return orchestrationCompensationManager;
	}
	
	/**
	 * An item qualifies only if it is flagged as a candidate and the dependency helper says its
	 * task is ready for the item's execution mode. Qualifying items are sorted, and each gets one
	 * starter, so the list keeps the sorted order. Starters are only built here, not started.
	 */
	protected List<TaskCompensationStarter> getReadyCompensations(MetaData metaData, XMLDataFormatFactory factory) {
		List<TaskCompensationStarter> readyCompensations = new ArrayList<TaskCompensationStarter>();

		List<UnfinishedCompensationItem> compensationItemsToProcess = new ArrayList<UnfinishedCompensationItem>();

		List<UnfinishedCompensationItem> allCompensationItems = getCompensationItems();
		for (UnfinishedCompensationItem compItem : allCompensationItems) {
			if (compItem.isCompensationCandidate()
					&& this.getCompensationDependencyHelper().readyToCompensate(getItemTask(compItem), compItem.getExecutionMode())) {
				compensationItemsToProcess.add(compItem);
			}
		}

		UnfinishedCompensationItemComparator comparator = new UnfinishedCompensationItemComparator();
		Collections.sort(compensationItemsToProcess, comparator);

		for (UnfinishedCompensationItem compItem : compensationItemsToProcess) {
			
		TaskCompensationStarter compensationTaskStarter = TaskCompensationStarterFactory.getTaskCompensatiorStarter(
					metaData, compItem, getOrderId(), getCompensationID(), factory, getCartridgeID());
			readyCompensations.add(compensationTaskStarter);
		}

		if (log.isDebugEnabled()) {
			log.debug("All candidate set: " + getCompensationItems());
			log.debug("Ready candidate set: " + readyCompensations);
		}

		return readyCompensations;
	}

	/**
	 * Called from executeIteration only for orders in the AMENDING state.
	 */
	void checkStartIterationNewBranches(long compensationHistSeqID, OrderState.Type orderState) throws ProxyException, SQLException, OMSException {
		// No-op by default; subclasses may override.
	}
	
	private boolean isObsoleteBranchAdded() {
		return obsoleteBranchAdded;
	}

	private void setObsoleteBranchAdded(boolean obsoleteBranchAdded) {
		this.obsoleteBranchAdded = obsoleteBranchAdded;
	}

	/**
	 * 
	 * @param startedNewBranches
	 *            true if any open tasks added to completed branches
	 */
	void setIterationStartedNewBranches(boolean startedNewBranches) {
		this.iterationStartedNewBranches = startedNewBranches;
	}

	/**
	 * 
	 * @return true if any open tasks added to completed branches
	 */
	boolean iterationStartedNewBranches() {
		return iterationStartedNewBranches;
	}

	public void setCascadingCompensatees(MetaData metaData, CompensationType.Type compensationType,
			long compensationHistID, long lastCompensatorHistSeqID) throws OMSException {
	
		// All three conditions must hold: fallout type, a completed compensation task for
		// compensationHistID, and the first round. If any fails, the collection becomes empty.
		if (CompensationType.Type.FALLOUT == compensationType 
			&& isCompensationTaskCompleted(compensationHistID) && iteration <= 0) {
			if (TaskExecutionMode.Type.REDO != getExecutionMode()) {
				this.cascadingCompensatees = Collections.emptyList();
			} else {
				// Must be a mutable list, because loadCascadingCompensations adds to it through
				// getCascadingCompensatees.
				this.cascadingCompensatees = new LinkedList<ProcessFlowTask>();
                // Finds the history node of the last compensator and loads the dependents of the
                // task that this node compensated.
                OrderCacheManager.OrderHistoryCacheNode historyCacheNode =
                OrderViewAndData.getOrderHistoryCacheNode(metaData, getOrderIdValue(), lastCompensatorHistSeqID, false);
                loadCascadingCompensations(compensationType, historyCacheNode.getCompensatedHistId());
			}
		} else {
			this.cascadingCompensatees = Collections.emptyList();
		}
	}
	
	/**
	 * Collects the IDs into a set, so duplicate IDs appear once; the result is empty when there
	 * are no cascades.
	 */
	public Collection<Long> getCascadingCompensateeHistIds(){
		Collection<Long> compHistIds = new HashSet<Long>();
		for (ProcessFlowTask task : getCascadingCompensatees()){
			compHistIds.add(task.getCompensateeHistID());
		}
		return compHistIds;
	}

	/**
	 * Only SUBPROCESS dependents are requested. loadDependent adds them to the current cascade
	 * collection and uses the compensation ancestry; other compensation types leave the collection
	 * unchanged.
	 */
	void loadCascadingCompensations(CompensationType.Type compensationType, long compensatedHistId) {
		if (CompensationType.Type.FALLOUT == compensationType) {
			ProcessFlowTask task = getFlowLatestHOP().getTaskByHistId(new Long(compensatedHistId));
			List<TaskType> taskTypeList = new LinkedList<TaskType>();
			taskTypeList.add(TaskType.SUBPROCESS);
			task.loadDependent(getCascadingCompensatees(), getCompensationAncestry(), taskTypeList);
		}
	}

	public Collection<ProcessFlowTask> getCascadingCompensatees() {
		return cascadingCompensatees;
	}

	public void setAmendDoCandidate(boolean hasAmendDoComponentCandidate) {
	    hasAmendDoComponent  = hasAmendDoComponentCandidate;
	}

	public boolean hasAmendDoCandidate() {
	    return hasAmendDoComponent;
	}
}
