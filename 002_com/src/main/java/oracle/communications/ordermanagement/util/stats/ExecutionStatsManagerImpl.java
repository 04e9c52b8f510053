/*
 * Keeps the process's collectors per group in the superclass's collectors map and sends each
 * container operation to all of them. createCollector wraps an MBean that is already registered
 * under the name in a proxy. Otherwise it creates a local collector and registers it, or, when
 * registration fails and is not required, falls back to an unregistered local collector. Local
 * collectors start automatically only while the manager is running and their group passes the
 * startup regex filters. Shutdown stops every collector, unregisters the manager MBean and then
 * hands over to the superclass.
 */
package oracle.communications.ordermanagement.util.stats;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMX;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ExecutionStatsManagerImpl extends AbstractExecutionStatsManager implements ExecutionStatsManager {
	/**
	 * Pattern comparator for filter ordering. 
	 */
	private static final class PatternComparator implements Comparator<Pattern> {
		/**
		 * Patterns are ordered by their source text because Pattern does not define equals. As a
		 * result, the TreeSet drops duplicate regex text, and removeStartupFilter can match a
		 * freshly compiled pattern.
		 */
		@Override
		public int compare(Pattern p1, Pattern p2) {
			return p1.toString().compareTo(p2.toString());
		}
	}

	/**
	 * Set of filters for autostartup of a collector when it is created.
	 */
	private final Set<Pattern> startupFilters = new TreeSet<Pattern>(new PatternComparator());

	/**
	 * Current status of statistics collection.
	 */
	private Status status = Status.STOPPED;

	ExecutionStatsManagerImpl(ObjectName objectName) {
		super(objectName);
	}

	@Override
	public boolean isRegistered() {
		// Registration is assumed whenever an object name was supplied; the MBean server is not
		// queried.
		return getObjectName() != null;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	// MXBean attribute
	@Override
	public ExecutionStatsRecord[] getStats() {
		// The result list is built outside the lock, and only the walk over the collectors is
		// synchronized. For example, collectors holding 3 and 2 records yield one array of 5, in
		// map iteration order.
		List<ExecutionStatsRecord> statsDataList = new ArrayList<ExecutionStatsRecord>();

		synchronized (this) {
			for (ExecutionStatsCollector c: collectors.values()) {
				ExecutionStatsRecord[] statsData = c.getStats();
				Collections.addAll(statsDataList, statsData);
			}
		}

		return statsDataList.toArray(new ExecutionStatsRecord[statsDataList.size()]);
	}

	@Override
	public synchronized boolean start() {
		// When disabled, the method returns false and the status stays unchanged.
		if (isDisabled()) return false;

		for (ExecutionStatsCollector c: collectors.values()) {
			// Groups that fail the filters keep their current state. The status still becomes
			// RUNNING even if no collector was started.
			if (isAutoStarted(c.getGroup())) {
				c.start();
			}
		}

		status = Status.RUNNING;

		return true;
	}

	@Override
	public synchronized boolean stop() {
		// Every collector is stopped regardless of the filters, and the individual results are
		// ignored.
		for (ExecutionStatsCollector c: collectors.values()) {
			c.stop();
		}
		status = Status.STOPPED;
		return true;
	}

	@Override
	public synchronized boolean flush() {
		for (ExecutionStatsCollector c: collectors.values()) {
			c.flush();
		}
		return true;
	}

	@Override
	public boolean dump(String fileName) throws IOException {
		// When disabled, no file is created.
		if (isDisabled()) return false;

		// Passing false for append truncates any existing file.
		Writer w = new FileWriter(ExecutionStats.createStatsFile(fileName), false);
		try {
			dump(w);
		}
		finally {
			// A failure while closing is suppressed, but an IOException from dump(w) still
			// propagates.
			try {
				w.close();
			}
			catch (Throwable e) {
				// suppress
			}
		}
		return true;
	}

	@Override
	public ExecutionStatsCollectorMXBean getRegisteredCollector(String group, boolean create) throws ExecutionStatsJMException {
		// The name is trimmed and must not be empty, but illegal characters are not checked here.
		group = ExecutionStatsGroup.checkGroup(group, false);

		ExecutionStatsCollector c = getCollector(group, create, true);
		ExecutionStatsCollectorMXBean r = (c != null) ? c.getRegisteredMXBean() : null;
		// A null result means there is no collector or its MBean is unreachable. With create this
		// becomes an exception; without create, null is returned.
		if (r == null && create) {
			throw new ExecutionStatsJMException(ExecutionStatsJMException.ERROR_MBEAN_REGISTRATION);
		}

		return r;
	}

	@Override
	public synchronized ExecutionStatsCollectorMXBean[] getRegisteredCollectors() {
		List<ExecutionStatsCollectorMXBean> ret = new ArrayList<ExecutionStatsCollectorMXBean>();

		for (String group: collectors.keySet()) {
			try {
				// Passing false makes an unreachable collector return null instead of throwing, so
				// it is simply left out of the array.
				ExecutionStatsCollectorMXBean r = getRegisteredCollector(group, false);
				if (r != null) {
					ret.add(r);
				}
			}
			catch (ExecutionStatsJMException impossible) {
				assert(false);
			}
		}

		return ret.toArray(new ExecutionStatsCollectorMXBean[ret.size()]);
	}

	@Override
	public synchronized SortedMap<String, ExecutionStatsRecord[]> getStatsByGroup() {
		// The TreeMap sorts the entries by group name.
		SortedMap<String, ExecutionStatsRecord[]> ret = new TreeMap<String, ExecutionStatsRecord[]>();

		for (ExecutionStatsCollector c: collectors.values()) {
			ret.put(c.getGroup(), c.getStats());
		}

		return ret;
	}

	@Override
	public Element appendStatsToNode(Node node) {
		Document doc = (node instanceof Document) ? (Document)node : node.getOwnerDocument();
		Element e = doc.createElementNS("http://xmlns.example/communications/ordermanagement/ExecutionStats", XML_TAG);
		e.setPrefix("stats");

		e.setAttribute("applicationId", ExecutionStats.getApplicationId());
		for (ExecutionStatsCollector c: collectors.values()) {
			// Each collector appends its own groupStats element under the applicationStats
			// element.
			c.appendStatsToNode(e);
		}

		node.appendChild(e);

		return e;
	}

	@Override
	public synchronized String[] getStartupFilters() {
		List<String> ret = new ArrayList<String>();
		for (Pattern pattern: startupFilters) {
			ret.add(pattern.toString());
		}
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public synchronized void addStartupFilter(String regex) {
		// An invalid regex throws PatternSyntaxException. Adding text that is already present has
		// no effect.
		startupFilters.add(Pattern.compile(regex));
	}

	@Override
	public synchronized void removeStartupFilter(String regex) {
		startupFilters.remove(Pattern.compile(regex));
	}

	@Override
	public synchronized void clearStartupFilters() {
		startupFilters.clear();
	}

	@Override
	public synchronized void notifyApplicationShutdown() {
		try {
			// Failures are suppressed so that the MBean is still unregistered and the superclass
			// still runs.
			stop();
		}
		catch (Throwable e) {
			// suppress
		}
		if (isRegistered()) {
			// If the attribute is set, assume the MBean is registered...
			assert ExecutionStats.getMBeanServer() != null;
			try {
				ExecutionStats.getMBeanServer().unregisterMBean(getObjectName());
			}
			catch (Throwable e) {
				// suppress
			}
		}

		super.notifyApplicationShutdown();
	}

	@Override
	protected ExecutionStatsCollector createCollector(ObjectName objectName, String group, boolean mustBeRegistered) throws ExecutionStatsJMException {
		// A collector that must be registered needs an object name.
		assert(!mustBeRegistered || (objectName != null));

		ExecutionStatsCollector collector = null;

		if (objectName != null) {
			final MBeanServer mBeanServer = ExecutionStats.getMBeanServer();
			assert mBeanServer != null;
			try {
				try {
					// If an MBean already exists for this name, it is wrapped in a proxy instead
					// of registering a second one.
					if (mBeanServer.isRegistered(objectName)) {
						ExecutionStatsCollectorMXBean registered = JMX.newMXBeanProxy(mBeanServer, objectName, ExecutionStatsCollectorMXBean.class);
						collector = new ExecutionStatsCollectorProxy(objectName, registered);
					}
					else {
						collector = new ExecutionStatsCollectorImpl(objectName, group);
						mBeanServer.registerMBean(collector, objectName);
					}
				}
				catch (InstanceAlreadyExistsException e) {
					// Registered by someone else after the isRegistered() check.
					ExecutionStatsCollectorMXBean registered = JMX.newMXBeanProxy(mBeanServer, objectName, ExecutionStatsCollectorMXBean.class);
					collector = new ExecutionStatsCollectorProxy(objectName, registered);
				}
				catch (NotCompliantMBeanException impossible) {
					assert(false);
				}
			}
			catch (MBeanRegistrationException e) {
				// When registration is required, the failure is logged as an error and rethrown.
				// Otherwise it is logged as a warning and a local fallback is used.
				if (mustBeRegistered) {
					ExecutionStats.logError(e);
					throw new ExecutionStatsJMException(e);
				}

				ExecutionStats.logWarning(e);		
				collector = null;
			}
			catch (RuntimeException e) {
				if (mustBeRegistered) {
					ExecutionStats.logError(e);
					throw new ExecutionStatsJMException(e);
				}

				ExecutionStats.logWarning(e);		
				collector = null;
			}
		}

		if (collector == null) {
			// This also covers a null objectName: the collector has no MBean name.
			collector = new ExecutionStatsCollectorImpl(null, group);
		}

		// Proxies are not started here; their status follows the remote bean through status
		// notifications.
		if (collector instanceof ExecutionStatsCollectorImpl) {
			// Only local collectors are auto-started here.
			if (isRunning() && isAutoStarted(group)) {
				collector.start();
			}
		}

		return(collector);
	}

	/**
	 * Checks whether a group is to be automatically started when an instance of
	 * its collector is created.
	 *
	 * @param group Group to be checked.
	 * @return {@code true} if the group is to be automatically started,
	 *         {@code false} otherwise.
	 */
	private synchronized boolean isAutoStarted(String group) {
		// With no filters every group starts. With the filter "sql.*", group "sql/x" starts but
		// "xquery" does not, and "sql" alone would not match "sql/x", because matches() must cover
		// the whole name.
		if (startupFilters.isEmpty()) return true;

		for (Pattern pattern: startupFilters) {
			if (pattern.matcher(group).matches()) {
				return true;
			}
		}
		return false;
	}
}
