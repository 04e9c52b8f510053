/*
 * Two work-item kinds, self and descendant. toString returns the lowercase XML value, not the
 * constant name.
 */
package com.brivanex.oms.handler.order.cache.compensation;

public enum CompensationWorkItem {

	Self("self"),
	Descendant("descendant");

	private final String xmlValue;

	 private CompensationWorkItem(String value) {
	        this.xmlValue = value;
	    }

	public String xmlValue() {
		return xmlValue;
	}

	@Override
	public String toString() {
		return xmlValue();
	}
	
}
