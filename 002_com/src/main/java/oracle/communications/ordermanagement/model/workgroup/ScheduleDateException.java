package oracle.communications.ordermanagement.model.workgroup;

/**
 * Thrown when a schedule date is rejected; the context tells which check failed.
 */
public class ScheduleDateException extends IllegalArgumentException
{
  private static final long serialVersionUID = -2238114969352615307L;

  /**
   * The check a rejected date failed.
   */
  public enum Context
  {
    /** The date lies too far in the past. */
    DATE_AGE,
    /** The start date lies after the end date. */
    DATE_SEQUENCE
  }

  /**
   * Callers can tell which check failed from the context without parsing the message.
   */
  private final Context context;

  /**
   * Unchecked, since it extends IllegalArgumentException, so callers need not declare it.
   */
  public ScheduleDateException(String message, Context context)
  {
    super(message);
    this.context = context;
  }
}
