package oracle.communications.ordermanagement.model;

/**
 * An exception that represents a problem caused while trying to evaluate the behavior of a model.
 */
public class BehaviorEvaluationException extends Exception
{

  /**
   * Fixed serialization id, so serialized instances stay readable as long as the fields are
   * compatible.
   */
  private static final long serialVersionUID = -9181190882082520101L;

  /**
   * Constructor for a new instance of the exception with the specified message.
   * 
   * @param message The message for the exception.
   */
  public BehaviorEvaluationException(String message) { super(message); }
  
  /**
   * Constructor for a new instance of the exception with the specified message and cause.
   * 
   * @param message The message for the exception.
   * @param cause The cause of the exception.
   */
  public BehaviorEvaluationException(String message, Throwable cause) { super(message, cause); }
}
