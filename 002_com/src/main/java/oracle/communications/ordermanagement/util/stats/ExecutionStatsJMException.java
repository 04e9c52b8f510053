package oracle.communications.ordermanagement.util.stats;

import javax.management.JMException;

/**
 * Exception classes (based on JMException) thrown by the statistics collection
 * utility. 
 *
 */
public final class ExecutionStatsJMException extends JMException {
	static final String ERROR_MBEAN_REGISTRATION = "MBean registration error";
	static final String ERROR_NOTIFICATION_LISTENER_REGISTRATION = "Notification listener registration error";

	/**
     * @serial Use serialVersionUID for interoperability.
	 */
	private static final long serialVersionUID = 5513579607015919055L;

	public ExecutionStatsJMException(String message) {
		super(message);
	}

	public ExecutionStatsJMException(String message, Throwable cause) {
		// JMException has no cause constructor, so the cause is attached with initCause.
		super(message);
		initCause(cause);
	}

	public ExecutionStatsJMException(Throwable cause) {
		// The message stays null; only the cause is recorded.
		initCause(cause);
	}
}
