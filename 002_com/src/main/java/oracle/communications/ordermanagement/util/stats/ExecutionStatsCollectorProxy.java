/*
 * Forwards every collector operation to a collector MXBean that is already registered in the MBean
 * server under this object name, through a JMX proxy. Each forwarding method first calls
 * getRegisteredMXBean(true), which calls attach() when no proxy is held and collection is not
 * disabled. When the bean cannot be reached, the method returns false, an empty array or null
 * instead. A failure whose cause is InstanceNotFoundException detaches, so the next call tries to
 * attach again. One static listener, filtered to the "Status" attribute, gets the group as
 * handback and copies remote status changes into the local status through notifyStatusChanged.
 */
package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeChangeNotificationFilter;
import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ExecutionStatsCollectorProxy extends AbstractExecutionStatsCollector implements ExecutionStatsCollector {
	/**
	 * Listens to notifications of changes in collector status.
	 */
	private final static StatusChangeListener NOTIFICATION_LISTENER = new StatusChangeListener();

	/**
	 * Attribute change notification filter for status attribute.
	 */
	private final static AttributeChangeNotificationFilter NOTIFICATION_FILTER = new AttributeChangeNotificationFilter();
	static {
		// With this filter, NOTIFICATION_LISTENER only receives attribute-change notifications for
		// the MXBean attribute "Status".
		NOTIFICATION_FILTER.enableAttribute("Status"); // MXBean attribute
	}

	/**
	 * Stats collector MXBean proxy. The value is managed by means of attach(),
	 * detach(), getRegisteredMXBean(), and handleProxyRuntimeException().
	 */
	private ExecutionStatsCollectorMXBean proxy = null;

	/**
	 * The local status starts as STOPPED because nothing is known about the remote bean yet. If no
	 * MBean is registered, attach() leaves proxy null, and each later call tries again.
	 */
	ExecutionStatsCollectorProxy(ObjectName objectName, String group) {
		super(objectName, group, Status.STOPPED);

		assert(objectName != null);
		attach();
	}

	/**
	 * The group and initial status are read from the remote bean before this object exists. A
	 * runtime failure there propagates unwrapped, while a failure while adding the listener is
	 * wrapped in ExecutionStatsJMException.
	 */
	ExecutionStatsCollectorProxy(ObjectName objectName, ExecutionStatsCollectorMXBean proxy) throws ExecutionStatsJMException {
		super(objectName, proxy.getGroup(), proxy.getStatus());

		assert(objectName != null);
		this.proxy = proxy;
		try {
			assert ExecutionStats.getMBeanServer() != null;
			// The group is passed as handback so the shared static listener can find this
			// collector again through the manager.
			ExecutionStats.getMBeanServer().addNotificationListener(objectName, NOTIFICATION_LISTENER, NOTIFICATION_FILTER, proxy.getGroup());
		}
		catch (InstanceNotFoundException impossible) {
			// This is treated as unreachable because the caller has just found or registered the
			// MBean. With assertions off, construction completes with the proxy set.
			assert(false);
		}
		catch (RuntimeException e) {
			throw new ExecutionStatsJMException(ExecutionStatsJMException.ERROR_NOTIFICATION_LISTENER_REGISTRATION, e);
		}
	}

	@Override
	public synchronized ExecutionStatsCollectorMXBean getRegisteredMXBean() {
		return getRegisteredMXBean(true);
	}

	@Override
	public boolean isRegistered() {
		// Registration is judged by whether a proxy can be obtained now, so this check can itself
		// attach.
		return getRegisteredMXBean(true) != null;
	}

	@Override
	public synchronized boolean addMillis(String operation, long millis) {
		// Every forwarding method below has the same shape: with no proxy it returns a neutral
		// value, and a runtime failure goes to handleProxyRuntimeException.
		ExecutionStatsCollectorMXBean c = getRegisteredMXBean(true);
		if (c != null) {
			try {
				return c.addMillis(operation, millis);
			}
			catch (RuntimeException e) {
				// After a detach the method falls through to the neutral result, and the call is
				// not retried against a new attachment.
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public synchronized ExecutionStatsRecord[] getStats() {
		ExecutionStatsCollectorMXBean c = getRegisteredMXBean(true);
		if (c != null) {
			try {
				return c.getStats();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		// An empty array rather than null, so appendStatsToNode and other callers can loop without
		// a null check.
		return new ExecutionStatsRecord[0];
	}

	@Override
	public synchronized Element appendStatsToNode(Node node) {
		// A Document has no owner document, so it is used directly as the element factory.
		Document doc = (node instanceof Document) ? (Document)node : node.getOwnerDocument();
		Element e = doc.createElementNS("http://xmlns.example/communications/ordermanagement/ExecutionStats", "groupStats");
		e.setPrefix("stats");
		
		e.setAttribute("group", getGroup());
		// If the MBean is unreachable, getStats() is empty and the element carries only the group
		// attribute.
		for (ExecutionStatsRecord stats: getStats()) {
			e.appendChild(ExecutionStats.toXML(stats, doc));
		}
		
		node.appendChild(e);
		
		return e;
	}

	@Override
	public synchronized boolean start() {
		ExecutionStatsCollectorMXBean c = getRegisteredMXBean(true);
		if (c != null) {
			try {
				return c.start();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public synchronized boolean stop() {
		ExecutionStatsCollectorMXBean c = getRegisteredMXBean(true);
		if (c != null) {
			try {
				return c.stop();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public synchronized boolean flush() {
		ExecutionStatsCollectorMXBean c = getRegisteredMXBean(true);
		if (c != null) {
			try {
				return c.flush();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public synchronized boolean dump(String fileName) throws IOException {
		ExecutionStatsCollectorMXBean c = getRegisteredMXBean(true);
		if (c != null) {
			try {
				return c.dump(fileName);
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public synchronized ExecutionStatsRecord getStats(String operation) {
		ExecutionStatsCollectorMXBean c = getRegisteredMXBean(true);
		if (c != null) {
			try {
				return c.getStats(operation);
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		// Null here means the remote bean could not be reached.
		return null;
	}

	@Override
	public synchronized void notifyApplicationShutdown() {
		if (!isDisabled()) {
			// Detaching first removes the listener and resets the status to STOPPED before the
			// superclass shutdown runs.
			detach();
			super.notifyApplicationShutdown();
		}
	}	

	@Override
	protected void finalize() throws Throwable {
		if (!isDisabled()) {
			assert ExecutionStats.getMBeanServer() != null;
			try {
				// Any failure, including a listener that was never added, is suppressed so that
				// super.finalize() still runs.
				ExecutionStats.getMBeanServer().removeNotificationListener(getObjectName(), NOTIFICATION_LISTENER);
			}
			catch (Throwable e) {
				// suppress
			}
		}
		super.finalize();
	}

	/**
	 * Notifies the collector of a status change.
	 * 
	 * @param newStatus New status.
	 */
	private synchronized void notifyStatusChanged(Status newStatus) {
		// A disabled collector ignores remote status changes.
		if (!isDisabled()) {
			setStatus(newStatus);
		}
	}

	/**
	 * Returns the MBean proxy.
	 * 
	 * @param reattach If {@code true}, and the proxy is currently null,
	 *                 attach() will be called.
	 * @return Stats collector MBean proxy, if attached.
	 */
	private ExecutionStatsCollectorMXBean getRegisteredMXBean(boolean reattach) {
		// A proxy that is already held is reused without checking registration again. A stale
		// proxy is only noticed when a call through it fails.
		if (proxy == null && reattach && !isDisabled()) {
			attach();
		}
		return proxy;
	}

	/**
	 * Attaches to this collector's MBean, if any is registered, and sets up the
	 * MBean status change notification listener.
	 */
	private void attach() {
		final MBeanServer mBeanServer = ExecutionStats.getMBeanServer();
		final ObjectName objectName = getObjectName();
		
		assert mBeanServer != null;
		assert objectName != null;
		
		try {
			if (mBeanServer.isRegistered(objectName)) {
				// The proxy is set before the listener is added. If adding the listener fails,
				// both catch blocks reset proxy to null, so a half-attached state is not kept.
				ExecutionStatsCollectorMXBean registered = JMX.newMXBeanProxy(mBeanServer, objectName, ExecutionStatsCollectorMXBean.class);
				proxy = registered;
				
				// Listen to status changes
				mBeanServer.addNotificationListener(objectName, NOTIFICATION_LISTENER, NOTIFICATION_FILTER, getGroup());
			}
			else {
				proxy = null;
			}
		}
		catch (InstanceNotFoundException e) {
			ExecutionStats.logWarning(e);		
			proxy = null;
		}
		catch (RuntimeException e) {
			ExecutionStats.logWarning(e);		
			proxy = null;
		}
	}
	
	/**
	 * Detaches this collector's MBean (called when it can no longer be accessed).
	 */
	private void detach() {
		/*
		 * No need to re-check for JMX service availability here.
		 */
		assert ExecutionStats.getMBeanServer() != null;
		try {
			// Removal can fail when the listener was never added or the MBean is gone. Both cases
			// are suppressed.
			ExecutionStats.getMBeanServer().removeNotificationListener(getObjectName(), NOTIFICATION_LISTENER);
		}
		catch (Throwable e) {
			// Suppress
		}
		// The status is reset so an unreachable bean is not reported as RUNNING.
		setStatus(Status.STOPPED);
		proxy = null;
	}

	/**
	 * Handles an RTX encountered when calling methods on the proxy: detaches
	 * if the MBean no longer exists, rethrows the exception otherwise.
	 * 
	 * @param e RTX to handle.
	 */
	private void handleProxyRuntimeException(RuntimeException e) {
		// A JMX proxy wraps the checked InstanceNotFoundException in UndeclaredThrowableException
		// because the MXBean interface does not declare it.
		if (e instanceof UndeclaredThrowableException) {
			if (e.getCause() instanceof InstanceNotFoundException) {
				this.detach();
				return;
			}
		}
		
		// Every other runtime failure reaches the caller of the forwarding method unchanged.
		throw e;
	}

	/**
	 * Listens for changes to the status attribute, and notifies the
	 * corresponding collector.
	 */
	private static class StatusChangeListener implements NotificationListener {
		@Override
		public void handleNotification(Notification notification, Object group) {
			if (notification instanceof AttributeChangeNotification) {
				AttributeChangeNotification attrChange = (AttributeChangeNotification)notification;
				
				if ("Status".equals(attrChange.getAttributeName())) {
					// The handback is the group name, and create is false, so a notification never
					// creates a collector.
					ExecutionStatsCollector c = ExecutionStats.getManager().getCollector(String.valueOf(group), false);
					
					if (c != null && (c instanceof ExecutionStatsCollectorProxy)) {
						// The MXBean maps the enum to its name, for example "RUNNING", which
						// valueOf turns back into a Status. An unknown name would throw
						// IllegalArgumentException.
						Status newStatus = Status.valueOf(String.valueOf(attrChange.getNewValue()));
						assert newStatus != null;
						((ExecutionStatsCollectorProxy)c).notifyStatusChanged(newStatus);
					}
				}
			}
		}
	}
}
