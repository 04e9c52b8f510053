package oracle.communications.ordermanagement.orchestration.execution;

import com.brivanex.oms.OMSException;

/**
 * Thrown when the orchestration plan lock cannot be obtained in time.
 */
public class OrchestrationPlanLockTimeoutException extends OMSException {

  private static final long serialVersionUID = 8250329357577695816L;

  /**
   * Constructs OMS exception with given message.
   * 
   * @param message human-readable description
   */
  public OrchestrationPlanLockTimeoutException(final String message) {
    // Error code 444 is passed to the base exception together with the message.
    super(444, message);
  }
}
