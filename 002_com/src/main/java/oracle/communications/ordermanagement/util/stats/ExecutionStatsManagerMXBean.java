package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;
import java.util.SortedMap;

import javax.management.MXBean;

/**
 * MXBean interface exposed by the statistics manager.
 *
 */
@MXBean
public interface ExecutionStatsManagerMXBean extends ExecutionStatsContainer {
	/**
	 * Returns status of the statistics collection service.
	 *
	 * @return Current status of the statistics collection service.
	 */
	@Override
	public Status getStatus();

	/**
	 * Returns global statistical records. Each entry is aggregated by group and
	 * operation.
	 *
	 * @return Statistics as XML-friendly bean list.
	 */
	@Override
	public ExecutionStatsRecord[] getStats();

	/**
	 * Starts statistics collection, for all the (existing) groups whose names
	 * match the startup filters.
	 * 
	 * @return {@code true} if started, {@code false} otherwise.
	 */
	@Override
	public boolean start();

	/**
	 * Stops statistics collection.
	 * 
	 * @return {@code true} if stopped, {@code false} otherwise.
	 */
	@Override
	public boolean stop();

	/**
	 * Flushes statistics.
	 * 
	 * @return {@code true} if flushed, {@code false} otherwise.
	 */
	@Override
	public boolean flush();

	/**
	 * Writes statistics to the specified file.
	 * 
	 * @param fileName Name of file to which statistics are to be written.
	 * @return {@code true} if successfully written, {@code false} otherwise.
	 * @throws IOException if an error occurred.
	 */
	@Override
	public boolean dump(String fileName) throws IOException;

	/**
	 * Returns {@code MBeanProxy} for managing statistics for a particular
	 * collection group.
	 *
	 * If {@code create} is set, and a collector does not yet exist, this
	 * call will create and register one for the specified group.
	 *
	 * If {@code create} is false, non-existing collectors are not created, and
	 * null is returned for them.
	 * 
	 * @param group Statistics collector group name.
	 * @param create {@code true} if a collector is to be created if necessary,
	 *               {@code false} otherwise.
	 * @return The requested collector's {@code MBeanProxy}, if found/registered,
	 *         null otherwise.
	 * @throws ExecutionStatsJMException if the collector registration attempt failed.
	 */
	public ExecutionStatsCollectorMXBean getRegisteredCollector(String group, boolean create) throws ExecutionStatsJMException;

	/**
	 * Returns {@code MBeanProxy} objects for statistics collectors that are
	 * registered with the JMX server.
	 * 
	 * @return An array containing the {@code MBeanProxy}s of known registered
	 *         collectors.
	 */
	public ExecutionStatsCollectorMXBean[] getRegisteredCollectors();

	/**
	 * Returns global statistics, grouped by collection groups.
	 *
	 * @return Map from group name to statistics.
	 */
	public SortedMap<String, ExecutionStatsRecord[]> getStatsByGroup();

	/**
	 * Returns patterns for group names that are to be automatically started when
	 * their collectors are created.
	 * If empty, all collectors are started upon creation.
	 *
	 * @return Filter patterns for collector creation.
	 */
	public String[] getStartupFilters();

	/**
	 * Adds a pattern for group names that are to be automatically started when their
	 * collectors are created.
	 *
	 * If empty, all collectors are started upon creation. A filter matches a group
	 * name if the regex matches the entire name, not a subset. A group is started
	 * if any filter matches it.
	 *
	 * @param regex Formatted filter pattern.
	 */
	public void addStartupFilter(String regex);

	/**
	 * Removes a filter for collector auto-start. Nothing happens if the filter
	 * is not present.
	 *
	 * @param regex Formatted filter pattern.
	 */
	public void removeStartupFilter(String regex);

	/**
	 * Removes all auto-start filters, thus enabling (potential) auto-start of all
	 * newly created collectors.
	 */
	public void clearStartupFilters();
}
