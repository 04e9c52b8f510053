/*
 * Stores a yes/no value. "Yes", "Y" and "true" (any case) mean true, "No", "N" and "false" mean
 * false, empty or null text means a null value, and any other text throws InvalidDataValue.
 */
package com.brivanex.oms.model.datadictionary;

import org.apache.commons.lang3.StringUtils;

public class DVBoolean extends DataValue {

	private static final String Y = "Y";
	private static final String N = "N";
	private static final String YES = "Yes";
	private static final String NO = "No";
	private static final String TRUE = Boolean.TRUE.toString();
	private static final String FALSE = Boolean.FALSE.toString();

	private boolean value;

	public DVBoolean(DataType dataType, String value) {
		super(dataType);
		if (StringUtils.isEmpty(value)) {
			setNull(true);
		} else if (YES.equalsIgnoreCase(value) || Y.equalsIgnoreCase(value) || TRUE.equalsIgnoreCase(value)) {
			this.value = true;
		} else if (NO.equalsIgnoreCase(value) || N.equalsIgnoreCase(value) || FALSE.equalsIgnoreCase(value)) {
			this.value = false;
		} else {
			throw new InvalidDataValue(value + " does not equal " + YES + " or " + NO);
		}
	}

	public DVBoolean(DataType dataType, boolean value) {
		super(dataType);
		this.value = value;
	}

	/**
	 * Reading a null value throws rather than returning a default.
	 */
	public boolean getValue() {
		if (isNull()) {
			throw new InvalidDataValue("DVBoolean value is null");
		}
		return value;
	}

	public String toString() {
		if (isNull()) {
			return "";
		}
		// Output is always "Yes" or "No", whichever spelling was parsed.
		return value ? YES : NO;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DVBoolean)) {
			return false;
		}
		DVBoolean other = (DVBoolean) o;
		// A null instance equals only another null instance.
		return this.isNull() ? other.isNull() : this.value == other.value;
	}

	public int hashCode() {
		int result = 17;
		// Only the boolean is hashed. A null instance keeps its default false, so it hashes like
		// false.
		result = 37 * result + (value ? 0 : 1);
		return result;
	}
}
