/*
 * Order management exception for security failures: the one-argument form uses the NOT_AUTHORIZED
 * code, while the other form accepts any status.
 */
package com.brivanex.oms.security;

import com.brivanex.oms.OMSErrorCodes;
import com.brivanex.oms.OMSException;

public class OMSSecurityException extends OMSException {

	public OMSSecurityException(String message) {
		super(OMSErrorCodes.NOT_AUTHORIZED, message);
	}
	
	public OMSSecurityException(int status, String message) {
		super(status, message);
	}

}
