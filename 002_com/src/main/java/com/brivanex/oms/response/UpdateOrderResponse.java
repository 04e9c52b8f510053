/*
 * Carries the result of an order update: order, history and view IDs, view mnemonic, remarks and
 * two flags live in the inherited parameter store under fixed keys, while the updated Order itself
 * sits in a plain field. The has methods let callers test whether an optional parameter was set
 * before calling a getter that declares BadParameterException.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.request.BadParameterException;

import java.util.List;

public class UpdateOrderResponse extends BaseResponse {
    private static final long serialVersionUID = 3978985483462587955L;

    /**
     * Held outside the parameter store, so it is reached only through getResponseOrder and
     * setResponseOrder.
     */
    private Order order;

    public UpdateOrderResponse() {
        this("UPDATE_ORDER_RESPONSE");
    }

    /**
     * Lets subclasses supply their own response name while keeping these accessors.
     */
    public UpdateOrderResponse(String responseName) {
        super(responseName);
    }

    public void setOrderID(long orderID) {
        // ORDER_ID and ORDER_HIST_ID are stored as boxed Long values so getParameterAsLong can
        // read them back.
        setParameter("ORDER_ID", new Long(orderID));
    }

    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }

    public void setOrderHistID(long id) {
        setParameter("ORDER_HIST_ID", new Long(id));
    }

    public Long getOrderHistID() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }

    /**
     * Tests presence only, so a caller can avoid the getter's declared exception when the history
     * ID is optional.
     */
    public boolean hasOrderHistID() {
        return hasParameter("ORDER_HIST_ID");
    }

    public void setOrderViewID(long orderViewID) {
        setParameter("ORDER_VIEW_ID", orderViewID);
    }

    public Long getOrderViewID() throws BadParameterException {
        return getParameterAsLong("ORDER_VIEW_ID");
    }

    public boolean hasOrderViewID() {
        return hasParameter("ORDER_VIEW_ID");
    }

    public void setOrderViewMnemonic(String orderViewMnemonic) {
        setParameter("ORDER_VIEW_MNEMONIC", orderViewMnemonic);
    }

    public String getOrderViewMnemonic() throws BadParameterException {
        return getParameterAsString("ORDER_VIEW_MNEMONIC");
    }

    public boolean hasOrderViewMnemonic() {
        return hasParameter("ORDER_VIEW_MNEMONIC");
    }

    /**
     * Returns a raw List with no element type checked here.
     */
    public List getRemarkList() throws BadParameterException {
        return getParameterAsList("REMARK_LIST");
    }

    public void setRemarkList(List l) {
        setParameter("REMARK_LIST", l);
    }
    public void setAddThread(boolean addT){
        setParameter("ADD_THREAD", addT);
    }
    public Boolean getAddThread() throws BadParameterException{
        return getParameterAsBoolean("ADD_THREAD");
    }

    public Order getResponseOrder() {
        return order;
    }


    public void setResponseOrder(Order order) {
        this.order = order;
    }

    public void setCompensationTaskAvailable(boolean available) throws BadParameterException {
        setParameter("COMPENSATION_TASK_AVAILABLE", Boolean.valueOf(available));
    }

    /**
     * Returns the stored flag when present, so an explicit false reads back as false.
     */
    public boolean isCompensationTaskAvailable() throws BadParameterException {
        if(hasParameter("COMPENSATION_TASK_AVAILABLE")){
            return getParameterAsBoolean("COMPENSATION_TASK_AVAILABLE").booleanValue();
        }
        else{
            // defaults to available when the parameter was never set
            return true;
        }
            
    }

}
