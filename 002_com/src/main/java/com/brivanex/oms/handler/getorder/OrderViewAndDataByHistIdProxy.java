/*
 * Holds the inputs and results of loading an order's view and data by order history id, with an
 * accept flag set at construction. Subclasses fill the output fields through the protected
 * setters; callers then read them through the getters. The data perspective and the versioning
 * check both come from the execution mode, which is stored after conversion from its database
 * string, and the perspective also uses the base history id. Task execution histories arrive as an
 * open result set and are turned into a map in a single pass that also closes the cursor.
 */
package com.brivanex.oms.handler.getorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.transition.JMSEventsProxy;
import com.brivanex.oms.model.order.DataPerspective;
import com.brivanex.oms.model.order.TaskExecutionItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public abstract class OrderViewAndDataByHistIdProxy extends OrderViewAndDataProxy implements JMSEventsProxy {
  private long orderHistID;
  private long viewID;
  private boolean accept;
  /**
   * Kept apart from accept: accept comes from the constructor or setAccept, while this flag
   * changes only through setWasAccepted.
   */
  private boolean wasAccepted;
  private long newOrderHistID;
  private long processID;
  private long processPositionID;
  private TaskExecutionMode.Type executionMode;
  private long compensatedHistID;
  private long compensatedStateID;
  private long baseHistID;
  private String transitionReason;
  /**
   * Stays null until a subclass hands over a cursor; getTaskExecutionHistoriesMap consumes and
   * closes it.
   */
  private ResultSet taskExecutionHistories = null;
  private boolean isCompensationTaskInSequentialContext = false;
  /**
   * Column labels read from each row of the task execution histories result set.
   */
  private static final String COMPENSATION_HIST_ID = "COMPENSATION_HIST_ID";
  private static final String COMPENSATION_ID = "COMPENSATION_ID";
  private static final String EXECUTION_MODE = "EXECUTION_MODE";
  private static final String COMPENSATED_HIST_ID = "COMPENSATED_HIST_ID";

  public OrderViewAndDataByHistIdProxy(long orderID, long orderHistID, boolean accept, String userName) {
    super(orderID, userName);
    setOrderHistID(orderHistID);
    setAccept(accept);
  }

  @Override
  public long getNewOrderHistID() {
    return newOrderHistID;
  }

  protected void setNewOrderHistID(long newOrderHistID) {
    this.newOrderHistID = newOrderHistID;
  }

  public void setAccept(boolean accept) {
    this.accept = accept;
  }

  @Override
  public boolean getAccept() {
    return accept;
  }

  public long getOutputViewID() {
    return viewID;
  }

  protected void setOutputViewID(long viewID) {
    this.viewID = viewID;
  }

  public void setOrderHistID(long orderHistID) {
    this.orderHistID = orderHistID;
  }

  public long getOrderHistID() {
    return orderHistID;
  }

  protected void setWasAccepted(boolean wasAccepted) {
    this.wasAccepted = wasAccepted;
  }

  @Override
  public boolean wasAccepted() {
    return wasAccepted;
  }

  protected void setProcessID(long processID) {
    this.processID = processID;
  }

  public long getProcessID() {
    return processID;
  }

  protected void setProcessPositionID(long processPositionID) {
    this.processPositionID = processPositionID;
  }

  public long getProcessPositionID() {
    return processPositionID;
  }

  public void setExecutionMode(String executionMode) {
    // Stores the enum value that valueOfDb returns for the database string, not the string itself.
    this.executionMode = TaskExecutionMode.Type.valueOfDb(executionMode);
  }

  public TaskExecutionMode.Type getExecutionMode() {
    return this.executionMode;
  }
  
  @Override
  public DataPerspective getDataPerspective() throws OMSException {
    // Depends on both executionMode and baseHistID, so both must be set before this is called for
    // the result to match the loaded order.
    return DataPerspective.getDataPerspective(executionMode, new Long(baseHistID));
  }

  public void setCompensatedHistID(long compensatedHistID) {
    this.compensatedHistID = compensatedHistID;
  }

  public long getCompensatedHistID() {
    return this.compensatedHistID;
  }

  public void setCompensatedStateID(long compensatedStateID) {
    this.compensatedStateID = compensatedStateID;
  }

  public long getCompensatedStateID() {
    return this.compensatedStateID;
  }

  @Override
  public boolean isOrderDataVersioned() {
    // True for every mode other than DO and FAILED_DO, including when no execution mode has been
    // set and the field is still null.
    return this.executionMode != TaskExecutionMode.Type.DO && this.executionMode != TaskExecutionMode.Type.FAILED_DO;
  }

  public void setBaseHistID(long baseHistID) {
    this.baseHistID = baseHistID;
  }

  public long getBaseHistID() {
    return baseHistID;
  }
  
  public Map<Long, TaskExecutionItem> getTaskExecutionHistoriesMap()throws OMSException{
    Map<Long, TaskExecutionItem> taskExecHistories = new HashMap<Long, TaskExecutionItem>();
    try{
      // With no result set handed over, the loop is skipped and an empty map is returned.
      if(getTaskExecutionHistoriesResultSet() != null){    
        while(getTaskExecutionHistoriesResultSet().next()){            
          TaskExecutionItem taskExecutionItem = new TaskExecutionItem(
              getTaskExecutionHistoriesResultSet().getLong(COMPENSATION_HIST_ID), 
              TaskExecutionMode.Type.valueOfDb(getTaskExecutionHistoriesResultSet().getString(EXECUTION_MODE)), 
              getTaskExecutionHistoriesResultSet().getLong(COMPENSATION_ID),
              getTaskExecutionHistoriesResultSet().getLong(COMPENSATED_HIST_ID));
          // Keyed by the item's order change id; if two rows share an id, the later row replaces
          // the earlier one.
          taskExecHistories.put(taskExecutionItem.getOrderChangeId(), taskExecutionItem);
        }                  
      }
    }catch (SQLException e){
      throw new OMSException("error in loading compensation histories:", e);
    }finally{
      // The cursor is closed on success and on failure, so this method can read it only once; a
      // second call reads a closed cursor and ends in an OMSException.
      if(getTaskExecutionHistoriesResultSet() != null){
        try{
          getTaskExecutionHistoriesResultSet().close();
        }catch(SQLException e){
          throw new OMSException("error in closing compensation histories cursor:", e);
        }
      }
    }
    // Callers get a read-only view; any attempt to modify it throws UnsupportedOperationException.
    return Collections.unmodifiableMap(taskExecHistories);
  }
  
  private ResultSet getTaskExecutionHistoriesResultSet(){
    return taskExecutionHistories;
  }
  
  protected void setTaskExceutionHistoriesResultSet(ResultSet taskExecutionHistories){
    this.taskExecutionHistories = taskExecutionHistories;
  }
  
  public String getTransitionReason(){
    return transitionReason;
  }
  
  protected  void setTransitionReason (String transitionReason){
    this.transitionReason = transitionReason;
  }
  
  public boolean isCompensationTaskInSequentialContext(){
    return isCompensationTaskInSequentialContext;
  }
 
  protected void setCompensationTaskInSequentialContext(boolean inSequentialContext){
    this.isCompensationTaskInSequentialContext = inSequentialContext;
  }
}
