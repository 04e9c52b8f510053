/*
 * Holds the per-iteration state that order compensation plans share, and performs the common steps
 * of each iteration. A subclass's executeIteration calls initIteration. That stores the
 * compensation ID, the type and the candidate and started item lists, builds a
 * CompensationAncestry from the flow cached for this order and compensation, and wraps it in a
 * CompensationDependencyHelper. getReadyCompensations then filters the candidates through that
 * helper into sorted TaskCompensationStarter objects. checkCompleteCompensation ends the run once
 * the completion flag set in initIteration is true: it runs the pre-stop step when compensatee
 * tasks are still incomplete, drops the cached flow and keeps the amendment ID returned by the
 * stop call. The ancestry and helper are rebuilt on every init, so methods that use them must
 * follow init.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.compensation.PreStopCompensationProxy;
import com.brivanex.oms.compensation.StopCompensationProxy;
import com.brivanex.oms.compensation.TaskCompensationStarter;
import com.brivanex.oms.compensation.TaskCompensationStarterFactory;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.util.LinkedSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply executeIteration and processOpenTasksInPlan; the rest is shared state and
 * default behaviour.
 */
abstract class AbstractCompensationPlan implements CompensationPlan
{
    private static final Log log = LogFactory.getLog( AbstractCompensationPlan.class );
    private Long            orderId;
    private Long            compensationID;
    /**
     * Zero until checkCompleteCompensation stores the value returned by
     * StopCompensationProxy.stopCompensation.
     */
    private long            completedAmendmentID;
    private CompensationType.Type compensationType;
    private long            cartridgeID;
    /**
     * Reset to false by every initIteration; subclasses set it when a started compensation task
     * completes during the iteration.
     */
    private boolean         hasCompletedTasks;
    private List<UnfinishedCompensationItem>    compensationItems;
    private List<StartedCompensationItem>       startedCompensationItems;
    private CompensationAncestry                compensationAncestry;
    private CompensationDependencyHelper        compensationDependencyHelper;
    /**
     * Set only by initIteration, from whether the incomplete item count is zero.
     */
    private boolean         isCompensationComplete;
    private TaskExecutionMode.Type executionMode;
    /**
     * Null until setIncompleteCompensateeTasksHistIDs is first called; after that the same set
     * object is cleared and refilled.
     */
    private Collection<Long> incompleteCompensationTasksHistIDs;
    
    /**
     * orderId is stored before the optional flush because flushFlowLatestHOP reads it; with the
     * flag true, the cache entry for this order is removed through FlowLatestHOPCache.removeCache.
     */
    AbstractCompensationPlan(long orderId, long cartridgeID, TaskExecutionMode.Type executionMode, boolean refershFlowLatestHOP )
    {
        setOrderId(new Long(orderId));
        setCartridgeID(cartridgeID);
        setExecutionMode(executionMode);
        if( refershFlowLatestHOP) flushFlowLatestHOP();
    }
    	
    /**
     * Runs init with an empty started-item list, so the ancestry reflects candidates only;
     * hasCompletedTasks and the completion flag are left untouched.
     */
    @Override
    public CompensationPlanExplainer getExplainer(long targetOrderID,long compensationID, CompensationType.Type compensationType, List<UnfinishedCompensationItem> compensationCandidateSet)
	{
    	init(compensationID, compensationType, compensationCandidateSet, Collections.EMPTY_LIST);
		return new CompensationPlanExplainer( this );
	}
    
    /**
     * Order matters: the compensation ID and item lists must be stored before getFlowLatestHOP and
     * getCompensationAncestry read them, and the dependency helper is built from the ancestry just
     * computed.
     */
    protected void init(long compensationID, CompensationType.Type compensationType,List<UnfinishedCompensationItem> compensationCandidateSet, List<StartedCompensationItem> startedCompensationItems)
    {
    	setCompensationID(new Long(compensationID));
        setCompensationType(compensationType);
        setCompensationItems(compensationCandidateSet);
        setStartedCompensationItems(startedCompensationItems);
        setCompensationAncestry(getFlowLatestHOP().getCompensationAncestry(getCompensationItems(), getStartedCompensationItems()));
        setCompensationDependencyHelper(new CompensationDependencyHelper(getCompensationAncestry()));   	
    }
    
