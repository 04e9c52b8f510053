/*
 * A numeric value that currency formatting and parsing treat as money.
 */
package com.brivanex.oms.model.datadictionary;

public class DVCurrency extends DVNumeric {

	public DVCurrency(DataType dataType, double value) {
		super(dataType, value);
	}

	public DVCurrency(DataType dataType, String value) {
		super(dataType, value);
	}

}
