/*
 * Forwards every manager operation to an ExecutionStatsManagerMXBean cached in the proxy field,
 * reattaching lazily through the MBean server when that field is null and the manager is not
 * disabled. Each forwarding method fetches the bean with getUnderlyingMXBean(true), calls through,
 * and passes any RuntimeException to handleProxyRuntimeException. That handler drops the cached
 * bean when the remote instance is gone and rethrows anything else. When no bean is available, the
 * method returns a neutral default such as STOPPED, false, or an empty array or map. Collector
 * lookups combine the superclass's local collectors with the collectors registered on the remote
 * manager.
 */
package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ExecutionStatsManagerProxy extends AbstractExecutionStatsManager implements ExecutionStatsManager {

	//
	// Constructor
	//

	ExecutionStatsManagerProxy(ObjectName objectName, ExecutionStatsManagerMXBean manager) {
		super(objectName);
		assert(objectName != null && manager != null);
		// Starts attached; a missing remote instance or a failed attach() later leaves this null
		// until a call reattaches.
		proxy = manager;
	}


	//
	// ExecutionStatsManager
	//
	@Override
	public boolean isRegistered() {
		// Reads only the cached reference and never tries to reattach, so it can report false
		// until the next forwarding call attaches again.
		return proxy != null;
	}
	
	@Override
	public ExecutionStatsContainer.Status getStatus() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.getStatus();
			}
			catch (RuntimeException e) {
				// If the handler detaches instead of rethrowing, control falls through to the
				// STOPPED default below.
				handleProxyRuntimeException(e);
			}
		}
		return ExecutionStatsContainer.Status.STOPPED;
	}

	@Override
	public ExecutionStatsRecord[] getStats() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.getStats();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return new ExecutionStatsRecord[0];
	}

	@Override
	public boolean start() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.start();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public boolean stop() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.stop();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public boolean flush() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.flush();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public boolean dump(String file) throws IOException {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.dump(file);
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return false;
	}

	//
	// ExecutionStatsManager
	//
	@Override
	public synchronized ExecutionStatsCollectorMXBean getRegisteredCollector(String group, boolean create) throws ExecutionStatsJMException {
		// While disabled, asking to create is an error, but a plain lookup just finds nothing.
		if (isDisabled()) {
			if (create) {
				throw new ExecutionStatsJMException("MXBean proxy is disabled");
			}
			return null;
		}

		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.getRegisteredCollector(group, create);
			}
			catch (RuntimeException e) {
				// A rethrown exception is wrapped in the checked ExecutionStatsJMException; a
				// vanished instance detaches and falls through to the not-found checks below.
				try {
					handleProxyRuntimeException(e);
				}
				catch (RuntimeException x) {
					throw new ExecutionStatsJMException(x);
				}
			}
		}
		// Reached when no bean could be attached or the instance disappeared; with create set,
		// this becomes an error naming the object name.
		if (create) {
			throw new ExecutionStatsJMException("MXBean not found: " + getObjectName());
		}
		return null;
	}

	@Override
	public ExecutionStatsCollectorMXBean[] getRegisteredCollectors() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.getRegisteredCollectors();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return new ExecutionStatsCollectorMXBean[0];
	}

	@Override
	public SortedMap<String, ExecutionStatsRecord[]> getStatsByGroup() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.getStatsByGroup();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		// An empty TreeMap keeps the SortedMap contract, so callers such as appendStatsToNode can
		// iterate without a null check.
		return new TreeMap<String, ExecutionStatsRecord[]>();
	}

	@Override
	public Element appendStatsToNode(Node node) {
		// A Document must be used directly, because DOM's getOwnerDocument returns null for a
		// Document node.
		final Document doc = (node instanceof Document) ? (Document)node : node.getOwnerDocument();
		final SortedMap<String, ExecutionStatsRecord[]> statsByGroup = this.getStatsByGroup();

		Element m = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement/ExecutionStats", "applicationStats");
		m.setPrefix("stats");
		m.setAttribute("applicationId", ExecutionStats.getApplicationId());

		// Groups come out in the sorted key order; with no attached bean the map is empty and only
		// the bare applicationStats element is produced.
		for (Map.Entry<String, ExecutionStatsRecord[]> entry : statsByGroup.entrySet()) {
			final String group = entry.getKey();
			Element g = doc.createElementNS("http://xmlns.oracle.com/communications/ordermanagement/ExecutionStats", "groupStats");
			g.setPrefix("stats");
			g.setAttribute("group", group);
			m.appendChild(g);
			for (ExecutionStatsRecord stats : entry.getValue()) {
				g.appendChild(ExecutionStats.toXML(stats, doc));
			}
		}

		// The root is attached to the caller's node only after all its group children are built.
		node.appendChild(m);
		return m;
	}

	@Override
	public String[] getStartupFilters() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				return m.getStartupFilters();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
		return new String [0];
	}

	@Override
	public void addStartupFilter(String regex) {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				m.addStartupFilter(regex);
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
	}

	@Override
	public void removeStartupFilter(String regex) {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				m.removeStartupFilter(regex);
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
	}

	@Override
	public void clearStartupFilters() {
		ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
		if (m != null) {
			try {
				m.clearStartupFilters();
			}
			catch (RuntimeException e) {
				handleProxyRuntimeException(e);
			}
		}
	}

	@Override
	public synchronized ExecutionStatsCollector getCollector(String group, boolean create) {
		// The local lookup comes first; if it finds nothing and creation was not requested, the
		// remote manager is asked whether the group exists there, and if so a local collector is
		// created to mirror it.
		ExecutionStatsCollector c = super.getCollector(group, create);
		if (c == null && !create) {
			ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
			try {
				if (m != null && m.getRegisteredCollector(group, false) != null) {
					c = super.getCollector(group, true);
				}
			}
			catch (ExecutionStatsJMException e) {
				// Should be impossible as create is false so should
				// never be thrown; ignored.
			}
			catch (RuntimeException e) {
				// Whether the handler detaches or rethrows, the failure is swallowed and c stays
				// null, so this lookup never throws a runtime exception from the remote call.
				try {
					handleProxyRuntimeException(e);
				}
				// Ignore this runtime exception.
				catch (RuntimeException x) {}
			}
		}
		return c;
	}

	@Override
	public synchronized void notifyApplicationShutdown() {
		if (!isDisabled()) {
			// The cached bean reference is dropped before the superclass shutdown runs.
			detach();
			super.notifyApplicationShutdown();
		}
	}


	//
	// AbstractExecutionStatsManager
	//
	@Override
	protected ExecutionStatsCollector createCollector(ObjectName objectName, String group, boolean mustBeRegistered) throws ExecutionStatsJMException {
		// Two layers of handling: the inner catch detaches on a missing instance or rethrows, and
		// the outer catch turns that rethrow into an error only when registration is required.
		try {
			ExecutionStatsManagerMXBean m = getUnderlyingMXBean(true);
			if (m != null) {
				try {
					// Passing true asks the remote manager to create the group if needed; the
					// returned bean is wrapped under the local object name.
					ExecutionStatsCollectorMXBean c = m.getRegisteredCollector(group, true);
					assert(c != null);
					return new ExecutionStatsCollectorProxy(objectName, c);
				}
				catch (RuntimeException e) {
					handleProxyRuntimeException(e);
				}
			}
		}
		// This runtime exception is only handled if the collector must be registered.
		catch (RuntimeException e) {
			if (mustBeRegistered) {
				throw new ExecutionStatsJMException(e);
			}
		}
		if (mustBeRegistered) {
			throw new ExecutionStatsJMException("MBean registration error");
		}
		// With no remote bean and no registration required, the proxy is built from just the group
		// name.
		return new ExecutionStatsCollectorProxy(objectName, group);
	}

	private ExecutionStatsManagerMXBean getUnderlyingMXBean(boolean reattach) {
		// Reattaching happens only when nothing is cached, the caller allows it, and the manager
		// is not disabled; every caller here passes true.
		if (proxy == null && reattach && !isDisabled()) {
			attach();
		}
		return proxy;
	}

	private void attach() {

		MBeanServer mBeanServer = ExecutionStats.getMBeanServer();
		ObjectName  objectName  = this.getObjectName();

		assert(mBeanServer != null);
		assert(objectName != null);

		try {
			// Checking registration first leaves proxy null for an absent name instead of building
			// a proxy that would fail on first use.
			if (mBeanServer.isRegistered(objectName)) {
				proxy = JMX.newMXBeanProxy(mBeanServer, objectName, ExecutionStatsManagerMXBean.class);
			}
			else {
				proxy = null;
			}
		}
		catch (RuntimeException ignored) {
			ExecutionStats.logWarning(ignored);
			proxy = null;
		}
	}

	private void detach() {
		proxy = null;
	}

	private void handleProxyRuntimeException(RuntimeException e) {
		// Every exception is logged, including the ones rethrown below.
		ExecutionStats.logWarning(e);
		// A JMX proxy delivers the checked InstanceNotFoundException wrapped in
		// UndeclaredThrowableException; that case detaches so the next call retries attach().
		if (e instanceof UndeclaredThrowableException && e.getCause() instanceof InstanceNotFoundException) {
			detach();
		}
		else {
			// Just re-throw it
			throw e;
		}
	}
	
	//
	// State
	//
	private ExecutionStatsManagerMXBean proxy = null;

}