	private void setStartedCompensationItems(List<StartedCompensationItem> startedCompensationItems) {
		this.startedCompensationItems = startedCompensationItems;
		
	}
	
	public List<StartedCompensationItem> getStartedCompensationItems() {
		return startedCompensationItems;
	}
    
    /**
     * Completion is judged only from incompleteCompensationItemsCount: a count of 0 marks the plan
     * complete, so the next checkCompleteCompensation stops compensation, while a count of 3
     * leaves it open. beforeIteration runs last, so an override sees the fresh ancestry and flags.
     */
    protected void initIteration(long targetOrderID,long compensationID, CompensationType.Type compensationType, List<UnfinishedCompensationItem> compensationCandidateSet, List<StartedCompensationItem> startedCompensationItems, long incompleteCompensationItemsCount)
    {
    	init(compensationID, compensationType, compensationCandidateSet, startedCompensationItems);
        setHasCompletedTasks(false);
        setCompensationComplete(incompleteCompensationItemsCount == 0);
        beforeIteration();
    }
        
    /**
     * Hook with no default behaviour, run at the end of initIteration.
     */
    void beforeIteration() {
	}
    
    @Override
    abstract public void executeIteration(MetaData context, XMLDataFormatFactory dataFormatFactory, long targetOrderID, long compensationID, CompensationType.Type compensationType, List<UnfinishedCompensationItem> compensationCandidateSet, List<StartedCompensationItem> startedCompensationItems, long incompleteCompensationItemsCount, long compensationHistID,OrderState.Type orderState,long lastCompensatorHistSeqID,boolean isCascaded, Collection<Long> incompleteCompensateeTasksHistIDs ) throws ProxyException, OMSException, SQLException, OrchestrationExecutionException;
    
    protected abstract void processOpenTasksInPlan(MetaData context, XMLDataFormatFactory dataFormatFactory) throws SQLException,InternalErrorException,ProxyException,OMSException, OrchestrationExecutionException;

    /**
     * Works in two passes. The first keeps items flagged as compensation candidates that the
     * helper reports ready to compensate for their own execution mode. The second sorts those
     * items and builds one starter per item through the factory, so the returned list follows
     * comparator order. Nothing is started here; callers start the starters. An empty candidate
     * list gives an empty result.
     */
    protected List<TaskCompensationStarter> getReadyCompensations(MetaData context, XMLDataFormatFactory dataFormatFactory)
    {
        List<TaskCompensationStarter> readyCompensations = new ArrayList<TaskCompensationStarter>();
        List<UnfinishedCompensationItem> compensationItemsToProcess = new ArrayList<UnfinishedCompensationItem>();
        List<UnfinishedCompensationItem> allCompensationItems = getCompensationItems();
        
        for( UnfinishedCompensationItem compItem : allCompensationItems )
        {
            if( compItem.isCompensationCandidate() &&
            	getCompensationDependencyHelper().readyToCompensate(getItemTask(compItem), compItem.getExecutionMode()))
            	compensationItemsToProcess.add( compItem );
        }    
        
        // Sorting happens after filtering, so starters are created, and later started, in
        // comparator order rather than candidate-list order.
        Collections.sort(compensationItemsToProcess, new UnfinishedCompensationItemComparator());
        for( UnfinishedCompensationItem compItem : compensationItemsToProcess )
        {
            TaskCompensationStarter compensationTaskStarter = TaskCompensationStarterFactory.getTaskCompensatiorStarter( context, compItem, getOrderId(), getCompensationID(), dataFormatFactory, getCartridgeID());
            readyCompensations.add(compensationTaskStarter);
                
        }
            
        if ( log.isDebugEnabled() )
        {
            log.debug( "All candidate set: " + getCompensationItems() );
            log.debug( "Ready candidate set: " + readyCompensations );
        }
        
        return readyCompensations;
    }
    
    /**
     * Looks up the item's flow task by hist ID in the flow cached under this order and
     * compensation ID.
     */
    public ProcessFlowTask getItemTask(UnfinishedCompensationItem compItem)
    {
    	return getFlowLatestHOP().getTaskByHistId(compItem.getHistId());
    }
    
    /**
     * Non-candidates return null without consulting the helper; candidates get the helper's
     * blocking dependency for their own execution mode.
     */
    public CompensationDependency getCompensationDependency( UnfinishedCompensationItem compItem)
    {
    	return compItem.isCompensationCandidate() ? getCompensationDependencyHelper().findBlockingDependancy(getItemTask(compItem), compItem.executionMode ) : null;
    }
    
