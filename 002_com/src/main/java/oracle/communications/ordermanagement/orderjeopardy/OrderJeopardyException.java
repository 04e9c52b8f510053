/*
 * Checked exception for order jeopardy failures, carrying a message and optionally the underlying
 * cause.
 */
package oracle.communications.ordermanagement.orderjeopardy;

public class OrderJeopardyException extends Exception{

	private static final long serialVersionUID = 1L;

	public OrderJeopardyException(String message) {
		super(message);
	}

	public OrderJeopardyException(String message, Throwable cause) {
		super(message, cause);
	}

}
