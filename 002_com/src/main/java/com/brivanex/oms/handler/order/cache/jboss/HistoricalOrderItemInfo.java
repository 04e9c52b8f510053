/*
 * Immutable pair of a base history ID and an item value, with a toString that prints both for log
 * messages.
 */
package com.brivanex.oms.handler.order.cache.jboss;

public class HistoricalOrderItemInfo {

	private final Long baseHistId;

	private final Object value;

	public HistoricalOrderItemInfo(Long baseHistId, Object value) {
		this.baseHistId = baseHistId;
		this.value = value;
	}

	public Long getBaseHistId() {
		return baseHistId;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return "baseHistId[" + baseHistId + "] value[" + value + "]";
	}

}
