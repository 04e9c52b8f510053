/*
 * Accumulates elapsed times for one group and operation pair: addMillis increments the count and
 * updates the minimum, maximum and total under the object's lock, and the getters read under that
 * same lock so they never see a half-applied sample.
 */
package oracle.communications.ordermanagement.util.stats;

class ExecutionStatsRecordImpl implements ExecutionStatsRecord {

	//
	// Constructors
	//

	public ExecutionStatsRecordImpl(String group, String operation) {
		// Null or blank names are stored as the empty string; non-blank names keep their spaces,
		// so " a " stays " a ".
		this.group      = (group     == null || group.trim().isEmpty())     ? ""  : group;
		this.operation  = (operation == null || operation.trim().isEmpty()) ? ""  : operation;
		this.executions = 0;
		this.totalMillis= 0;
		this.minMillis  = 0;
		this.maxMillis  = 0;
	}


	//
	// ExecutionStatsRecord interface
	//
	public String getGroup() {
		return group;
	}

	public String getOperation() {
		return operation;
	}

	public synchronized long getExecutions() {
		return executions;
	}

	public synchronized long getTotalMillis() {
		return totalMillis;
	}

	public synchronized long getMinMillis() {
		return minMillis;
	}

	public synchronized long getMaxMillis() {
		return maxMillis;
	}

	public synchronized long getAverageMillis() {
		// Integer division truncates, so a total of 10 over 3 executions gives 3; zero executions
		// gives 0 instead of dividing by zero.
		return executions > 0 ? totalMillis/executions : 0;
	}

	public synchronized void addMillis(long elapsed) {
		if (elapsed < 0L) {
			// A negative elapsed time is rejected before any field changes.
			throw new IllegalArgumentException();
		}
		executions++;
		// minMillis starts at 0, so the first sample must set it directly; samples 5 then 3 give a
		// minimum of 5, then 3.
		if (executions > 1) {
			minMillis = Math.min(minMillis, elapsed);
		}
		else {
			minMillis = elapsed;
		}
		maxMillis  = Math.max(maxMillis, elapsed);
		totalMillis += elapsed;
	}


	//
	// Serialization
	//
	private static final long serialVersionUID = 3793547806272724032L;


	//
	// Data members
	//
	private final String group;
	private final String operation;
	private long executions;
	private long totalMillis;
	private long minMillis;
	private long maxMillis;
}
