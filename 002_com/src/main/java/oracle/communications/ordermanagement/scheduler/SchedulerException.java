package oracle.communications.ordermanagement.scheduler;

/**
 * Checked exception for failures of the scheduler, its timers and their events, with an optional
 * cause.
 */
public class SchedulerException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchedulerException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the timer service failure stays in the stack trace.
     */
    public SchedulerException(String message, Throwable cause) {
        super(message, cause);
    }
}
