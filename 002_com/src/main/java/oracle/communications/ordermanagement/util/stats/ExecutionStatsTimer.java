/*
 * Defines a timer for one operation that moves between stopped, running and paused states,
 * reporting overall and latest-interval start and elapsed times.
 */
package oracle.communications.ordermanagement.util.stats;

public interface ExecutionStatsTimer {

	public enum Status { STOPPED, RUNNING, PAUSED }

	public String   getOperation();
	public boolean  isAccretive();
	public Status   getStatus();
	public boolean  isDisabled();

	public boolean  isStopped();
	public boolean  isRunning();
	public boolean  isPaused();

	public void     start();
	public void     pause();
	public void     stop();
	public void     cancel();

	public long     getStartMillis();
	public long     getElapsedMillis();
	public long     getLatestStartMillis();
	public long     getLatestElapsedMillis();
}
