package oracle.communications.ordermanagement.compensation;

/**
 * Context for rules that re-evaluate an order being compensated. A rule picks one of redo,
 * undoThenDo or doNothing.
 */
public interface ReevaluationContext extends CompensationStrategyRuleContext {
	
	/**
	 * if order was already compensated once (with undo), and currently in DOING state (means which actions cauld be commited again for this order
	 * is currently in previous commited program state. In other words, it was uncompensated if we take into account future efforts after first compensation.)
	 * in this case redo method means that we have to do all steps again for actions that are under compensation (prev. we commited all actions that had no errors)
	 */
	public void redo();	
	
	/**
	 * option is applied if order already compensated and want to do it again.
	 * we need just to remember that if want to compensate only CURRENTLY changes of order, than this action will destroy logical link to prev. 
	 * compensation. 
	 * to compensate order again now we have to reevaluate strategy and aply the same steps that we have done for this order when we compensated it
	 * then
	 */
	public void undoThenDo();	
	
	/**
	 * for other states (error, undone) it means that just keep all previuos state of order (for error states ) or consider it really done (for undone
	 * orders that are not really undone[at least in program represents] till have (undoThenDo (compensate order now or reruningOrderWithLoading)
	 * or committActionsThatHasNoErrors (have to do NOW all those actions that has no errors))
	 */
	public void doNothing();
}
