package com.brivanex.oms.model.order;

import java.io.Serializable;

/**
 * <code>TaskExecutionItem</code> captures information about a single task execution and how it was executed.
 */
public class TaskExecutionItem implements Serializable
{
  private static final long serialVersionUID = -1094245784021335678L;
  /**
   * All fields are final, so an item cannot change once built.
   */
  private final long histId;
  private final TaskExecutionMode.Type executionMode;
  private final long orderChangeId;
  private final long compensatedHistId;
  
  /**
   * Constructs a new instance of the class.
   * @param histId The ID of the <code>OrderHistory</code> record with which this item is associated.
   * @param executionMode The mode of execution.
   * @param orderChangeId The ID of the order change associated with this item.
   * @param compensatedHistId The ID of a history record corresponding to the execution of the task which this task is undoing, amending or redoing.
   */
  public TaskExecutionItem(long histId, TaskExecutionMode.Type executionMode, long orderChangeId, long compensatedHistId)
  {
    this.histId = histId;
    this.executionMode = executionMode;
    this.orderChangeId = orderChangeId;
    this.compensatedHistId = compensatedHistId;
  }
  
  /**
   * Returns the ID of the <code>OrderHistory</code> record with which this <code>TaskExecutionItem</code> is associated.
   * @return The ID.
   */
  public long getHistId()
  {
    return histId;
  }
  
  /**
   * Returns the ID of the order change with which this <code>TaskExecutionItem</code> is associated.
   * @return The ID.
   */
  public long getOrderChangeId()
  {
    return orderChangeId;
  }
  
  /**
   * Returns the mode of execution of the task at this history item.
   * @return The mode.
   */
  public TaskExecutionMode.Type getExecutionMode()
  {
    return executionMode;
  }
  
  /**
   * Returns the ID of the <code>OrderHistory</code> record corresponding to the execution of a task which a redo, amend, or undo task item is running against.
   * @return The ID.
   */
  public long getCompensatedHistId()
  {
    return compensatedHistId;
  }

  /**
   * Only the history ID decides equality; the mode and change IDs are ignored.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof TaskExecutionItem)
    {
      return ((TaskExecutionItem)o).getHistId() == getHistId();
    }
    else
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    // For example, histId 5, mode DO, change 2 and compensated 0 give "5[DO(2)(0]".
    return getHistId() + "[" + getExecutionMode() + "(" + getOrderChangeId() + ")(" + getCompensatedHistId() + "]";
  }

  @Override
  public int hashCode()
  {
    long id = getHistId();
    return (int) (id ^ (id >>> 32));
  }
  
}
