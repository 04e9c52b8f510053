/*
 * Lazily creates one shared refresh listener registry and returns that same instance on every
 * call.
 */
package oracle.communications.ordermanagement.listener;

import oracle.communications.ordermanagement.listener.impl.RefreshListenerRegistryImpl;

public class ListenerRegistryFactory {
	private static volatile RefreshListenerRegistry refreshlistenerRegistry;
	
	public static RefreshListenerRegistry getRefreshListenerRegistry()
	{
		// Double-checked locking: the volatile field lets this unlocked check see a fully built
		// registry, and the second check inside the lock keeps two threads from each creating one.
		if(refreshlistenerRegistry == null)
		{
			synchronized (ListenerRegistryFactory.class) {
				if(refreshlistenerRegistry == null)
				{
					refreshlistenerRegistry = new RefreshListenerRegistryImpl();
				}
			}
		}
		
		return refreshlistenerRegistry;
		
	}
}
