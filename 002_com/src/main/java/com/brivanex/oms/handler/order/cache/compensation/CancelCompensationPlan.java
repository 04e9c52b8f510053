/*
 * Runs an order's compensation in UNDO mode. Each iteration re-initialises the shared plan state,
 * starts every ready compensation in comparator order and notes whether any finished at once.
 * Another iteration is requested only when that happened, and amend-do candidates never apply.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.compensation.TaskCompensationStarter;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.statePolicy.OrderState;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CancelCompensationPlan extends AbstractCompensationPlan
{
    private static final Log log = LogFactory.getLog( CancelCompensationPlan.class );
    /**
     * Uses UNDO mode and keeps any cached flow, because the refresh flag is false.
     */
    CancelCompensationPlan(long targetOrderID, long cartridgeID)
	{
		super(targetOrderID, cartridgeID , TaskExecutionMode.Type.UNDO,false);
	}

    /**
     * Each call rebuilds the ancestry and flags from the given lists before starting anything, so
     * no readiness state carries over from the previous iteration.
     */
    @Override
    public void executeIteration(MetaData context, XMLDataFormatFactory dataFormatFactory, long targetOrderID, long compensationID, CompensationType.Type compensationType, List<UnfinishedCompensationItem> compensationCandidateSet, List<StartedCompensationItem> startedCompensationItems, long incompleteCompensationItemsCount, long compensationHistID, OrderState.Type orderState, long lastCompensatorHistSeqID, boolean isCascaded, Collection<Long> incompleteCompensateeTasksHistIDs) throws ProxyException, OMSException, SQLException, OrchestrationExecutionException
    {
    	initIteration(targetOrderID, compensationID, compensationType, compensationCandidateSet, startedCompensationItems, incompleteCompensationItemsCount);
        processOpenTasksInPlan(context, dataFormatFactory);
    }
    
    /**
     * Starts each ready starter in order. Any starter that reports its task completed right away
     * sets hasCompletedTasks; for example, three started with one completed gives true.
     */
    @Override
    protected void processOpenTasksInPlan(MetaData context, XMLDataFormatFactory dataFormatFactory) throws SQLException,InternalErrorException,ProxyException,OMSException, OrchestrationExecutionException
    {
        for( TaskCompensationStarter compensationTaskStarter : getReadyCompensations( context, dataFormatFactory ) )
        {
        	compensationTaskStarter.start( );
        	if ( compensationTaskStarter.isTaskCompleted() ) setHasCompletedTasks( true );
        }
    }
    
	/**
	 * Depends on the flag reset at the start of the last iteration, so it reflects only that
	 * iteration's completions.
	 */
	@Override
	public boolean hasNextIteration()
	{
		return hasCompletedTasks();
	}
	
	/**
	 * Amend-do candidates are ignored, so this setter does nothing and hasAmendDoCandidate always
	 * returns false.
	 */
	@Override
	public void setAmendDoCandidate(boolean hasAmendDoComponentCandidate) {
	}
	
	@Override
	public boolean hasAmendDoCandidate() {
		return false;
	}
}
