package oracle.communications.ordermanagement.automation.plugin;

/**
 *Defines an interface for abstracting the automation script calls on the plugin implementation.
 */
public interface ScriptContextInvocation {
	/**
	 * Provides a callback method to reset the strategy provider; useful for caches that should be reset when a strategy invocation is resource complete
	 */
	public void reset();
}
