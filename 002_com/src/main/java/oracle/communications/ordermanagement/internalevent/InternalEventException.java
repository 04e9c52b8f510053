package oracle.communications.ordermanagement.internalevent;

/**
 * Checked exception for failures to create or send an internal event request, with an optional
 * cause.
 */
public class InternalEventException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InternalEventException( String message )
    {
        super( message );
    }

    /**
     * Keeps the cause, so the underlying failure is reported along with this one.
     */
    public InternalEventException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
