/*
 * Keeps registered refresh listeners in a concurrent set and passes each refresh on to every one
 * of them, logging and skipping any listener whose refresh throws.
 */
package oracle.communications.ordermanagement.listener.impl;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefreshListenerRegistryImpl implements RefreshListenerRegistry {

	private static final Log LOG = LogFactory.getLog(RefreshListenerRegistryImpl.class);

	private final Set<RefreshListener> refreshListeners;

	public RefreshListenerRegistryImpl() {
		// A set over ConcurrentHashMap lets listeners be added or removed while refresh()
		// iterates, without ConcurrentModificationException; it rejects null listeners and keeps
		// one entry per equal listener.
		this.refreshListeners = Collections.newSetFromMap(new ConcurrentHashMap<RefreshListener, Boolean>());
	}

	@Override
	public void addListener(RefreshListener refreshListener) {
		addListenerWithoutImmediatelyRefresh(refreshListener);
		// Runs after registration and outside any try block, so an exception here reaches the
		// caller while the listener stays registered; it also runs when the listener was already
		// present.
		refreshListener.refresh();
	}

	@Override
	public void refresh() {
		for (RefreshListener refreshListener : refreshListeners) {
			try {
				refreshListener.refresh();
			}
			catch (Exception x) {
				LOG.warn("Failed to refresh listener[" + refreshListener + "]", x);
			}
		}
	}

	@Override
	public boolean removeListener(RefreshListener refreshListener) {
		if (refreshListeners.contains(refreshListener)) {
			refreshListeners.remove(refreshListener);
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void addListenerWithoutImmediatelyRefresh(RefreshListener refreshListener) {
		refreshListeners.add(refreshListener);
	}

}
