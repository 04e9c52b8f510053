// Stand-in for the commonj work API's WorkException: work could not be scheduled or failed.
package commonj.work;

public class WorkException extends Exception {

  private static final long serialVersionUID = 1L;

  public WorkException(String message, Throwable cause) {
    super(message, cause);
  }
}
