package com.brivanex.oms.model.datadictionary;

public class DVNumeric extends DataValue {

	private String stringRepresentation = null;
	private double value;

	public DVNumeric(DataType dataType, double value) {
		super(dataType);
		this.value = value;
	}

	public DVNumeric(DataType dataType, String value) {
		super(dataType);
		if (value == null) {
			setNull(true);
		} else {
			try {
				this.value = Double.parseDouble(value);

				// If conversion has succeeded, the input must represent a number.
				stringRepresentation = value.trim();
			} catch (NumberFormatException ex) {
				throw new InvalidDataValue(value + " cannot be converted to a number", ex);
			}
		}
	}

	public DVNumeric(DataType dataType, long value) {
		super(dataType);
		this.value = value;
	}

	public double getDouble() {
		if (isNull()) {
			throw new InvalidDataValue("DVNumeric value is null");
		}
		return value;
	}

	/**
	 * Truncates toward zero, e.g. -2.7 becomes -2, and throws if the value is null.
	 */
	public long getLong() {
		return (long) getDouble();
	}

	public String toString() {
		if (isNull()) {
			return "";
		}

		// A value parsed from a string keeps its trimmed original text.
		if (stringRepresentation != null) {
			return stringRepresentation;
		}

		return String.valueOf(value);
	}

	// Equality compares only the numeric value, not the string representation.
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DVNumeric)) {
			return false;
		}
		DVNumeric other = (DVNumeric) o;
		// Compares with ==, so NaN never equals itself, while 0.0 and -0.0 are equal despite
		// having different hash codes.
		return this.value == other.value;
	}

	// The hash code is derived only from the numeric value.
	public int hashCode() {
		int result = 17;
		long f = Double.doubleToLongBits(value);
		result = 37 * result + (int)(f ^ (f >>> 32));
		return result;
	}
}
