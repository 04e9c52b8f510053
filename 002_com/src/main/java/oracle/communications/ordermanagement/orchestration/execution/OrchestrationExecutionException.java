/*
 * Checked exception that orchestration calls, such as order component order item state updates,
 * declare when they fail.
 */
package oracle.communications.ordermanagement.orchestration.execution;

public class OrchestrationExecutionException extends Exception {
  private static final long serialVersionUID = -3647170658011939781L;

  /**
   * Keeps the underlying cause so its stack trace stays attached to this error.
   */
  public OrchestrationExecutionException(String string, Throwable throwable) {
    super(string, throwable);
  }

  public OrchestrationExecutionException(String string) {
    super(string);
  }

}
