package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;
import java.io.Writer;

import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * General-purpose statistics manager API available in the local process.
 *
 */
public interface ExecutionStatsManager extends ExecutionStatsManagerMXBean {
	/**
	 * XML tag name for global statistics snapshot elements ({@value}).
	 */
	public static final String XML_TAG = "applicationStats";

	/**
	 * Returns ObjectName of the MBean provided for this manager.
	 *
	 * @return MBean ObjectName.
	 */
	public ObjectName getObjectName();

	/**
	 * Returns true if the manager MBean is registered with the JMX server.
	 * 
	 * @return {@code true} if the manager MBean is registered, and {@code false}
	 *         otherwise.
	 */
	public boolean isRegistered();

	/**
	 * Returns true if statistics collection has been disabled.
	 *
	 * @return {@code true} if statistics collection has been disabled,
	 *         {@code false} otherwise.
	 */
	public boolean isDisabled();

	/**
	 * Returns true if statistics collection has been enabled and started,
	 * whether at startup or upon an explicit start() request.
	 *
	 * @return {@code true} if statistics collection is running, {@code false}
	 *         otherwise.
	 */
	public boolean isRunning();

	/**
	 * Returns the container for execution statistics for the specified group;
	 * creates it if necessary and {@code create} is set.
	 *
	 * Note that some error conditions (e.g., invalid group name) are reported
	 * by means of IllegalArgumentException.
	 * 
	 * @return The requested collector, or null if the collector does not exist
	 *         and {@code create} is {@code false}.
	 */
	public ExecutionStatsCollector getCollector(String group, boolean create);

	/**
	 * Returns the collector for the hierarchical group built from the
	 * specified subgroups.
	 *
	 * @param subgroups One or more arguments representing subgroups.
	 * @return The requested collector.
	 */
	public ExecutionStatsCollector getCollector(Object... subgroups);
	
	/**
	 * Returns a global statistics snapshot in the form of an XML document.
	 * 
	 * @return The stats snapshot as a Document object, inside which the root
	 *         element has the tag "stats:applicationStats".
	 */
	public Document getStatsAsXML();

	/**
	 * Adds a global statistics snapshot, in the form of a "stats:applicationStats"
	 * element, to the specified node and returns that element.
	 * 
	 * @param node XML node to which the element is to be added.
	 * @return The newly added element, which has the form
	 *         "<stats:applicationStats applicationId="<appid>">".
	 */
	public Element appendStatsToNode(Node node);

	/**
	 * Dumps statistics to the specified writer.
	 * 
	 * @param writer Character stream writer to which statistics are written.
	 * @throws IOException if an error occurred.
	 */
	public void dump(Writer writer) throws IOException;

	/**
	 * Notifies the collectors of application shutdown. This method is only
	 * meant to be called by the utility's lifecycle listener.
	 */
	public void notifyApplicationShutdown();
}
