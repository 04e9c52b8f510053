/*
 * OMSException with code 231 for a modified order. It carries the order ID, order history ID and
 * view ID, plus an optional reference and priority, and all of these can still be set after
 * construction.
 */
package com.brivanex.oms.handler;

import com.brivanex.oms.OMSException;

public class OrderModifiedException extends OMSException {

    /**
     * -1 marks an ID that was not supplied, as with the message-only constructor; reference and
     * priority stay null unless they are given.
     */
    private long            orderID     = -1;
    private long            orderHistID = -1;
    private long            viewID      = -1;
    private String          reference   = null;
    private Short           priority    = null;

    public OrderModifiedException(final long orderID, final long orderHistID, final long viewID, final String message) {
        super(231, message);
        this.orderID = orderID;
        this.orderHistID = orderHistID;
        this.viewID = viewID;
    }

    public OrderModifiedException(final long orderID, final long orderHistID, final long viewID, final String message, final String reference, final Short priority) {
        // Delegates so that the code and the IDs are set exactly as in the four-argument form,
        // then adds the reference and the priority.
        this(orderID, orderHistID, viewID, message);
        this.reference = reference;
        this.priority = priority;
    }

    public OrderModifiedException(final String message) {
        super(231, message);
    }

    public long getOrderID() {
        return orderID;
    }

    public void setOrderID(final long orderID) {
        this.orderID = orderID;
    }

    public void setOrderHistID(final long orderHistID) {
        this.orderHistID = orderHistID;
    }

    public long getOrderHistID() {
        return orderHistID;
    }

    public long getViewID() {
        return viewID;
    }

    public void setViewID(final long viewID) {
        this.viewID = viewID;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(final String Ref) {
        this.reference = Ref;
    }

    public Short getPriority() {
        return priority;
    }

    public void setPriority(final Short Priority) {
        this.priority = Priority;
    }

}
