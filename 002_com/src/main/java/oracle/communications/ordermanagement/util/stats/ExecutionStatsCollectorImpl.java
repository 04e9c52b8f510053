/*
 * Keeps timing records for one group in a map keyed by operation name, records only while the
 * status is RUNNING, and sends a JMX attribute-change notification whenever the status actually
 * changes. addMillis creates records on demand through getStatsDataImpl, while getStats(String)
 * only looks records up and flush empties the map. appendStatsToNode renders the records through
 * ExecutionStats.toXML, and dump(String) writes to a file obtained from
 * ExecutionStats.createStatsFile. On shutdown a collector that is not disabled stops, flushes, and
 * unregisters itself from the ExecutionStats MBean server when it has an object name. The map, the
 * status and the notification counter are guarded by this instance's lock.
 */
package oracle.communications.ordermanagement.util.stats;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.management.AttributeChangeNotification;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Default {@link ExecutionStatsCollector} implementation.
 *
 */
class ExecutionStatsCollectorImpl
    extends AbstractExecutionStatsCollector
    implements ExecutionStatsCollector, NotificationEmitter {

    private static final String[] notificationTypes = { AttributeChangeNotification.ATTRIBUTE_CHANGE };

    /**
     * TreeMap keeps records sorted by operation name, so getStats() returns them in that order.
     */
    private final SortedMap<String, ExecutionStatsRecordImpl> statsMap =
        new TreeMap<String, ExecutionStatsRecordImpl>();

    private final NotificationBroadcasterSupport broadcaster;

    /**
     * Incremented under the lock only on a real status change, so the first notification carries
     * sequence number 1.
     */
    private int notificationNo = 0;

    /**
     * Constructor.
     *
     * @param objectName The MXBean object name or <code>null</code>.
     * @param group The group. Must not be <code>null</code>.
     */
    ExecutionStatsCollectorImpl(ObjectName objectName, String group) {
        // Every collector begins STOPPED, so nothing is recorded until start() succeeds.
        super(objectName, group, Status.STOPPED);
        final MBeanNotificationInfo info =
            new MBeanNotificationInfo(
                notificationTypes,
                AttributeChangeNotification.class.getName(),
                "Status change");
        this.broadcaster = new NotificationBroadcasterSupport(info);
    }
    @Override
    public boolean isRegistered() {
        // Registration is judged only by having an object name, so a collector built with a null
        // name is never treated as registered.
        return getObjectName() != null;
    }

    @Override
    public synchronized ExecutionStatsCollectorMXBean getRegisteredMXBean() {
        return isRegistered() ? this : null;
    }

    @Override
    public synchronized ExecutionStatsRecord[] getStats() {
        // The array is a snapshot of the map, but it holds the same record objects the map holds.
        return statsMap.values().toArray(new ExecutionStatsRecordImpl[statsMap.size()]);
    }

    @Override
    public synchronized Element appendStatsToNode(Node node) {
        // Accepts a Document or any node within one, so that the child element is created by the
        // owner document.
        final Document doc =
            ((node instanceof Document) ? (Document)node : node.getOwnerDocument());

        final Element e =
            doc.createElementNS(ExecutionStats.XML_NAMESPACE_URI, ExecutionStatsCollector.XML_TAG);
        e.setPrefix(ExecutionStats.XML_NAMESPACE_PREFIX);
        e.setAttribute("group", getGroup());

        // Sort by descending total time
        final List<ExecutionStatsRecord> sortedStatsMap = new ArrayList<ExecutionStatsRecord>(statsMap.values());
        Collections.sort(
            sortedStatsMap,
            new Comparator<ExecutionStatsRecord>() {
                @Override
                public int compare(ExecutionStatsRecord r1, ExecutionStatsRecord r2) {
                    // Subtracting r1 from r2 puts larger totals first: for totals 20 and 50,
                    // compare(r1=20, r2=50) gives diff 30 and returns 1, so the 50 record comes
                    // first. Mapping to -1, 0 or 1 avoids narrowing the long to an int.
                    final long diff = r2.getTotalMillis() - r1.getTotalMillis();
                    if (diff > 0) {
                        return 1;
                    }
                    else if (diff < 0) {
                        return -1;
                    }
                    else {
                        return 0;
                    }
                }
            }
        );
        for (ExecutionStatsRecord stats : sortedStatsMap) {
            e.appendChild(ExecutionStats.toXML(stats, doc));
        }
        node.appendChild(e);
        return e;
    }

    @Override
    public synchronized ExecutionStatsRecord getStats(String operation) {
        // create is false, so an unknown operation returns null instead of adding an empty record.
        return getStatsDataImpl(operation, false);
    }

    @Override
    public synchronized boolean start() {
        // A disabled collector cannot be started; it returns false and its status is left
        // unchanged.
        if (!isDisabled()) {
            setStatus(Status.RUNNING);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean stop() {
        // Stopping keeps the recorded data; only flush() discards it.
        setStatus(Status.STOPPED);
        return true;
    }

    @Override
    public synchronized boolean flush() {
        statsMap.clear();
        return true;
    }

    @Override
    public boolean dump(String filename)
        throws IOException {
        // When the collector is disabled, createStatsFile is never called, so no file or directory
        // is created.
        if (isDisabled()) {
            return false;
        }
        // The false flag truncates any existing file instead of appending to it.
        final Writer w =
            new FileWriter(ExecutionStats.createStatsFile(filename), false);
        try {
            dump(w);
        }
        finally {
            // A close failure is swallowed so that an exception thrown by dump(w) is the one that
            // propagates.
            try {
                w.close();
            }
            catch (Throwable e) {
                // Ignore
            }
        }
        return true;
    }

    @Override
    public synchronized boolean addMillis(String operation, long elapsedMillis) {
        // When not running, the measurement is dropped and no record is created; otherwise the
        // first call for an operation creates its record.
        if (isRunning()) {
            final ExecutionStatsRecordImpl stats = getStatsDataImpl(operation, true);
            stats.addMillis(elapsedMillis);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public synchronized void notifyApplicationShutdown() {
        // Disabled collectors skip stopping, flushing, unregistering and the superclass shutdown
        // step.
        if (isDisabled()) {
            // Nothing to do
            return;
        }
        try {
            stop();
            flush();
        }
        catch (Throwable ignored) {
            // We silently ignore these. We are just shutting down.
        }
        if (isRegistered()) {
            assert ExecutionStats.getMBeanServer() != null;
            try {
                // Uses the MBean server held by ExecutionStats, since the collector keeps no
                // server reference of its own.
                ExecutionStats.getMBeanServer().unregisterMBean(getObjectName());
            }
            catch (Throwable ignored) {
                // We silently ignore these. We are just shutting down.
            }
        }
        super.notifyApplicationShutdown();
    }

    @Override
    public void removeNotificationListener(
        NotificationListener listener,
        NotificationFilter filter,
        Object handback)
        throws ListenerNotFoundException {
        assert broadcaster != null;
        broadcaster.removeNotificationListener(listener, filter, handback);
    }

    @Override
    public void addNotificationListener(
        NotificationListener listener,
        NotificationFilter filter,
        Object handback)
        throws IllegalArgumentException {
        broadcaster.addNotificationListener(listener, filter, handback);
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        assert broadcaster != null;
        return broadcaster.getNotificationInfo();
    }

    @Override
    public void removeNotificationListener(NotificationListener listener)
        throws ListenerNotFoundException {
        assert broadcaster != null;
        broadcaster.removeNotificationListener(listener);
    }

    // The status change is synchronized; the notification is sent outside the lock.
    @Override
    protected void setStatus(Status newStatus) {
        // The timestamp is taken before the lock, so it records when the change was requested.
        final long now = System.currentTimeMillis();
        final Status oldStatus;
        synchronized (this) {
            oldStatus = getStatus();
            assert oldStatus != null;
            // An unchanged status returns early without counting or notifying; calling stop() on a
            // stopped collector sends nothing.
            if (oldStatus == newStatus) {
                // Status already set
                return;
            }
            super.setStatus(newStatus);
            ++notificationNo;
        }
        // When reached from the synchronized start() or stop(), the caller still holds this
        // instance's lock while the notification is sent.
        try {
            broadcaster.sendNotification(
                new AttributeChangeNotification(
                    this,
                    notificationNo,
                    now,
                    "Status changed",
                    "Status",
                    "string",
                    String.valueOf(oldStatus),
                    String.valueOf(newStatus)));
        }
        catch (Throwable ignored) {
            // Ignore all possible exceptions.
            ExecutionStats.logWarning(ignored);
        }
    }

    // Callers must hold the lock on this instance.
    private ExecutionStatsRecordImpl getStatsDataImpl(String operation, boolean create) {
        // The value returned by checkOperation, not the raw argument, is used as the map key.
        operation = checkOperation(operation, create);
        ExecutionStatsRecordImpl stats = statsMap.get(operation);
        if (stats == null && create) {
            // New records are kept in the map until flush() clears them.
            stats = new ExecutionStatsRecordImpl(getGroup(), operation);
            statsMap.put(operation, stats);
        }
        return stats;
    }
}
