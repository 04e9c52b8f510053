/*
 * Thrown when a filter value cannot be parsed; it passes its message to OMSException with the
 * fixed code 302.
 */
package com.brivanex.oms.model.filter;

import com.brivanex.oms.OMSException;

public class FilterCreationException extends OMSException {
	private static final long serialVersionUID = -6895754602697859914L;

    public FilterCreationException(String message) {
        super(302, message);
    }
}
