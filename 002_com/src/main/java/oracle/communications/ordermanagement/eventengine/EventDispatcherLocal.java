/*
 * Local EJB view of the event dispatcher, joining its registration calls with the poller callbacks
 * and adding cleanup and cache-refresh operations.
 */
package oracle.communications.ordermanagement.eventengine;

import com.brivanex.oms.OMSException;

import javax.ejb.Local;

/**
 * The necessary local interface for the EventDispatcher.
 * 
 * 
 */
@Local
public interface EventDispatcherLocal extends EventDispatcher, PollerListener {
	/**
	 * Portable global JNDI name in the standard form of bean name, then "!", then this interface's
	 * fully qualified name, which selects the local view.
	 */
	public final static String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/EventDispatcherBean!"
			+ EventDispatcherLocal.class.getName();

	public void unregisterEvents(String order_source, String order_type)
			throws OMSException;

	public void refreshLocalServerCache();
}
