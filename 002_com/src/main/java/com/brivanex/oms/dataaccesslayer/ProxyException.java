package com.brivanex.oms.dataaccesslayer;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.OrderNotFoundException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Proxy exeption.
 * 
 */
public class ProxyException extends Exception {
	private static final long serialVersionUID = -6122425871789289536L;
	private static final Log LOG = LogFactory.getLog(ProxyException.class);
	
    /**
     * Nested exception.
     * 
     */
    private Throwable cause = null;

    /**
     * List of errorcodes to which Proxy converts exception with cause=SQLException and
     * errorcode=[one of the ORDER_NOT_FOUND_ERRORCODES] to OrderNotFoundException
     */
    private final static int [] ORDER_NOT_FOUND_ERRORCODES = new int [] {DbErrorCodes.ORDER_NOT_FOUND,DbErrorCodes.ORD_BUSY};

    /**
     * Creates new proxy exception.
     * 
     * @param reason
     *            explanation
     * @param cause
     *            nested exception
     */
    public ProxyException(String reason, Throwable cause) {
        // Only the reason goes to Exception, and the cause is kept locally.
        super(reason);
        this.cause = cause;
    }

    /**
     * Gets cause of current Proxy exception - nested SQL exception.
     * 
     * @return cause for this error
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * Prints stack trace to the print writer.
     *
     * @param s
     *            print writer to be used
     */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);

        if (cause != null) {
            s.println("Nested Exception:");
            cause.printStackTrace(s);
        }
    }

    /**
     * Returns the message.
     *
     * @return message including nested exceptoin message
     */
    public String getMessage() {
        String msg = super.getMessage();

        if (cause != null) {
            // No separator is inserted, so the nested message follows the reason directly.
            msg += "Nested Exception: " + cause.getMessage();
        }

        return msg;
    }

    /**
     * Prints stack trace to stderr.
     */
    public void printStackTrace() {
        super.printStackTrace();

        if (cause != null) {
            System.err.println("Nested Exception:");
            cause.printStackTrace();
        }
    }

    /**
     * Prints stack trace to the print stream.
     *
     * @param s
     *            print stream to be used
     */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);

        if (cause != null) {
            s.println("Nested Exception:");
            cause.printStackTrace(s);
        }
    }

    /**
     * Returns the exception message.
     *
     * @return messge including nested exception
     */
    public String toString() {
        String msg = super.toString();

        if (cause != null) {
            msg += "Nested Exception: " + cause.toString();
        }

        return msg;
    }

    /**
     * Converts Proxy exeption to typed OMSException subclass.
     * 
     * @param proxyEx
     *            ProxyException raised by Proxy with or without cause - nested SQL exception.
     * @throws OMSException
     *            OMSException thrown if mapping could be made
     */
    public static void convertProxyException(ProxyException proxyEx) throws OMSException {
        // Returns normally when no mapping applies, so callers must still deal with the original
        // exception themselves.
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException)cause;
            // Matches only when the cause itself is an SQLException; exceptions wrapped deeper are
            // not examined.
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                LOG.error(cause.getMessage(), cause);
                throw new OrderNotFoundException(sqlCause.getMessage());
            }
        }
    }

    /**
     * Checks errorcode from SQL Exception against list of errorcodes and returns true if there's a match 
     * @param exc exception to check
     * @param errorCodes errorcodes list to match
     * @return true if errorcode from SQL Exception matches one on the list
     */
    public static boolean isOneOf(SQLException exc, int [] errorCodes) {
        // An empty errorCodes array always gives false.
        int errorCode = exc.getErrorCode();
        for (int element : errorCodes) {
            if (errorCode == element) {
                return true;
            }
        }

        return false;
    }

}
