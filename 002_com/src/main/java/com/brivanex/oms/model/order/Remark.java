package com.brivanex.oms.model.order;

import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.workgroup.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import oracle.communications.ordermanagement.model.order.State;

/**
 * User remark.
 */
public class Remark implements Serializable
{
  /**
   * A mutable bean filled through setters. Only the task ID is stored, and the Task is looked up
   * on each call to getTask.
   */
  private static final long serialVersionUID = -2779476224751221688L;
  private long                          remarkID;        // Unique ID
  private long                          orderHistID;     // Reference to order history
  private Date                          timeStamp = null;
  private String                        author    = null;
  /**
   * A task ID of 0 means "no task", and getTask then returns null.
   */
  private long                          task      = 0;
  private String                        taskType  = null;
  private State                         state     = null;
  private String                        text      = null;
  private boolean                       readOnly;
  private final Collection<Attachment>  attachments = new  ArrayList<Attachment>();
  
  
  /**
   * Sets the unique ID of this remark.
   * @param remarkID The ID.
   */
  public void setRemarkID(long remarkID)
  {
    this.remarkID = remarkID;
  }
  
  /**
   * Returns the unique ID of this remark.
   * @return The ID.
   */
  public long getRemarkID()
  {
    return remarkID;
  }
  
  /**
   * Sets the ID of the order history record with which this remark is associated.
   * @param orderHistID The ID.
   */
  public void setOrderHistID(long orderHistID)
  {
    this.orderHistID = orderHistID;
  }
  
  /**
   * Returns the ID of the order history record with which this remark is associated.
   * @return The ID.
   */
  public long getOrderHistID()
  {
    return orderHistID;
  }
  
  /**
   * Sets the timestamp of this remark.
   * @param timeStamp The timestamp.
   */
  public void setTimeStamp(Date timeStamp)
  {
    this.timeStamp = timeStamp;
  }
  
  /**
   * Returns the timestamp of this remark.
   * @return The timestamp.
   */
  public Date getTimeStamp()
  {
    return timeStamp;
  }
  
  /**
   * Sets the author of this remark.
   * @param author The author.
   */
  public void setAuthor(String author)
  {
    this.author = author;
  }
  
  /**
   * Returns the author of this remark.
   * @return The author.
   */
  public String getAuthor()
  {
    return author;
  }
  
  /**
   * Sets the task ID of this remark.
   * @param task The task ID.
   */
  public void setTask(long task)
  {
    this.task = task;
  }
  
  /**
   * Gets the task of this remark.
   * @return The task, or <code>null</code> if no task ID is set.
   */
  public Task getTask()
  {
    if (task == 0) {
      return null;
    }
    else {
      // The lookup uses taskType as well, so set the type before calling this. The result comes
      // from the shared metadata each time and is never cached.
      return MetaDataManager.getMetaData().getTask(task, taskType);
    }
  }
  
  /**
   * Sets the type of the task that this remark is for.
   * @param taskType The task type.
   */
  public void setTaskType(String taskType)
  {
    this.taskType = taskType;
  }
  
  /**
   * Returns the type of the task that this remark is for.
   * @return The task type.
   */
  public String getTaskType()
  {
    return taskType;
  }
  
  
  /**
   * Sets the state of this remark.
   * @param state The state.
   */
  public void setState(State state)
  {
    this.state = state;
  }
  
  /**
   * Returns the state of this remark.
   * @return The state.
   */
  public State getState()
  {
    return state;
  }
  
  /**
   * Sets the text of this remark.
   * @param text The text.
   */
  public void setText(String text)
  {
    this.text = text;
  }
  
  /**
   * Returns the text of this remark.
   * @return The text.
   */
  public String getText()
  {
    return text;
  }
  
  /**
   * Sets if this remark is read-only or not.
   * @param readOnly The read-only flag.
   */
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }
  
  /**
   * Returns if this remark is read-only or not.
   * @return The read-only flag.
   */
  public boolean getReadOnly()
  {
    return readOnly;
  }
  
  /**
   * Adds an attachment to this remark.
   * @param attachment The attachment.
   */
  public void addAttachment(Attachment attachment)
  {
    attachments.add( attachment );
  }
  
  /**
   * Returns the attachments to this remark.
   * @return The attachments.
   */
  public Collection<Attachment> getAttachments()
  {
    // Returns the live collection, so changes made by the caller change this remark directly.
    return attachments;
  }
  
  /**
   * Sets the attachments to this remark.
   * @param list The attachments.
   */
  public void setAttachments(Collection<Attachment> list)
  {
    // Clears first, so the call replaces the attachments rather than adding to them. Passing this
    // remark's own collection leaves it empty, and a null list throws after the clear has already
    // happened.
    attachments.clear();
    attachments.addAll( list );
  }

}
