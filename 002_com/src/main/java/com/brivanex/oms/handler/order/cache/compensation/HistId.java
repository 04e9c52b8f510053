/*
 * Holds the single sentinel -1, meaning no history id, as a boxed Long that can also be read as a
 * primitive.
 */
package com.brivanex.oms.handler.order.cache.compensation;

public enum HistId {
	NO_HIST_ID(-1);

	private Long value;
	HistId(final long dbValue) {
		this.value = new Long(dbValue);
	};

	public long dbValue() {
		return value.longValue();
	}

	public Long value() {
		return value;
	}
}
