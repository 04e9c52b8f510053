package oracle.communications.ordermanagement.helper;

/**
 * Thin wrapper class for exceptions.
 */
public class ExceptionHelper
{
  /**
   * Wrap a {@link Throwable} instance in an {@link Exception} as the cause of the Throwable.
   * 
   * @param e The exception to wrap.
   * @param t The Throwable cause.
   * @return The {@link Exception} that was passed in.
   */
  public static Exception initializeExceptionCause(Exception e, Throwable t)
  {
    // initCause succeeds only once, and only when the exception was not built with a cause,
    // otherwise it throws IllegalStateException.
    e.initCause(t);
    return e;
  }
}
