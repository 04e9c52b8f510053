/*
 * Declares read-only access to one task of an order component: its id, type, history id, execution
 * mode, state as a string, last state change and failure reasons.
 */
package oracle.communications.ordermanagement.orchestration.execution;

import com.brivanex.oms.model.datadictionary.TaskType;

import java.util.Date;
import java.util.List;

import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

public interface OrderComponentTask {

  public long getTaskId();

  public TaskType getTaskType();

  public long getOrderHistId();

  public TaskExecutionMode.Type getExecutionMode();

  public String getState();

  public Date getLastStateChange();

  public List<String> getFailureReasons();
}
