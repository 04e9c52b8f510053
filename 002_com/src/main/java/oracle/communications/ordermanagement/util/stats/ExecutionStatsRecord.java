/*
 * Exposes one operation's execution count and timing figures within a group; serializable because
 * MXBean methods return these records.
 */
package oracle.communications.ordermanagement.util.stats;

import java.io.Serializable;

public interface ExecutionStatsRecord extends Serializable {
	
	public String getGroup();
	
	public String getOperation();
	
	public long getExecutions();
	
	public long getTotalMillis();
	
	public long getMinMillis();
	
	public long getMaxMillis();
	
	public long getAverageMillis();

}
