package oracle.communications.ordermanagement.scheduler.eventstore;

/**
 * Checked exception for failures of a timer event store or of its persistence provider, with an
 * optional cause.
 */
public class EventStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public EventStoreException(String message) {
        super(message);
    }

    /**
     * Keeps the provider's exception as the cause, so its stack trace is not lost.
     */
    public EventStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
