/*
 * Holds one unfinished compensation item as public final fields. The constructor converts database
 * text codes into typed values: the task type through TaskType.valueOfDb, the action string into
 * CompensationAction, and the fallout flag into a boolean. isCompensationCandidate combines the
 * state id and the action. Equality and hashing use only histId, taskID and componentNodeIndex.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import com.brivanex.oms.model.datadictionary.TaskType;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

/**
 * Unfinished compensation items in order hierarchy.
 */
public class UnfinishedCompensationItem 
{
    /**
     * A sentinel for an absent node index, checked by hasNodeIndex.
     */
    final private static long NO_VALUE= -1;

    public static enum CompensationAction {
        /**
         * Each action carries a short code returned by value(); for example, COMPONENT gives 2.
         */
        NONE ((short)0), PROCESS ((short)1), COMPONENT ((short)2);
        
        private final short id;

        CompensationAction(short id) 
        {
            this.id= id;
        }
        
        public short value() {
            return id;
        }
    }
    
    public final Long histId;
    public final long processID;
    public final long processPositionID;
    public final long taskID;
    public final TaskType taskType;
    public final String userName;
    public final long coordSetID;
    public final TaskExecutionMode.Type executionMode;
    public final long compensationHistId;
    public final long nodeIndex;
    public final long compensationStateId;
    public final boolean isFalloutTask;
    public final long componentNodeIndex;
    /**
     * This is the only non-final field; it is set once in the constructor and no setter is shown.
     */
    private CompensationAction compensationAction;
    
    public UnfinishedCompensationItem(
        Long histId, long processID, long processPositionID, long taskID,
        String taskType, String userName, long coordSetID, TaskExecutionMode.Type executionMode,
        long compensationHistId, long nodeIndex, long compensationStateId,
        String action, String isFalloutYN, long componentNodeIndex)
    {
        this.histId= histId;
        this.processID= processID;
        this.processPositionID= processPositionID;
        this.taskID= taskID;
        this.taskType= TaskType.valueOfDb(taskType);
        this.userName= userName;
        this.coordSetID= coordSetID;
        this.executionMode= executionMode;
        this.compensationHistId= compensationHistId;
        this.nodeIndex= nodeIndex;
        this.compensationStateId= compensationStateId;
        // The match is exact and case-sensitive, so any other text, such as "process", falls
        // through to NONE.
        if (action.equals("PROCESS"))
          this.compensationAction= UnfinishedCompensationItem.CompensationAction.PROCESS;
        else if (action.equals("COMPONENT"))
          this.compensationAction= UnfinishedCompensationItem.CompensationAction.COMPONENT;
        else
          this.compensationAction= UnfinishedCompensationItem.CompensationAction.NONE;
        // Only "Y" gives true; "N", any other value and null all give false.
        this.isFalloutTask= "Y".equals(isFalloutYN);
        this.componentNodeIndex = componentNodeIndex;
    }

    public Long getHistId() 
    {
        return histId;
    }

    public TaskExecutionMode.Type getExecutionMode() 
    {
        return executionMode;
    }

    public String toString()
    {
        StringBuffer sb= new StringBuffer();
        // Only histId and taskID appear in the output.
        sb.append("histId[" + histId + "] taskId[" + new Long(taskID) + "]");

        return sb.toString();
    }

    public boolean isCompensationCandidate()
    {
        // For example, state 0 with PROCESS is a candidate, while state 0 with COMPONENT, or state
        // 1 with PROCESS, is not.
        return compensationStateId == 0 && getCompensationAction() == CompensationAction.PROCESS;
    }

    public String TaskTypeAsString() 
    {
        return taskType.dbValue();
    }
    
    public boolean hasNodeIndex()
    {
        // For example, a node index of -1 gives false, while 0 gives true.
        return nodeIndex != NO_VALUE;
    }

    public UnfinishedCompensationItem.CompensationAction getCompensationAction()
    {
      return this.compensationAction;
    }

    public long getTaskID()
    {
        return taskID;
    }

    public long getComponentNodeIndex() {
        return componentNodeIndex;
    }
  
    @Override
    public boolean equals(Object obj) {
      // executionMode, the action and the remaining fields are ignored in the comparison.
      UnfinishedCompensationItem objForCompare=(UnfinishedCompensationItem) obj;
      return ((objForCompare!=null) 
          && (histId.equals(objForCompare.getHistId())) 
          && (taskID==objForCompare.getTaskID()
          && componentNodeIndex==objForCompare.getComponentNodeIndex()));
    }
    @Override
    public int hashCode() {
      // This hashCode uses the same fields as equals, so equal items hash the same. Hash-based
      // collections treat them as duplicates.
      return java.util.Objects.hash(histId, taskID, componentNodeIndex);
    }
}
