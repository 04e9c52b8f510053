package com.brivanex.oms;

/**
 * Exception thrown to denote that request is invalid.  
 *
 */
public class UnknownRequestException extends OMSException {
    
    /**
     * Constructs a UnknownRequestException object with the specified detail message.
     *
     * @param msg description of error
     */
    public UnknownRequestException(String msg) {
        // Always REQUEST_UNKNOWN (300), so callers can tell this case apart by code as well as by
        // type.
        super(OMSErrorCodes.REQUEST_UNKNOWN, msg);
    }
}
