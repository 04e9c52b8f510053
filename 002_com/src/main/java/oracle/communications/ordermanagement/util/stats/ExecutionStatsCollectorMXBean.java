package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;

import javax.management.MXBean;

/**
 * MXBean interface for management of a statistics collector.
 *
 */
@MXBean
public interface ExecutionStatsCollectorMXBean extends ExecutionStatsContainer {

    /**
     * As an MXBean, Status is exposed to JMX clients as a string.
     */
    @Override
    public Status getStatus();

    /**
     * Get the current statistics data for the group.
     *
     * @return The statistics recorded for the group.
     */
    @Override
    public ExecutionStatsRecord[] getStats();

    /**
     * Returns false when the collector is disabled and cannot be started.
     */
    @Override
    public boolean start();

    @Override
    public boolean stop();

    @Override
    public boolean flush();

    /**
     * Returns false without writing a file if the collector is disabled; the filename is resolved
     * by ExecutionStats.createStatsFile().
     */
    @Override
    public boolean dump(String filename)
        throws IOException;

    /**
     * Get the group name.
     *
     * @return The statistics group, possibly using a subgroup hierarchy.
     */
    public String getGroup();

    /**
     * Get the statistics for a single operation.
     *
     * @param operation The operation
     *
     * @return The statistics recorded for the operation.
     */
    public ExecutionStatsRecord getStats(String operation);

    /**
     * Record a measurement of elapsed time for an operation.
     *
     * @param operation The operation. Must not be <code>null</code>.
     * @param elapsedMillis The time in milliseconds for the execution of the operation.
     *
     * @return <code>true</code> if values were actually stored, <code>false</code> otherwise.
     */
    public boolean addMillis(String operation, long elapsedMillis);
}
