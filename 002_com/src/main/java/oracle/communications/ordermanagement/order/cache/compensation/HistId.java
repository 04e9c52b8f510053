package oracle.communications.ordermanagement.order.cache.compensation;

/**
 * NO_HIST_ID holds -1 as the value meaning no history id.
 */
public enum HistId {
	NO_HIST_ID(-1l);

	private Long value;

	HistId(long dbValue) {
		this.value = new Long(dbValue);
	}

	/**
	 * Get a database-friendly numeric value of this hist id
	 * 
	 * @return database value
	 */
	public long dbValue() {
		// Unboxes the stored Long; it is set once in the constructor and never null.
		return this.value;
	}

	/**
	 * Get a value of this hist id
	 * 
	 * @return value
	 */
	public Long value() {
		return this.value;
	}
}
