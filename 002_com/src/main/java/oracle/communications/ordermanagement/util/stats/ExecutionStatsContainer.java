package oracle.communications.ordermanagement.util.stats;

import java.io.IOException;

/**
 * Execution Statistics container, used in group statistics collectors and the
 * manager.
 *
 */
public interface ExecutionStatsContainer {
	/**
	 * Status of statistics collection in a container.
	 * 
	 */
	public enum Status {
		/**
		 * Statistics collection is stopped.
		 */
		STOPPED,

		/**
		 * Statistics collection is running.
		 */
		RUNNING
	}

	/**
	 * Returns container status.
	 *
	 * @return The current container status.
	 */
	public Status getStatus();

	/**
	 * Returns all statistics for this container, aggregated by operation.
	 *
	 * @return Execution statistics for this container.
	 */
	public ExecutionStatsRecord[] getStats();

	/**
	 * Starts statistics collection.
	 * 
	 * @return {@code true} if started, {@code false} otherwise.
	 */
	public boolean start();

	/**
	 * Stops statistics collection.
	 * 
	 * @return {@code true} if stopped, {@code false} otherwise.
	 */
	public boolean stop();

	/**
	 * Flushes statistics.
	 * 
	 * @return {@code true} if flushed, {@code false} otherwise.
	 */
	public boolean flush();

	/**
	 * Writes statistics to the specified file.
	 * 
	 * @param file Name of file to which statistics are to be written.
	 * @return {@code true} if successfully written, {@code false} otherwise.
	 * @throws IOException if an error occurred.
	 */
	public boolean dump(String file) throws IOException;
}
