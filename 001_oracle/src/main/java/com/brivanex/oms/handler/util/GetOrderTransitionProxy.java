/*
 * Asks the database which orders are ready to transition within this cluster member's slot range
 * and collects the task instances that go with them. prepareStatement registers three collection
 * outputs and binds the slot range plus the ids of high-activity orders. retrieveOutputValues then
 * turns the returned collections into Java objects. Orders to transition and candidate orders both
 * map database objects through the same SQLData class into OrderToTransition values, while task
 * instances are grouped by order id in a multi-value map. The three getters return null until a
 * statement has run, and each run replaces their contents.
 */
package com.brivanex.oms.handler.util;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.handler.cluster.ClusterMemberSlotRange;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.handler.order.TaskInstanceSQLData;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;

import org.apache.commons.collections4.map.MultiValueMap;

public class GetOrderTransitionProxy
  extends CallableProxy
{
  /**
   * Positions 1 to 3 are outputs, 4 to 6 carry the slot range and 7 carries the high-activity
   * order ids, matching the Params order.
   */
  private static final String SQL = "begin OM_HANDLER_PKG.check_order_transitions(?, ?, ?, ?, ?, ?, ?); end;";
  private static final String SQL_TYPE_ORDER_IDS = "OM_T_ORDER_IDS";
  private static final String SQL_TYPE_TASK_INSTANCES = "OM_T_TASK_INSTANCES";
  private List<OrderToTransition> orders;
  private final ClusterMemberSlotRange slotRange;
  /**
   * Sent to the database as an OM_T_ORDER_IDS collection at position 7.
   */
  private final Long[] highActivityOrders;
  private List<OrderToTransition> candidateOrders;
  /**
   * Holds every returned task keyed by its order id, so an order with several tasks maps to a
   * collection of all of them.
   */
  private MultiValueMap<Long, TaskInstance> tasksByOrderId;
  
  /**
   * Bind positions are ordinal plus one, so reordering these constants would misbind the SQL;
   * HIGH_ACTIVITY_ORDERS, the seventh constant, binds position 7.
   */
  private static enum Params
  {
    ORDERS_TO_TRANSITION_ARRAY,  CANDIDATE_ORDERS_TO_TRANSITION_ARRAY,  TASK_INSTANCES_ARRAY,  MIN_CLUSTER_SLOT,  MAX_CLUSTER_SLOT,  TOTAL_CLUSTER_SLOT,  HIGH_ACTIVITY_ORDERS;
    
    private Params() {}
    
    int bindPosition()
    {
      return ordinal() + 1;
    }
  }
  
  /**
   * Immutable row for one returned order, holding its order type and source ids along with the
   * author and reason values.
   */
  class OrderToTransition
  {
    private final long orderId;
    private final String author;
    private final String reason;
    private final long orderType;
    private final long orderSource;
    
    public OrderToTransition(long orderId, String author, String reason, long typeId, long sourceId)
    {
      this.orderId = orderId;
      this.author = author;
      this.reason = reason;
      this.orderType = typeId;
      this.orderSource = sourceId;
    }
    
    public long getOrderId()
    {
      return this.orderId;
    }
    
    public long getOrderType()
    {
      return this.orderType;
    }
    
    public long getOrderSource()
    {
      return this.orderSource;
    }
    
    public String getAuthor()
    {
      return this.author;
    }
    
    public String getReason()
    {
      return this.reason;
    }
  }
  
  /**
   * Immutable row for one task instance; it carries the order id that setTasks groups it by.
   */
  class TaskInstance
  {
    private final long orderId;
    private final long histId;
    private final long taskId;
    private final String taskType;
    private final long cartridgeId;
    private final long coord_set_id;
    private final String author;
    
    public TaskInstance(long orderId, long histId, long taskId, String taskType, long cartridgeId, long coord_set_id, String author)
    {
      this.orderId = orderId;
      this.histId = histId;
      this.taskId = taskId;
      this.taskType = taskType;
      this.cartridgeId = cartridgeId;
      this.coord_set_id = coord_set_id;
      this.author = author;
    }
    
    public long getOrderId()
    {
      return this.orderId;
    }
    
    public long getHistId()
    {
      return this.histId;
    }
    
    public long getTaskId()
    {
      return this.taskId;
    }
    
    public String getTaskType()
    {
      return this.taskType;
    }
    
    public long getCartridgeId()
    {
      return this.cartridgeId;
    }
    
    public long getCoordSetId()
    {
      return this.coord_set_id;
    }
    
    public String getAuthor()
    {
      return this.author;
    }
  }
  
  public GetOrderTransitionProxy(ClusterMemberSlotRange slotRange, Long[] highActivityOrders)
  {
    this.slotRange = slotRange;
    this.highActivityOrders = highActivityOrders;
  }
  
  @Override
  protected void prepareStatement(CallableStatement statement)
    throws SQLException
  {
    statement.registerOutParameter(Params.ORDERS_TO_TRANSITION_ARRAY.bindPosition(), Types.ARRAY, "OM_T_ORDERS_TO_TRANSITION");
    statement.registerOutParameter(Params.CANDIDATE_ORDERS_TO_TRANSITION_ARRAY.bindPosition(), Types.ARRAY, "OM_T_ORDERS_TO_TRANSITION");
    statement.registerOutParameter(Params.TASK_INSTANCES_ARRAY.bindPosition(), Types.ARRAY, "OM_T_TASK_INSTANCES");
    // slotRange is dereferenced without a check, so it must be non-null by the time the statement
    // is prepared.
    statement.setInt(Params.MIN_CLUSTER_SLOT.bindPosition(), this.slotRange.getMinimumSlot());
    statement.setInt(Params.MAX_CLUSTER_SLOT.bindPosition(), this.slotRange.getMaximumSlot());
    statement.setInt(Params.TOTAL_CLUSTER_SLOT.bindPosition(), this.slotRange.getTotalClusterSlots());
    
    // createARRAY is an Oracle extension, so the connection is unwrapped to reach it and to build
    // the named collection from the order ids.
    OracleConnection oconn = this.connection.unwrap(OracleConnection.class);
    ARRAY array = oconn.createARRAY("OM_T_ORDER_IDS", this.highActivityOrders);
    ((OracleCallableStatement)statement).setArray(Params.HIGH_ACTIVITY_ORDERS.bindPosition(), array);
  }
  
  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement)
    throws SQLException
  {
    // The order lists are read first; setTasks, run last, builds the task map.
    Array orders = statement.getArray(Params.ORDERS_TO_TRANSITION_ARRAY.bindPosition());
    setOrdersArray(orders);
    
    Array candidateOrders = statement.getArray(Params.CANDIDATE_ORDERS_TO_TRANSITION_ARRAY.bindPosition());
    setCandidateOrdersArray(candidateOrders);
    
    Array tasks = statement.getArray(Params.TASK_INSTANCES_ARRAY.bindPosition());
    setTasks(tasks);
    
    return null;
  }
  
  @Override
  protected String formSQL()
    throws Exception
  {
    return "begin OM_HANDLER_PKG.check_order_transitions(?, ?, ?, ?, ?, ?, ?); end;";
  }
  
  /**
   * The type map passed to getArray maps the SQL type name to OrderToTransitionSQLData, so the
   * database elements arrive as instances of that class and can be cast.
   */
  private Collection<OrderToTransition> getOrdersArray(Array ordersArray)
    throws SQLException
  {
    Collection<OrderToTransition> result = new ArrayList();
    
    // Register the SQLData mapping for the order type on the connection if not yet present
    Connection conn = getConnection();
    Map<String, Class<?>> map = conn.getTypeMap();
    // The mapping is written only if it is missing or points elsewhere, and setTypeMap makes the
    // change take effect on the connection.
    if (!OrderToTransitionSQLData.class.equals(map.get(OrderToTransitionSQLData.getSQLType())))
    {
      map.put(OrderToTransitionSQLData.getSQLType(), OrderToTransitionSQLData.class);
      conn.setTypeMap(map);
    }
    Object[] ordersArr = (Object[])ordersArray.getArray(map);
    // A null or empty element array produces an empty collection rather than null.
    if ((ordersArr != null) && (ordersArr.length > 0)) {
      for (Object element : ordersArr)
      {
        OrderToTransitionSQLData orderSQLData = (OrderToTransitionSQLData)element;
        result.add(new OrderToTransition(orderSQLData.getOrderId(), orderSQLData.getAuthor(), orderSQLData.getReason(), orderSQLData.getOrderType(), orderSQLData.getOrderSource()));
      }
    }
    return result;
  }
  
  public List<OrderToTransition> getOrders()
  {
    return this.orders;
  }
  
  private void setOrdersArray(Array ordersArray)
    throws SQLException
  {
    // A fresh list is created on each run, so results from an earlier execution are discarded.
    this.orders = new ArrayList();
    this.orders.addAll(getOrdersArray(ordersArray));
  }
  
  public List<OrderToTransition> getCandidateOrders()
  {
    return this.candidateOrders;
  }
  
  private void setCandidateOrdersArray(Array ordersArray)
    throws SQLException
  {
    this.candidateOrders = new ArrayList();
    this.candidateOrders.addAll(getOrdersArray(ordersArray));
  }
  
  private void setTasks(Array tasksArray)
    throws SQLException
  {
    // Replaced on every run, so tasks never accumulate across executions.
    this.tasksByOrderId = new MultiValueMap();
    
    Connection conn = getConnection();
    Map<String, Class<?>> map = conn.getTypeMap();
    // Follows the same registration pattern as the orders, using the task SQLData class.
    if (!TaskInstanceSQLData.class.equals(map.get(TaskInstanceSQLData.getSQLType())))
    {
      map.put(TaskInstanceSQLData.getSQLType(), TaskInstanceSQLData.class);
      conn.setTypeMap(map);
    }
    Object[] tasksArr = (Object[])tasksArray.getArray(map);
    if ((tasksArr != null) && (tasksArr.length > 0)) {
      for (Object element : tasksArr)
      {
        TaskInstanceSQLData taskSQLData = (TaskInstanceSQLData)element;
        TaskInstance taskInstance = new TaskInstance(taskSQLData.getOrderId(), taskSQLData.getHistId(), taskSQLData.getTaskId(), taskSQLData.getTaskType(), taskSQLData.getCartridgeId(), taskSQLData.getCoordSetId(), taskSQLData.getAuthor());
        
        // MultiValueMap.put appends rather than overwrites: two tasks for order 5 leave
        // getTasks().get(5L) holding both.
        this.tasksByOrderId.put(new Long(taskSQLData.getOrderId()), taskInstance);
      }
    }
  }
  
  public MultiValueMap<Long, TaskInstance> getTasks()
  {
    return this.tasksByOrderId;
  }
}
