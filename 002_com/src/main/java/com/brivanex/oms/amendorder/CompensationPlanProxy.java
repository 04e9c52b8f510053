/*
 * Base class for the callable proxies that build or read an order's compensation plan through
 * database procedures. It holds the state those calls produce: target and amendment order IDs,
 * compensation ID, stage, incomplete task count, the open-tasks cursor and the incomplete
 * compensatee task IDs. Subclasses fill this state through the protected setters, usually while
 * reading OUT parameters. Callers read it back through the public getters. The nested Factory
 * gives callers one place to create the concrete plan proxies.
 */
package com.brivanex.oms.amendorder;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.order.cache.compensation.CompensationPlan;
import com.brivanex.oms.handler.order.cache.compensation.StartedCompensationItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.order.cache.compensation.CompensationStage;
import oracle.communications.ordermanagement.util.LinkedSet;

public abstract class CompensationPlanProxy extends CallableProxy {    
   
    /**
     * Column positions in the open-tasks cursor; _dummy takes ordinal 0 so that HIST_SEQ_ID has
     * ordinal 1 and each name's ordinal matches its 1-based JDBC column index, e.g. TASK_ID is
     * column 4.
     */
    public enum OpenTasksColumns {
        _dummy,
        HIST_SEQ_ID,
        PROCESS_ID,
        PROCESS_POSITION_ID,
        TASK_ID,
        TASK_TYPE,
        USERNAME,
        COORD_SET_ID,
        ORDER_NODE_INDEX,
        ORDER_NODE_ID,
        ORDER_NODE_TYPE,
        EXECUTION_MODE,
        COMPENSATION_HIST_ID,
        COMPENSATION_STATE_ID,
        COMPENSATION_ACTION,
        IS_FALLOUT_TASK,
        COMPONENT_NODE_INDEX
    }
    
    private long    targetOrderID;    
    private long    amendmentOrderID;
    private long    compensationID;
    
    /**
     * Stays SINGLE unless setCompensationStage is called with a value read from the database.
     */
    private CompensationStage.Type compensationStage = CompensationStage.Type.SINGLE;
    protected int                           incompleteTaskCount;
    /**
     * Holds only the reference to the cursor a subclass received; nothing in this class reads or
     * closes it.
     */
    protected ResultSet                     openTasksInPlanCursor;
    protected Collection<Long>              incompleteCompensateeTasks;    
    
    /**
     * Hook with an empty default body; subclasses that need to set things up before a plan is
     * iterated override it.
     */
    public void prepareIteration (CompensationPlan plan) {}
    public long getTargetOrderID() {return targetOrderID;}
    protected void setAmendmentOrderID(long amendmentOrderID) {this.amendmentOrderID = amendmentOrderID;}
    public long getAmendmentOrderID() {return amendmentOrderID;}
    public int getIncompleteTaskCount() {return incompleteTaskCount;}
    /**
     * Never returns null: before any setter call it returns an empty list. Otherwise it returns a
     * read-only view of the live set, so a view taken earlier shows whatever a later
     * setIncompleteCompensateeTasks puts in.
     */
    public Collection<Long> getIncompleteCompensateeTasks() {
        if (incompleteCompensateeTasks == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableCollection(incompleteCompensateeTasks);
        }
    }
    protected void setTargetOrderID(long targetOrderID) {this.targetOrderID = targetOrderID;}    
    protected void setIncompleteTaskCount(int incompleteTaskCount) {this.incompleteTaskCount = incompleteTaskCount;}    
    /**
     * Keeps one set instance for the life of the proxy and replaces its contents instead of
     * merging them, so views already handed out by the getter stay valid and show the new IDs.
     */
    protected void setIncompleteCompensateeTasks(Collection<Long> incompleteCompensateeTasks) {
        if (this.incompleteCompensateeTasks == null) {
            this.incompleteCompensateeTasks = new LinkedSet<Long>();
        } else if (!this.incompleteCompensateeTasks.isEmpty()) {
            this.incompleteCompensateeTasks.clear();
        }
        this.incompleteCompensateeTasks.addAll(incompleteCompensateeTasks);
    }    
    protected void setOpenTasksInPlanCursor(ResultSet openTasksInPlanCursor) {this.openTasksInPlanCursor = openTasksInPlanCursor;}
    public ResultSet getOpenTasksInPlanCursor() {return openTasksInPlanCursor;}    
    protected void setCompensationID(long compensationID) {this.compensationID = compensationID;}
    public long getCompensationID(){ return compensationID;}    
    abstract public CompensationType.Type getCompensationType();
    
