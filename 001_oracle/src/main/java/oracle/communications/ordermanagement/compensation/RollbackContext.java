package oracle.communications.ordermanagement.compensation;

/**
 * Context for rules applied when an order is rolled back. A rule picks either undo or doNothing.
 */
public interface RollbackContext extends CompensationStrategyRuleContext {
	
	/**
	 * Undoes the actions already done for the order.
	 */
	public void undo();
	
	/**
	 * means keep order in current (already) 'undone' state
	 */
	public void doNothing();
}
