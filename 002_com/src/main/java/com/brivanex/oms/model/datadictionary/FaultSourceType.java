/*
 * Fixed set of fault sources. Each carries a display string that is both its option value and its
 * description, and a static map turns that string back into its constant.
 */
package com.brivanex.oms.model.datadictionary;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

public enum FaultSourceType implements HTMLOptionValue {

    NONE("None"),
    ORDER("Order"),
    ORDER_ITEM("Order Item"),
    TASK("Task");
	
	/**
	 * NONE is left out, so only ORDER, ORDER_ITEM and TASK are offered for selection.
	 */
	private static final EnumSet<FaultSourceType> SELECTABLE_OPTIONS = EnumSet.of(ORDER, ORDER_ITEM, TASK);
	private static final Map<String, FaultSourceType> lookup;
	
	private String value;
	
	static {
		lookup = new HashMap<String, FaultSourceType>();
		for (FaultSourceType fault : EnumSet.allOf(FaultSourceType.class)) {
			lookup.put( fault.getValue(), fault );
		}
	}

	FaultSourceType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getDescription(Locale locale) {
		// TODO: Shouldn't user Resource Bundle for localization?
		return value;
	}
	
	/**
	 * Exact, case-sensitive match on the display string: "Order Item" gives ORDER_ITEM, and
	 * unknown text or null gives null.
	 */
	public static FaultSourceType getFaultSourceType(String value) {
		return lookup.get( value );
	}

	public static EnumSet<FaultSourceType> getSelectableOptions() {
		return SELECTABLE_OPTIONS;
	}
}