    /**
     * Package-private; the database string is mapped through CompensationStage.Type.valueOfDb.
     */
    void setCompensationStage(String compensationStageinDb){
        compensationStage = CompensationStage.Type.valueOfDb(compensationStageinDb);       
    }
    
    public CompensationStage.Type getCompensationStage(){
        return compensationStage;
    }
    
    /**
     * In this base class it returns the current stage, the same value as getCompensationStage.
     */
    public CompensationStage.Type getPreviousStage(){
        return compensationStage;
    }
    
    
    /**
     * Default for proxies that do not compute started compensation items: the shared immutable
     * empty list, returned without a query.
     */
    public List<StartedCompensationItem> getStartedCompensationTask() throws SQLException{
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Static creation methods, one for each concrete proxy type. Several pass their arguments to
     * the constructor in a different order than they take them, so edit the call and the
     * constructor together.
     */
    public static class Factory {
        
        public static BuildFalloutCompensationPlanProxy createFalloutCompensationPlan(long orderId, long compensationId) {
            return new BuildFalloutCompensationPlanProxy(orderId,compensationId);
        }
        
        public static BuildCompensationPlanByOrderProxy createInitialCompensationPlan( long orderId,
                long compensationId,
                Collection<Long> significantNodeIds,
                Collection<Long> matchedNodesIndexes,
                Collection<Long> matchedRemovedNodesIndexes,
                Collection<Long> taskIDs) {
            // Constructor order differs from this method's: significantNodeIds comes first, then
            // orderId, compensationId and the three index and task collections.
            return new BuildCompensationPlanByOrderProxy(significantNodeIds, orderId,compensationId,  matchedNodesIndexes, matchedRemovedNodesIndexes,taskIDs);
        }
        
        public static BuildCompensationPlanByCompHistIDProxy createCompensationPlanByHistId(
                long orderId, long compensationHistSeqID,
                long lastCompensatorHistSeqID, Collection<Long> significantNodeIds, boolean candidateCompletion) {
            // Passed as significantNodeIds, both history sequence IDs, then orderId and
            // candidateCompletion; orderId moves from first to fourth position.
            return new BuildCompensationPlanByCompHistIDProxy(significantNodeIds, compensationHistSeqID, lastCompensatorHistSeqID, orderId, candidateCompletion);
        }
        
        public static BuildPlanByCompHistIDAndComputeStartedCompProxy  createCompensationPlanByHistIDAndComputeStartedCompProxy(
                long orderId, long compensationHistSeqID,
                long lastCompensatorHistSeqID, Collection<Long> significantNodeIds, boolean candidateCompletion) {
            // Same argument reordering as createCompensationPlanByHistId, but it builds the proxy
            // subtype that also computes started compensation.
            return new BuildPlanByCompHistIDAndComputeStartedCompProxy(significantNodeIds, compensationHistSeqID,
                                                                       lastCompensatorHistSeqID, orderId,  candidateCompletion);
        }

        
        public static BuildCancellationPlanByOrderProxy createCancellationPlanProxy(long orderId){
            return new BuildCancellationPlanByOrderProxy(orderId) ;
        }


        public static GetCompensationPlanProxy getCompensationPlanProxy(long orderId) {
            return new GetCompensationPlanProxy(orderId);
        }
        
    }
}