    /**
     * Fixed to UNDO mode, for callers that hold only a flow task.
     */
    private CompensationDependency getCompensationDependency( ProcessFlowTask task)
    {
    	return getCompensationDependencyHelper().findBlockingDependancy(task, TaskExecutionMode.Type.UNDO );
    }
    
    public CompensationWorkItem getCompensationWorkItem( ProcessFlowTask task)
    {
    	return getCompensationAncestry().getCompensationWorkItem(task);
    }
    
    /**
     * An AMEND_DO item whose action is anything but COMPONENT counts as Self without touching the
     * ancestry. An AMEND_DO item with action COMPONENT, or any UNDO item, is looked up in the
     * ancestry instead, which yields Self, Descendant or null.
     */
    public CompensationWorkItem getCompensationWorkItem( UnfinishedCompensationItem compItem)
    {
    	return TaskExecutionMode.Type.AMEND_DO == compItem.executionMode && compItem.getCompensationAction() != UnfinishedCompensationItem.CompensationAction.COMPONENT ? CompensationWorkItem.Self : getCompensationAncestry().getCompensationWorkItem(getItemTask(compItem));
    }
    
    /**
     * Dereferences the task found by hist ID, so the ID must belong to a task in the cached flow.
     */
    boolean isMergeTask(long compensatedHistId)
    {
        return getFlowLatestHOP().getTaskByHistId(new Long(compensatedHistId)).isMergeTask();
    }

    long compensateeFirstHistID(long compensatedHistId) 
    {
        return getFlowLatestHOP().getTaskByHistId(new Long(compensatedHistId)).getFirstHistIdValue();    	
	}

	/**
	 * A positive hist sequence ID means the compensation task completed: 17 gives true, while 0 or
	 * a negative value gives false.
	 */
	static boolean isCompensationTaskCompleted(long compensationHistSeqID)
    {
        return compensationHistSeqID > 0;
    }


	/**
	 * Does nothing by default after a compensation task completes.
	 */
	@Override
	public void postCompleteCompensationTask(MetaData context, long compensationHistSeqID, long lastCompensatorHistSeqID) throws ProxyException, SQLException, OMSException {
	}
             
    /**
     * The flow is fetched from FlowLatestHOPCache on every call, keyed by order and compensation
     * ID, rather than held in a field.
     */
    FlowLatestHOP getFlowLatestHOP()
    {
        return FlowLatestHOPCache.getFlowPerspectiveInstance( getOrderId(), getCompensationID() );
    }
    
    /**
     * Only the order ID is passed to removeCache, not the compensation ID.
     */
    protected void flushFlowLatestHOP()
    {
        FlowLatestHOPCache.removeCache(getOrderId());
    }
	
	private void setCompensationItems( List<UnfinishedCompensationItem> compensationCandidateSet )
	{
		compensationItems = compensationCandidateSet;
	}
	
	public List<UnfinishedCompensationItem> getCompensationItems()
	{
		return compensationItems;
	}
	
	private void setCompensationAncestry( CompensationAncestry compensationAncestry ) 
	{
		this.compensationAncestry = compensationAncestry;
	}
	
	CompensationAncestry getCompensationAncestry( )
	{
		return compensationAncestry;
	}
	
	protected void setHasCompletedTasks ( boolean hasCompletedTasks )
	{
		this.hasCompletedTasks = hasCompletedTasks;
	}
	
	boolean hasCompletedTasks( )
	{
		return hasCompletedTasks;
	}

	private void setOrderId(Long orderId) 
	{
		this.orderId = orderId;		
	}

	public Long getOrderId()
	{
	    return orderId;
	}
	
	/**
	 * Acts only when initIteration saw no incomplete items. The pre-stop step runs first, while
	 * the incomplete compensatee IDs are still recorded; then the cached flow is dropped; then the
	 * stop call's result is kept for getCompletedAmendmentID. Otherwise it returns false and
	 * changes nothing.
	 */
	@Override
	public boolean checkCompleteCompensation()
	{
		if( isCompensationComplete() )
		{
			preCompleteCompensation();
		    flushFlowLatestHOP();
			completedAmendmentID = StopCompensationProxy.stopCompensation( getOrderIdValue(),getCompensationID());
			return true;	
		}
		return false;
	}
	
