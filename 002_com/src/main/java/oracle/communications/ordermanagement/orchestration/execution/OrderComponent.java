package oracle.communications.ordermanagement.orchestration.execution;

import com.brivanex.oms.OMSException;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;

import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;
import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntity;

import org.apache.xmlbeans.GDuration;

/**
 * An order component instance in an orchestration plan, with its state, items, tasks and date
 * projections.
 */
public interface OrderComponent extends OrderOrchestrationEntity {
  List<DecompositionStage> getDecompositionStages();

  long getNodeIndex();

  long getTaskId();

  /**
   * Sets the history entry id associated with an iteration of this orchestration plan instance.
   */
  void setHistId(long value);

  /**
   * Returns the history entry id associated with an iteration of this orchestration plan instance.
   */
  long getHistId();

  /**
   * This attribute indicates whether or not the given OrderComponent has been started for processing.
   */
  boolean isStarted();

  /**
   * This attribute indicates whether or not the given OrderComponent has been completed for processing.
   */
  boolean isCompleted();

  /**
   * This attribute returns the current processing state of the given OrderComponent. Possible values are described
   * by the OrderComponentState enumerated type.
   */
  OrderComponentState getState();

  /**
   * Keep consistent with isStarted and isCompleted, which report the same lifecycle.
   */
  void setState(OrderComponentState state);

  void addOrderItem(OrderItem orderItem);

  Set<OrderItem> getOrderItems();

  TaskExecutionMode.Type getExecutionMode();

  long getBaseComponentIndex();

  void setBaseComponentIndex(long input);

  Date getExpectedStartDate();

  /**
   * Transformed items are held apart from the plain order items added through addOrderItem.
   */
  void addTransformedOrderItem(TransformedOrderItem transformedOrderItem);

  Set<TransformedOrderItem> getTransformedOrderItems();

  GDuration getExpectedDuration();

  OrderComponentCompensationAction getCompensationAction();

  /**
   * Return the set of Tasks of this OrderComponent that are running or failed.
   */
  Set<OrderComponentTask> getRunningAndFailedTasks() throws OMSException;

  /**
   * Unlike getOrderItems, this is a separate accessor; the two sets need not be the same.
   */
  Set<OrderItem> getAssociatedOrderItems();

  String getOrderComponentKey();

  Date getProjectedStartDate();

  Date getProjectedCompletionDate();

  /**
   * Sets the promised start date together with the type of orchestration plan output it is based on.
   */
  boolean setPromisedStartDates(Date date, OrchestrationPlanOutputType outputType);

  void setOrderComponentKey(String orderComponentKey);

  /**
   * This method returns a reference to the OrderComponent specification used to create this instance.
   */
  OrderComponentSpecRef getOrderComponentSpecRef();

  boolean isOrderComponentDeleted();

  /**
   * Marks the component deleted without removing it, so isOrderComponentDeleted can report it.
   */
  void setIsOrderComponentDeleted(boolean isOrderComponentDeleted);

  /**
   * One decomposition step: the stage name and the component spec it yields.
   */
  interface DecompositionStage {
    String getStageName();

    OrderComponentSpecRef getComponentName();
  }
}
