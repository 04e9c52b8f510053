package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;
import java.io.Writer;

import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * Collector for execution times.
 * This interface extends the {@link ExecutionStatsCollectorMXBean} interface.
 * When running as an MXBean, {@link #isRegistered()} returns <code>true</code>.
 * When not running as an MXBean, {@link #isRegistered()} returns <code>false</code>, but the methods of
 * {@link ExecutionStatsCollectorMXBean} can be used explicitly.
 * </p>
 *
 */
public interface ExecutionStatsCollector
    extends Comparable<ExecutionStatsCollector>, ExecutionStatsCollectorMXBean {
    /**
     * Name of the XML tag for a group.
     */
    public static final String XML_TAG = "groupStats";

    /**
     * Return a {@link ObjectName} object for the current collector if this is a managed MXBean.
     *
     * @return The {@link ObjectName} object or <code>null</code>, if this is not managed.
     */
    public ObjectName getObjectName();

    /**
     * Check, if current collector is a registered MXBean.
     *
     * @return <code>true</code> if this is a registered instance of {@link ExecutionStatsCollectorMXBean},
     *         <code>false</code> otherwise.
     */
    public boolean isRegistered();

    /**
     * Return current instance if it is an MXBean. This operation is useful when MXBean members are to
     * be called explicitly.
     *
     * @return This instance if {@link #isRegistered()} returns <code>true</code>, <code>null</code> otherwise.
     */
    public ExecutionStatsCollectorMXBean getRegisteredMXBean();

    /**
     * Check, if recording of statistics for the corresponding group is disabled.
     *
     * @return <code>true</code> if collecting statistics is currently disabled,
     *         <code>false</code> otherwise.
     */
    public boolean isDisabled();

    /**
     * Check, if the collector is currently recording statistics.
     *
     * @return <code>true</code> if the collector is running, <code>false</code> otherwise.
     */
    public boolean isRunning();

    /**
     * Get the current statistics data for the group as an XML DOM document,
     * containing the statistics data for all of the records as
     * returned by {@link #getStats()}.
     *
     * @return The DOM document. Never returns <code>null</code>.
     */
    public Document getStatsAsXML();

    /**
     * Add the current contents to the given parent node as an XML fragment.
     *
     * @param node The parent node.
     *
     * @return The added node representing the contents of the current instance or an empty
     *         element, if {@link #isDisabled()} returns <code>true</code>.
     */
    public Element appendStatsToNode(Node node);

    /**
     * Dump statistics data to a given {@link Writer}.
     *
     * @param out The output writer.
     *
     * @throws IOException if some I/O error occurs.
     */
    public void dump(Writer out)
        throws IOException;

    /**
     * Start a new execution time measurement for the given operation.
     *
     * <p>
     * The timer must be stopped later by invoking {@link ExecutionStatsTimer#stop()}.
     *
     * @param operation The operation. Must not be <code>null</code>.
     *
     * @return The started timer. If the collector is disabled or not running, then
     *         the timer is a no-op object and will not record anything.
     */
    public ExecutionStatsTimer startTimer(String operation);

    /**
     * Start a new execution time measurement for the given operation.
     *
     * <p>
     * The timer must be stopped later by invoking {@link ExecutionStatsTimer#stop()}.
     *
     * @param operation The operation. Must not be <code>null</code>.
     * @param amendable The amendable flag.
     *
     * @return The started timer. If the collector is disabled or not running, then
     *         the timer is a no-op object and will not record anything.
     */
    public ExecutionStatsTimer startTimer(String operation, boolean amendable);

    /**
     * Notification that the application is about to shut down.
     */
    public void notifyApplicationShutdown();
}
