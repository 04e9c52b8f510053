package oracle.communications.ordermanagement.eventengine;

import javax.ejb.Remote;

/**
 * The necessary remote interface for the EventDispatcher.
 * 
 * 
 */
@Remote
public interface EventDispatcherRemote extends EventDispatcher {
	/**
	 * Same bean as the local view; only the interface suffix differs.
	 */
	public final static String PORTABLE_JNDI_NAME = "java:global/oms/osm-core-ejbs/EventDispatcherBean!"
			+ EventDispatcherRemote.class.getName();
}
