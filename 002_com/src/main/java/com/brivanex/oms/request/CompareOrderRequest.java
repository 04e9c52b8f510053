/*
 * Order transition request naming a source order and a target order to compare, plus the view to
 * compare them in, given either by ID or by mnemonic and checked with the matching has method.
 */
package com.brivanex.oms.request;

public class CompareOrderRequest extends OrderTransitionRequest {
    
    public CompareOrderRequest(int clientType, String userID) {
        super(RequestNameKeys.COMPARE_ORDER_REQUEST, clientType, userID);
    }

    public void setSourceOrderID(long id) {
        setParameter("SOURCE_ORDER_ID", new Long(id));
    }

    public long getSourceOrderID() throws BadParameterException {
        return getParameterAsLong("SOURCE_ORDER_ID");
    }

    public void setTargetOrderID(long id) {
        setParameter("TARGET_ORDER_ID", new Long(id));
    }

    public long getTargetOrderID() throws BadParameterException {
        return getParameterAsLong("TARGET_ORDER_ID");
    }

    /**
     * The long overload boxes to Long, so getViewID reads it back; unlike
     * BaseOrderRequest.getOrderViewID, no range check is made on the value.
     */
    public void setViewID(long id) {
        setParameter("ORDER_VIEW_ID", id);
    }

    public long getViewID() throws BadParameterException {
        return getParameterAsLong("ORDER_VIEW_ID");
    }

    public boolean hasViewID() {
        return hasParameter("ORDER_VIEW_ID");
    }

    public void setViewMnemonic(String mnemonic) {
        setParameter("ORDER_VIEW_MNEMONIC", mnemonic);
    }

    public String getViewMnemonic() throws BadParameterException {
        return getParameterAsString("ORDER_VIEW_MNEMONIC");
    }

    public boolean hasViewMnemonic() {
        return hasParameter("ORDER_VIEW_MNEMONIC");
    }

}
