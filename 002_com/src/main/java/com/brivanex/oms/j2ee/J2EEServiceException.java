/*
 * Checked exception that only classes in this package can construct.
 */
package com.brivanex.oms.j2ee;

public class J2EEServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	J2EEServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
