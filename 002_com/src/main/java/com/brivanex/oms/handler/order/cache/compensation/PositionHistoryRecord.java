/*
 * Holds one immutable row of task position history: the ids of the history entry, its parent,
 * task, state, node and context, plus optional compensator details, dates and user name. Execution
 * modes arrive as database codes and are decoded into TaskExecutionMode.Type once, in the full
 * constructor, which the shorter constructor delegates to. The comparator from
 * getHistorySequenceIdComparator orders records by histId.
 */
package com.brivanex.oms.handler.order.cache.compensation;

import java.util.Comparator;
import java.util.Date;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public class PositionHistoryRecord {
    private final long histId;
    private final long parentHistId;
    private final long taskId;
    private final String taskType;
    private final Date startDate;
    private final Date endDate;
    private final Date expectedCompletionDate;
    private final String userName;
    private final long stateId;

    private final long nodeId;
    private final long nodeIndex;
    private final String nodeType;

    private final TaskExecutionMode.Type executionMode;
    private final long contextId;

    /**
     * Set to -1 when there is no compensator, as the shorter constructor does.
     */
    private final long compensatorHistId;
    private final TaskExecutionMode.Type compensatorExecutionMode;
    private final long compensatorStateId;
    private final long coordSetId;
    
    public long getHistId() {
      return histId;
    }

    public long getParentHistId() {
      return parentHistId;
    }

    public long getTaskId() {
      return taskId;
    }

    public String getTaskType() {
      return taskType;
    }

    public Date getStartDate() {
      return startDate;
    }

    public Date getEndDate() {
      return endDate;
    }

    public Date getExpectedCompletionDate() {
      return expectedCompletionDate;
    }

    public String getUserName() {
      return userName;
    }

    public long getStateId() {
      return stateId;
    }

    public long getNodeId() {
      return nodeId;
    }

    public long getNodeIndex() {
      return nodeIndex;
    }

    public String getNodeType() {
      return nodeType;
    }

    public TaskExecutionMode.Type getExecutionMode() {
      return executionMode;
    }

    public long getContextId() {
      return contextId;
    }

    public long getCompensatorHistId() {
      return compensatorHistId;
    }

    public TaskExecutionMode.Type getCompensatorExecutionMode() {
      return compensatorExecutionMode;
    }

    public long getCompensatorStateId() {
      return compensatorStateId;
    }

    /**
     * Used when only position data is known. Besides the compensator defaults, it leaves nodeType,
     * startDate, endDate, expectedCompletionDate and userName all null.
     */
    PositionHistoryRecord(long histId, long parentHistId, long taskId,
                          String taskType, long stateId, long nodeId,
                          long nodeIndex, String executionModeInDb, long contextId,
                          long coordSetId) {
      //no compensator: compensator hist id and state id are -1,
      //compensator execution mode is NULL.
      this(histId, parentHistId, taskId, taskType, stateId, nodeId, nodeIndex,
           null, executionModeInDb, contextId, -1, null, -1, null, null, null, null, coordSetId);
    }

    PositionHistoryRecord(long histId, long parentHistId, long taskId,
                          String taskType, long stateId, long nodeId,
                          long nodeIndex, String nodeType,String executionModeInDb, long contextId,
                          long compensatorHistId,
                          String compensatorExecutionModeInDb,
                          long compensatorStateId,
                          Date startDate,
                          Date endDate,
                          Date expectedCompletionDate,
                          String userName, long coordSetId) {
      this.histId = histId;
      this.parentHistId = parentHistId;
      this.taskId = taskId;
      this.taskType = taskType;
      this.stateId = stateId;

      this.nodeId = nodeId;
      this.nodeIndex = nodeIndex;
      this.nodeType = nodeType;

      // The main mode is always passed to valueOfDb, even when executionModeInDb is null, so
      // valueOfDb decides what a null code yields.
      this.executionMode = TaskExecutionMode.Type.valueOfDb(executionModeInDb);
      this.contextId = contextId;

      this.compensatorHistId = compensatorHistId;
      // The compensator code is null-checked first, so null stays null without calling valueOfDb.
      // This is how the shorter constructor leaves the compensator mode empty.
      this.compensatorExecutionMode = compensatorExecutionModeInDb==null?null:TaskExecutionMode.Type.valueOfDb(compensatorExecutionModeInDb);
      this.compensatorStateId = compensatorStateId;

      this.startDate = startDate;
      this.endDate = endDate;
      this.expectedCompletionDate = expectedCompletionDate;
      this.userName = userName;
      this.coordSetId = coordSetId;
    }

    public long getCoordSetId()
    {
      return coordSetId;
    }

    
  /**
   * The returned comparator reads no field of this record, so any instance can supply it.
   */
  public Comparator<PositionHistoryRecord> getHistorySequenceIdComparator(){
    //function returns comparator that compares history record by histId and produces an ascending order
    return new Comparator<PositionHistoryRecord>(){
        
       public int compare(PositionHistoryRecord o1, PositionHistoryRecord o2) {
         // Null records sort before every non-null one, and two nulls compare as equal.
         if(o1 == null && o2==null){
           return 0;
         }
         if(o1 == null && o2 != null){
           return -1;
         }
         if(o2 == null && o1 != null){
           return 1;
         }
         // The histId difference is cast to int; for example, histIds 5 and 9 give -4, which puts
         // 5 first.
         return (int)(o1.getHistId()-o2.getHistId());
       }
      };
  }
      
    }
