package oracle.communications.ordermanagement.listener;

/**
 * Registry of refresh listeners; each listener is held at most once because the implementation
 * keeps them in a set.
 */
public interface RefreshListenerRegistry {

	/**
	 * Add the given listener to the registry. After the listener has been added to the registry,
	 * its {@link RefreshListener#refresh()} method is called immediately.
	 * 
	 * @param refreshListener
	 */
	void addListener(RefreshListener refreshListener);

	/**
	 * Add the given listener to the registry. After the listener has been added to the registry,
	 * unlike {@link #addListener(RefreshListener)} its {@link RefreshListener#refresh()} method
	 * is <strong>not</strong> immediately called.
	 * 
	 * @param refreshListener
	 */
	void addListenerWithoutImmediatelyRefresh(RefreshListener refreshListener);

	/**
	 * Remove the given listener from the registry.
	 * 
	 * @param refreshListener
	 * @return <code>true</code> if the listener was previously registered; <code>false</code> otherwise.
	 */
	boolean removeListener(RefreshListener refreshListener);

	/**
	 * Trigger a refresh on all listeners that have been registered.
	 */
	void refresh();

}
