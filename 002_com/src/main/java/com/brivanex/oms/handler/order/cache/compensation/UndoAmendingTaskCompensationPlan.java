/*
 * Decides when undo branches of an amending order start rolling forward, then starts a redo path
 * for each ready branch root through a database proxy. beforeIteration clears the per-iteration
 * state. checkStartIterationNewBranches then loads the undo branch roots lazily, filters them to
 * the roots that are ready and not yet started, and starts each one. Results from the proxy update
 * shared plan state: the compensation-complete flag, the cached flow and the completed component
 * tasks. After a completed undo task that is not itself a branch root,
 * postCompleteCompensationTask recovers out-of-scope inputs when the compensated task is a merge
 * task.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.GetUndoRootsProxy;
import com.brivanex.oms.amendorder.StartNewRedoPathProxy;
import com.brivanex.oms.amendorder.UndoBranchRoot;
import com.brivanex.oms.compensation.undo.RecoverOutOfScopeInputsProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.SystemException;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UndoAmendingTaskCompensationPlan extends DefaultCompensationPlan 
{
    private static final Log log = LogFactory.getLog(UndoAmendingTaskCompensationPlan.class);

	/**
	 * A null value means the roots are not loaded for the current iteration; lazyLoadUndoRoots
	 * fills it and initUndoBranchRoots resets it to null.
	 */
	private Set<UndoBranchRoot> undoBranchRoots;
	
	/**
	 * Roots whose redo path was started in this iteration, so a later check in the same iteration
	 * does not start them again.
	 */
	private Set<UndoBranchRoot> undoBranchRootsRollForwardStarted = new HashSet<UndoBranchRoot>();
	
	/**
	 * Set from the most recent StartNewRedoPathProxy run and empty until a redo path is started.
	 */
	private Collection<Long> completedOrderComponentTasks = Collections.emptyList();
	
    UndoAmendingTaskCompensationPlan(long orderId, long cartridgeID, boolean refershFlowLatestHOP) 
    throws OrchestrationExecutionException 
		{
        super(orderId, cartridgeID, TaskExecutionMode.Type.UNDO, refershFlowLatestHOP);
		}


    /**
     * Must run before each iteration so the roots are reloaded and the started set is emptied.
     */
    void beforeIteration() 
    {
    		initUndoBranchRoots();        
    }

    void checkStartIterationNewBranches(long compensationHistSeqID, OrderState.Type orderState) 
    throws ProxyException, SQLException, OMSException 
    {
    		lazyLoadUndoRoots(compensationHistSeqID, orderState);

    		// Reset on every call; startNewRedoPath sets it back to true, so the flag reports
    		// whether this call started any branch.
    		setIterationStartedNewBranches(false);
    		
    		
    		// For a non-positive history id no branch is started, though the roots are still
    		// loaded above.
    		if(compensationHistSeqID > 0) {
    			for(UndoBranchRoot readyUndoBranchRoot : getReadyUndoRoots()) 
    			{
    				startNewRedoPath(compensationHistSeqID, readyUndoBranchRoot);    				
    			}
    		}
    }
    
    private void lazyLoadUndoRoots(long compensationHistSeqID, OrderState.Type orderState)
    throws ProxyException, SQLException, OMSException 
    {
    		// Only AMENDING orders query the database; any other state gets an empty set, so no
    		// root can ever be ready.
    		if(getUndoBranchRoots() == null) {
    			setUndoBranchRoots(
    					orderState == OrderState.Type.AMENDING
    						? GetUndoRootsProxy.getUndoBranchRoots(getOrderIdValue(), compensationHistSeqID) 
    						: new HashSet<UndoBranchRoot>());
    		}
    }
    
    private void initUndoBranchRoots() 
    {
    		setUndoBranchRoots(null);
    		undoBranchRootsRollForwardStarted  = new HashSet<UndoBranchRoot>();
    }


	private void setUndoBranchRoots(Set<UndoBranchRoot> undoBranchRoots) {
		this.undoBranchRoots = undoBranchRoots;
	}
	
	private Set<UndoBranchRoot> getUndoBranchRoots() {
		return undoBranchRoots;
	}

	private void startNewRedoPath(long compensationHistSeqID, UndoBranchRoot readyUndoBranchRoot)
	throws ProxyException, SQLException
	{
		// The root is marked as started before the proxy runs, so it stays marked even if execute
		// throws.
		setIterationStartedNewBranches(true);
		getUndoBranchRootsRollForwardStarted().add(readyUndoBranchRoot);
		StartNewRedoPathProxy proxy = 
			new StartNewRedoPathProxy(getOrderIdValue(), readyUndoBranchRoot.getHistID(), readyUndoBranchRoot.isRootInBranch(), compensationHistSeqID);
		try {			
			proxy.execute();
			// Items still in progress mean the plan cannot report the compensation as complete.
			if(proxy.getCompensationItemsInProgressCount() > 0) {
				setCompensationComplete(false);
			}
            if(proxy.isCompensationTaskInSequentialContext()) {
            		flushFlowLatestHOP();
            }
            // This overwrites earlier results, so when one call starts several roots only the last
            // root's tasks are kept.
            setCompletedOrderComponentTasks(proxy.getCompletedOrderComponentTasks());
            // A failure to send automation events is not rethrown; instead the transaction is
            // marked rollback-only, so the redo-path work will not commit.
            try {
                AutomationEventInjector.sendEvents(proxy);
            } catch(Exception e) {
                String rollbackMessage = 
                    "Cannot send automation events. " +
                    "orderID[" + getOrderId() + " histId[" + proxy.getHistSeqID() + "]";
                log.error(rollbackMessage, e);
                setRollbackOnlyWithReason(rollbackMessage, e);
            }
		}
		finally {
			// Runs on both the normal and the exception path.
			proxy.closeQuietly();
		}
	}      
	
	private void setRollbackOnlyWithReason(String reasonTxt, Throwable reasonThrowable)
	{
	    try {
	        TransactionHelper.getTransactionHelper().getTransactionContext().setRollbackOnlyWithReason(reasonTxt, reasonThrowable);
	    }
	    catch(SystemException x) {
	        log.error("Cannot rollback transaction", x);
	        // Wrapped unchecked so the callers' throws clauses stay unchanged.
	        throw new RuntimeException(x);
	    }
	}
		
    private Set<UndoBranchRoot> getReadyUndoRoots()
    {
    		Set<UndoBranchRoot> readyUndoBranchRoots = new HashSet<UndoBranchRoot>();

    		// Built once per call and reused for every root's overwrite check.
    		Set<ProcessFlowTask> undoRootsTaskSet = getUndoRootTaskSet();
    		
    		for(UndoBranchRoot undoBranchRoot : getUndoBranchRoots() ) 
    		{
    			// A root is ready when it will roll forward, is not overwritten by another root,
    			// has a new branch and has not been started yet.
    			if(isUndoRootRollForwardCandidate(undoBranchRoot, undoRootsTaskSet)) 
    			{
    				if( ! rollForwardAlreadyStarted(undoBranchRoot)) 
    				{                   
    				    readyUndoBranchRoots.add(undoBranchRoot);
    				}
    			}
    		}
    		
    		return readyUndoBranchRoots;
    }

    public void postCompleteCompensationTask(MetaData metaData, long compensationHistSeqID, long lastCompensatorHistSeqID)
    throws ProxyException, SQLException, OMSException 
    {
    		// Nothing to do until the compensation task itself has completed.
    		if( ! isCompensationTaskCompleted(compensationHistSeqID)) {
    			return;
    		}
    		
    		OrderCacheManager.OrderHistoryCacheNode historyCacheNode = 
    			OrderViewAndData.getOrderHistoryCacheNode(metaData, getOrderIdValue(), lastCompensatorHistSeqID, false);
    		
    		// Applies only when the history node ran in UNDO mode and the compensation task is not
    		// one of the loaded branch roots.
    		if(
    				TaskExecutionMode.Type.UNDO == historyCacheNode.getExecutionMode() &&
    				! isEffectiveUndoRoot(compensationHistSeqID)
    		) {
    			checkRecoverOutOfBranchInputs(historyCacheNode.getCompensatedHistId());
    		}
    }

	private boolean rollForwardAlreadyStarted(UndoBranchRoot undoBranchRoot) 
	{
	    return getUndoBranchRootsRollForwardStarted().contains(undoBranchRoot);
	}
	
	private void checkRecoverOutOfBranchInputs(long compensatedHistId) throws SQLException, ProxyException, OMSException
	{
        // Only merge tasks have inputs that need recovery.
        if(!isMergeTask(compensatedHistId)) {
            return;
        }
        
        // Recovery uses the first history id of the compensatee, not the compensated id itself.
        RecoverOutOfScopeInputsProxy.recover(getOrderIdValue(), compensateeFirstHistID(compensatedHistId));
	}
	   
    /**
     * Answers if compensator task is actually in the set
     * of tasks that drive the undo path
     */
    private boolean isEffectiveUndoRoot(long compensationHistSeqID)
    {
    		// This reads the roots loaded by checkStartIterationNewBranches, and a non-positive id
    		// never matches.
    		if (compensationHistSeqID > 0)
    		{    			
    			for(UndoBranchRoot readyUndoBranchRoot : getUndoBranchRoots()) 
    			{
    				if(compensationHistSeqID == readyUndoBranchRoot.getHistID().longValue()) {
    					return true;
    				}
    			}
    		}    		
    		return false;
    }
        
    private Set<ProcessFlowTask> getUndoRootTaskSet()
    {
    		Set<ProcessFlowTask> taskSet = new HashSet<ProcessFlowTask>();
    		
    		for(UndoBranchRoot undoBranchRoot : getUndoBranchRoots()) {
    			// The result is a set, so roots that resolve to the same task in the latest flow
    			// collapse into one entry.
    			taskSet.add(getFlowLatestHOP().getTaskByHistId(undoBranchRoot.getHistID()));
    		}
    		
    		return taskSet;
    }


	private Set<UndoBranchRoot> getUndoBranchRootsRollForwardStarted()
	{
    		return undoBranchRootsRollForwardStarted;
	}
	
	private boolean isUndoRootOverwritten(Long histID, Set<ProcessFlowTask> undoRootsTaskSet)
	{
		// For example, if root A's task is an ancestor of root B's task, B is treated as
		// overwritten and is not a candidate.
		return getFlowLatestHOP().getTaskByHistId(histID).hasAncestorsInSet(undoRootsTaskSet); 
	}

	private boolean isUndoRootRollForwardCandidate(UndoBranchRoot undoBranchRoot, Set<ProcessFlowTask> undoRootsTaskSet) 
	{
		return undoBranchRoot.willRollForward()
			&& ! isUndoRootOverwritten(undoBranchRoot.getHistID(), undoRootsTaskSet)
			&& hasNewBranch(undoBranchRoot.getHistID());
	}

	private boolean hasNewBranch(long branchRootHistID)
	{
		// Non-positive ids have no task in the flow.
		if(branchRootHistID <= 0) {
			return false;
		}
		ProcessFlowTask task= getFlowLatestHOP().getTaskByHistId(new Long(branchRootHistID));

		// The branch counts as new only if the task is not itself pending undo and no successor at
		// the same or a lower level is pending undo.
		return ! task.isSelfPendingUndo(getCompensationAncestry()) 
		    && ! getCompensationDependencyHelper().hasSameLevelOrLowerPendingUndoSuccessors(task);		    
	}


    private void setCompletedOrderComponentTasks(Collection<Long> completedOrderComponentTasks)
    {
        this.completedOrderComponentTasks = completedOrderComponentTasks;
    }
    public Collection<Long> getCompletedOrderComponentTasks()
    {
        return completedOrderComponentTasks;
    }

}
