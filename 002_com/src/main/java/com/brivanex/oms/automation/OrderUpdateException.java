package com.brivanex.oms.automation;

/**
 * Thrown when an automation fails to update the data of an order (data update, remark or
 * attachment).
 */
public class OrderUpdateException extends Exception {

    /**
     * Fixed so serialized instances stay compatible when the class is rebuilt.
     */
    private static final long serialVersionUID = 5198765620344812459L;

    public OrderUpdateException(String msg) {
        super(msg);
    }

    public OrderUpdateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
