package oracle.communications.ordermanagement.handler.transition;

/**
 * Facade wrapping packaged logic in initialization package
 * for initializing general task instance description.
 *
 */
public interface TaskInstanceTransitionProxy {

	/**
	 * @return order ID
	 */
	public long getOrderID();

	/**
	 * @return order state instance ID
	 */
	public long getStateID();

	/**
	 * @return old task state ID
	 */
	public Long getOldTaskStateID();

	/**
	 * @return old task ID
	 */
	public Long getOldTaskID();
	
}
