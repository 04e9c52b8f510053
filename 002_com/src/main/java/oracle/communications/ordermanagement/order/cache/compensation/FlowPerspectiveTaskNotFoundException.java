/*
 * Unchecked exception carrying a message and a hist id, which callers read back through getHistId.
 */
package oracle.communications.ordermanagement.order.cache.compensation;

public class FlowPerspectiveTaskNotFoundException extends RuntimeException {

	/**
	 * 
	 * User friendly exception
	 */

	private Long histId;
	private static final long serialVersionUID = 4278211286287024343L;

	public FlowPerspectiveTaskNotFoundException(String msg,Long histId) {
		super(msg);
		setHistId(histId);
	}

	/**
	 * This constructor leaves histId null, so getHistId returns null for exceptions built from a
	 * cause.
	 */
	public FlowPerspectiveTaskNotFoundException(Throwable cause) {
		super(cause);
	}

	private void setHistId(Long histId) {
		this.histId = histId;
	}

	public Long getHistId() {
		return histId;
	}

}
