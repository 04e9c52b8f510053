package com.brivanex.oms.request;

import com.brivanex.oms.model.order.Status;

/**
 * {@link Request} instance to set the exception flag of the order.
 */
public class SetExceptionRequest extends BaseRequest {
    /**
     * Creates new SetExceptionRequest with unspecified parameters.
     * 
     * @param clientType
     *            client tier type.
     * @param userID
     *            same as user ID.
     */
    public SetExceptionRequest(int clientType, String userID) {
        super(RequestNameKeys.SET_EXCEPTION_REQUEST, userID, clientType);
    }

    /**
     * Creates new SetExceptionRequest with all the required fields set.
     * 
     * @param clientType
     *            client tier type.
     * @param userID
     *            same as user ID.
     * @param orderID
     *            same as order ID.
     * @param orderHistoryID
     *            same as order history ID.
     * @param status
     *            same as order status.
     */
    public SetExceptionRequest(int clientType, String userID, long orderID,
                               long orderHistoryID, Status status) {
        this(clientType, userID);
        setOrderID(orderID);
        // Both IDs are boxed as Long. The getters read them back with getParameterAsLong.
        setOrderHistID(orderHistoryID);
        setStatus(status);
    }

    public void setOrderID(long id) {
        // Parameter keys in this class are literals, not RequestParameterKeys constants.
        setParameter("ORDER_ID", new Long(id));
    }

    public long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }

    public void setOrderHistID(long id) {
        setParameter("ORDER_HIST_ID", new Long(id));
    }

    public long getOrderHistID() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }

    public void setStatus(Status status) {
        setParameter("STATUS", status);
    }

    public Status getStatus() throws BadParameterException {
        // This is a plain cast. It throws ClassCastException if STATUS holds anything other than a
        // Status.
        return (Status)getParameter("STATUS");
    }

    /**
     * The mnemonic is stored under its own key, separate from STATUS. Setting one leaves the other
     * as it was.
     */
    public void setStatusMnemonic(String mnemonic) {
        setParameter("STATUS_MNEMONIC", mnemonic);
    }

    public String getStatusMnemonic() throws BadParameterException {
        return getParameterAsString("STATUS_MNEMONIC");
    }
}
