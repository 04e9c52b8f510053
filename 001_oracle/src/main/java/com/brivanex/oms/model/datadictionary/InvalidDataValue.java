/*
 * Unchecked exception carrying an optional message and cause; callers need not declare it.
 */
package com.brivanex.oms.model.datadictionary;

public class InvalidDataValue extends RuntimeException {

	public InvalidDataValue(String message) {
		super(message);
	}

	public InvalidDataValue(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidDataValue() {
	}

}
