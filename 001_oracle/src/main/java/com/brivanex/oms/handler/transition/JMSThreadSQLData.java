package com.brivanex.oms.handler.transition;

import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * Maps one row of the database object type named in sql_type to Java through SQLData, and is
 * Serializable so it can be passed by value.
 */
public class JMSThreadSQLData implements SQLData, Serializable 
{
  /**
   * The driver uses this name to match this class to the database type; it must equal the type's
   * name as the database knows it.
   */
  public static final String sql_type         = "OM_T_JMS_THREAD";
  
    private long  threadID;
    private long  orderID;                            
    private long  orderHistID;                             
    private long  taskID;                               
    private String taskType;                           
    private long  behaviorID;                          
    private Date   timestamp;                              
    private long  cartridgeID;
  
  /* -------------------------------------------------------------------------
   * Implementation of java.sql.SQLData Interface Methods
   * --------------------------------------------------------------------- */

  @Override
  public String getSQLTypeName() throws SQLException {
    return sql_type;
  }

  /**
   * Called to read a custom object in from the database using
   * <code>java.sql.SQLData</code> style mapping. 
   * @throws java.sql.SQLException 
   */
  @Override
  public void readSQL(SQLInput stream, String typeName) throws SQLException   
  {
    // SQLData reads attributes in declaration order, so this sequence must match the attribute
    // order of the database type exactly; a swap silently assigns values to the wrong fields.
    threadID       = stream.readLong();                   
    orderID        = stream.readLong();                 
    orderHistID    = stream.readLong();                     
    taskID         = stream.readLong();                    
    // taskType and timestamp are the only fields that can come back as null; the long fields
    // cannot hold a database NULL.
    taskType       = stream.readString();                 
    behaviorID     = stream.readLong();                       
    timestamp      = stream.readDate();                     
    cartridgeID    = stream.readLong();  
  }
  
  /**
   * The driver will invoke this method to transfer the content
   * of this JMS thread object to a
   * {@code SQLOutput} stream so it can be transmitted to
   * the database using <code>java.sql.SQLData</code> style mapping.
   * @see java.sql.SQLData#writeSQL(java.sql.SQLOutput)
   * @throws java.sql.SQLException 
   */
  @Override
  public void writeSQL(SQLOutput stream) throws SQLException 
  {
    // The write order must mirror readSQL and the database type's attribute order, or the stored
    // object gets scrambled fields.
    stream.writeLong(threadID); 
    stream.writeLong(orderID);
    stream.writeLong(orderHistID);
    stream.writeLong(taskID);
    stream.writeString(taskType);
    stream.writeLong(behaviorID);
    stream.writeDate(timestamp);
    stream.writeLong(cartridgeID);
  }
  
  /**
   * Gets threadID value
   * @return threadID value     
   */
  public long  getThreadID() 
  {
    return threadID;           
  }
  
  /**
   * Gets orderID value
   * @return orderID value 
   */
  public long  getOrderID()
  {
    return orderID;
  }
  
  /**
   * Gets Order history ID value
   * @return OrderHistID value
   */
    
  public long  getOrderHistID()
  {
    return orderHistID;
  }
  
  /**
   * Gets Task ID value
   * @return Task ID value 
   */
  public long getTaskID()
  {
    return taskID;
  }
  
  /**
   * Gets Task type value
   * @return Task type value 
   */
  public String getTaskType()
  {
    return taskType;
  }
  
  /**
   * Gets behaviorID  value
   * @return behaviorID value 
   */
  public long  getBehaviorID()
  {
       return behaviorID;
  }
  
  /**
   * Gets timestamp value
   * @return timestamp value
   */  
  public Date  getTimestamp()
  {
    return timestamp;
  }
  
  /**
   * Gets cartridgeID  value
   * @return cartridgeID value
   */
  public long  getCartridgeID()
  {
    return cartridgeID;
  }
  
  /**
   * Sets threadID value
   * @param id threadID value     
   */
  public void setThreadID(long id) 
  {
    threadID = id;           
  }
  
  /**
   * Sets orderID value
   * @param id orderID value 
   */
  public void setOrderID(long id)
  {
    orderID = id;
  }
  
  /**
   * Sets Order history ID value
   * @param id Order history ID value
   */
    
  public void setOrderHistID(long id)
  {
    orderHistID = id;
  }
  
  /**
   * Sets Task ID value
   * @param id Task ID value 
   */
  public void setTaskID(long id)
  {
    taskID = id;
  }
  
  /**
   * Sets Task type value
   * @param taskType Task type value 
   */
  public void setTaskType(String taskType)
  {
    this.taskType = taskType;
  }
  
  /**
   * Sets behavior ID value
   * @param id behavior ID value 
   */
  public void setBehaviorID(long id)
  {
       behaviorID = id;
  }
  
  /**
   * Sets timestamp value
   * @param aDate timestamp value
   */  
  public void setTimestamp(Date aDate)
  {
    timestamp = aDate;
  }
  
  /**
   * Sets cartridgeID  value
   * @param id cartridgeID value
   */
  public void setCartridgeID(long id)
  {
    cartridgeID = id;
  }
  
  /**
   * Builds the text by plain concatenation; a null taskType or timestamp prints as "null".
   */
  @Override
  public String toString() {
    String s = "JMSThreadSQLData threadID: " + threadID ;
    s = s + ", orderID: " + orderID;
    s = s + ", orderHistID: " + orderHistID;
    s = s + ", taskID: " + taskID;
    s = s + ", taskType: " + taskType;
    s = s + ", behaviorID: " + behaviorID;
    s = s + ", timestamp: " + timestamp;
    s = s + ", cartridgeID: " + cartridgeID;
    return s;
  }
}