	/**
	 * orderId is always set by the constructor, so the unboxing here has a value.
	 */
	protected long getOrderIdValue()
	{
		return orderId.longValue();
	}
	
    private void setCartridgeID(long cartridgeID) 
	{
		this.cartridgeID = cartridgeID;
		
	}
	
	long getCartridgeID()
	{
		return cartridgeID;
	}
	
	void setCompensationComplete( boolean isCompensationComplete )
	{
		this.isCompensationComplete = isCompensationComplete;
	}
	
    public Long getCompensationID()
    {
        return compensationID;
    }
    
    /**
     * Collects each cascading compensatee's hist ID into a HashSet, so duplicates collapse; with
     * the default empty cascade list the result is an empty set.
     */
    @Override
    public Collection<Long> getCascadingCompensateeHistIds()
    {
    	Collection<Long> compHistIds = new HashSet<Long>();
    	for(ProcessFlowTask task : getCascadingCompensatees())
    	{
    		compHistIds.add(task.getCompensateeHistID());
    	}

    	return compHistIds;
    }

	/**
	 * By default there are no cascading compensatees.
	 */
	public Collection<ProcessFlowTask> getCascadingCompensatees()
	{
		return Collections.emptyList();
	}

    protected TaskExecutionMode.Type getExecutionMode()
	{
		return executionMode;
	}
	
	public CompensationType.Type getCompensationType()
	{
		return compensationType;
	}
	
	CompensationDependencyHelper getCompensationDependencyHelper()
	{
		return compensationDependencyHelper;
	}
	
	@Override
	public long getCompletedAmendmentID()
	{
		return completedAmendmentID;
	}
	
	private boolean isCompensationComplete()
	{
		return isCompensationComplete;
	}
    
	private void setCompensationID(Long compensationID) {
		this.compensationID = compensationID;
	}
	
	private void setCompensationType(CompensationType.Type compensationType) {
		this.compensationType = compensationType;
	}
	
	private void setCompensationDependencyHelper(
			CompensationDependencyHelper compensationDependencyHelper) {
		this.compensationDependencyHelper = compensationDependencyHelper;
	}
	
	private void setExecutionMode(TaskExecutionMode.Type executionMode) {
		this.executionMode = executionMode;		
	}
	
	/**
	 * By default no completed order component tasks are reported.
	 */
	@Override
	public Collection<Long> getCompletedOrderComponentTasks()
    {
        return Collections.emptyList();
    }
	
	/**
	 * Replaces rather than appends: the set is created on the first call and emptied on later ones
	 * before the new IDs are added. For example, calling with {4, 5} and then {6} leaves only 6.
	 */
	protected void setIncompleteCompensateeTasksHistIDs( Collection<Long> incompleteCompensateeTasks )
	{
		if(incompleteCompensationTasksHistIDs == null)
		{
            incompleteCompensationTasksHistIDs = new LinkedSet<Long>();
		}
		else if ( !incompleteCompensationTasksHistIDs.isEmpty() )
		{
			incompleteCompensationTasksHistIDs.clear();
		}	
		
		incompleteCompensationTasksHistIDs.addAll(incompleteCompensateeTasks);
	}
	
	/**
	 * True only after a non-empty collection has been stored; a null or empty set both give false.
	 */
	@Override
	public boolean hasIncompleteCompensateeTask()
	{
		return CollectionUtils.isNotEmpty(incompleteCompensationTasksHistIDs);
	}
	
	/**
	 * Returns a read-only view over the same set object, so it shows later replacements made by
	 * setIncompleteCompensateeTasksHistIDs.
	 */
	protected Collection<Long> getIncompleteCompensateeHistIds()
	{
		return Collections.unmodifiableCollection(incompleteCompensationTasksHistIDs);
	}
	
	/**
	 * Calls PreStopCompensationProxy.preStopCompensation only when incomplete compensatee task IDs
	 * are recorded; otherwise it does nothing.
	 */
	protected void preCompleteCompensation()
	{
		if( hasIncompleteCompensateeTask() )
		{
			if ( log.isDebugEnabled() )
			{
				log.debug("Calling preStopCompensation()" );
			}
			
			PreStopCompensationProxy.preStopCompensation(getOrderIdValue(), getCompensationID());
		}
	}
}
