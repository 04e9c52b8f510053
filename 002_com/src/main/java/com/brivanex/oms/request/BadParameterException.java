package com.brivanex.oms.request;

/**
 * Thrown when a request or response parameter is missing, null or of the wrong type.
 */
public class BadParameterException extends Exception {

    private static final long serialVersionUID = -4436215906318562173L;

    public BadParameterException(final String msg) {
        super(msg);
    }

    public BadParameterException(final String msg, final Throwable cause) {
        // Keeps the underlying failure, such as a ClassCastException, as the cause.
        super(msg, cause);
    }
}
