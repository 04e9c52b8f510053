/*
 * Reports an order's processing details: IDs, view, source and type, states, priority, dates,
 * task, cartridge, compensated task, workgroups and the order itself. Each detail is stored under
 * its own key in the inherited parameter map. Getters read back through the typed BaseResponse
 * accessors, so an unset value throws BadParameterException. The matching has methods let callers
 * test for a value first. A few getters differ: getProcessStatus returns null, getWorkgroups
 * returns an empty collection, and getExpectedDuration casts without a type check.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.request.BadParameterException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.State;

import org.apache.xmlbeans.GDuration;

public class OrderProcessingResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    public OrderProcessingResponse(String responseName) {
        super(responseName);
    }

    public void setOrderID(long id) {
        // Boxed to Long so that getOrderID's Long type check passes.
        setParameter("ORDER_ID", new Long(id));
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

    public void setAcceptedUserName(String acceptedUserName) {
        setParameter("ACCEPTED_USER_NAME", acceptedUserName);
    }

    public String getAcceptedUserName() throws BadParameterException {
        return getParameterAsString("ACCEPTED_USER_NAME");
    }

    public void setOrderViewID(long id) {
        setParameter("ORDER_VIEW_ID", new Long(id));
    }

    public Long getOrderViewID() throws BadParameterException {
        return getParameterAsLong("ORDER_VIEW_ID");
    }

    public void setOrderViewMnemonic(String view) {
        setParameter("ORDER_VIEW_MNEMONIC", view);
    }

    public String getOrderViewMnemonic() throws BadParameterException {
        return getParameterAsString("ORDER_VIEW_MNEMONIC");
    }

    public void setOrderSource(OrderSource orderSource) {
        setParameter("ORDER_SOURCE", orderSource);
    }

    public OrderSource getOrderSource() throws BadParameterException {
        return getParameterAsOrderSource("ORDER_SOURCE");
    }

    public void setOrderType(OrderType orderType) {
        setParameter("ORDER_TYPE", orderType);
    }

    public OrderType getOrderType() throws BadParameterException {
        return getParameterAsOrderType("ORDER_TYPE");
    }

    public void setState(State state) {
        setParameter("STATE", state);
    }

    public State getState() throws BadParameterException {
        return getParameterAsState("STATE");
    }

    public void setReference(String reference) {
        setParameter("REFERENCE", reference);
    }

    public String getReference() throws BadParameterException {
        return getParameterAsString("REFERENCE");
    }

    public boolean hasReference() {
        return hasParameter("REFERENCE");
    }

    public void setPriority(short priority) {
        // The short overload of setParameter boxes to Short, which getPriority requires. An int
        // stored under PRIORITY would fail that check.
        setParameter("PRIORITY", priority);
    }

    /**
     * Passing null stores null, so hasPriority then returns true while getPriority throws.
     */
    public void setPriority(Short priority) {
        setParameter("PRIORITY", priority);
    }

    public Short getPriority() throws BadParameterException {
        return getParameterAsShort("PRIORITY");
    }

    public boolean hasPriority() {
        return hasParameter("PRIORITY");
    }

    public Date getCreationDate() throws BadParameterException {
        return getParameterAsDate("CREATION_DATE");
    }

    public void setCreationDate(Date value) {
        setParameter("CREATION_DATE", value);
    }

    public void setCurrentOrderState(OrderState.Type orderState) {
        setParameter("CurrentOrderState", orderState);
    }

    /**
     * The state must have been stored as an OrderState.Type, or BadParameterException is thrown.
     */
    public OrderState.Type getCurrentOrderState() throws BadParameterException {
        return getParameterAsOrderState("CurrentOrderState");
    }

    public void setTargetOrderState(OrderState.Type orderState) {
        setParameter("TargetOrderState", orderState);
    }

    public OrderState.Type getTargetOrderState() throws BadParameterException {
        return getParameterAsOrderState("TargetOrderState");
    }

    /**
     * Stores only the task mnemonic string, not a Task object.
     */
    public void setTask(String taskMnemonic) {
        setParameter("TASK_MNEMONIC", taskMnemonic);
    }

    public String getTask() throws BadParameterException {
        return getParameterAsString("TASK_MNEMONIC");
    }

    public void setCartridge(CartridgeDef cartridge) {
        setParameter("CARTRIDGE", cartridge);
    }

    public CartridgeDef getCartridge() throws BadParameterException {
        return getParameterAsCartridge("CARTRIDGE");
    }

    public void setCompensatedTask(CompensatedTask compensatedTask) {
        setParameter("CompensatedTask", compensatedTask);
    }

    public void setOrderDataAndTemplate(Order order) {
        setParameter("ORDER_DATA_AND_TEMPLATE", order);
    }

    public Order getOrderDataAndTemplate() throws BadParameterException {
    	Object value = getParameter("ORDER_DATA_AND_TEMPLATE");
        // Does the same check as getParameterWithCheck, with its own message. Any subclass of
        // Order is accepted.
        if (!Order.class.isAssignableFrom(value.getClass()))
            throw new BadParameterException("Parameter: ORDER is not of type: Order"); 
        return (Order) value;
    }

    public boolean hasOrderDataAndTemplate() {
        return hasParameter("ORDER_DATA_AND_TEMPLATE");
    }

    public CompensatedTask getCompensatedTask() throws BadParameterException {
        return getParameterAsCompensatedTask("CompensatedTask");
    }

    public boolean hasCompensatedTask() {
        return hasParameter("CompensatedTask");
    }

    public void setView(String view) {
        // A null view is ignored, so hasView stays false or an earlier view is kept.
        if (view != null) {
            setParameter("View", view);
        }
    }

    public boolean hasView() {
        return hasParameter("View");
    }

    public String getView() throws BadParameterException {
        return getParameterAsString("View");
    }

    public boolean hasExpectedOrderCompletionDate() {
        return hasParameter("EXPECTED_ORDER_COMPLETION_DATE");
    }

    public void setExpectedOrderCompletionDate(Date expectedOrderCompletionDate) {
        setParameter("EXPECTED_ORDER_COMPLETION_DATE",
                expectedOrderCompletionDate);
    }

    public Date getExpectedOrderCompletionDate() throws BadParameterException {
        return getParameterAsDate("EXPECTED_ORDER_COMPLETION_DATE");
    }

    public boolean hasExpectedStartDate() {
        return hasParameter("EXPECTED_START_DATE");
    }

    public void setExpectedStartDate(Date val) {
        setParameter("EXPECTED_START_DATE", val);
    }

    public Date getExpectedStartDate() throws BadParameterException {
        return getParameterAsDate("EXPECTED_START_DATE");
    }

    public boolean hasExpectedDuration() {
        return hasParameter("EXPECTED_DURATION");
    }

    public void setExpectedDuration(GDuration val) {
        setParameter("EXPECTED_DURATION", val);
    }

    public GDuration getExpectedDuration() throws BadParameterException {
        // A value of another type fails here with ClassCastException, not BadParameterException.
        return (GDuration)getParameter("EXPECTED_DURATION");
    }

    public boolean hasRequestedDeliveryDate() {
        return hasParameter("REQUESTED_DELIVERY_DATE");
    }

    public void setRequestedDeliveryDate(Date val) {
        setParameter("REQUESTED_DELIVERY_DATE", val);
    }

    public Date getRequestedDeliveryDate() throws BadParameterException {
        return getParameterAsDate("REQUESTED_DELIVERY_DATE");
    }

    public boolean hasOrderKey() {
        return hasParameter("ORDER_KEY");
    }

    public void setOrderKey(String keyValue) {
        setParameter("ORDER_KEY", keyValue);
    }

    public String getOrderKey() throws BadParameterException {
        return (String) getParameterAsString("ORDER_KEY");
    }

    public void setProcessStatus(String processStatus) {
        setParameter("PROCESS_STATUS_MNEMONIC", processStatus);
    }

    public String getProcessStatus() {
        // Returns null when the status is unset. If a non-String value is stored, the exception is
        // printed and null is still returned.
        String processStatus = null;
        try {
            if (hasProcessStatus()) {
                processStatus = getParameterAsString("PROCESS_STATUS_MNEMONIC");
            }
        } catch (BadParameterException be) {
            be.printStackTrace();
        }
        return processStatus;
    }

    public boolean hasProcessStatus() {
        return hasParameter("PROCESS_STATUS_MNEMONIC");
    }

    public boolean hasAcceptedUserName() {
        return hasParameter("ACCEPTED_USER_NAME");
    }

    public void setWorkgroups(Collection<Workgroup> workgroups) {
        // The collection is stored as given. Later changes the caller makes to it show through the
        // view that getWorkgroups returns.
        setParameter("TASK_WORKGROUP_SET", workgroups);

    }

    public Collection<Workgroup> getWorkgroups() throws BadParameterException {
        // Wraps the stored value in an unmodifiable view. When the key is absent, returns the
        // shared empty list. A stored value that is not a Collection throws BadParameterException.
        if (hasParameter("TASK_WORKGROUP_SET"))
            return Collections.unmodifiableCollection(
                    getParameterAsCollection("TASK_WORKGROUP_SET"));
        else
            return Collections.EMPTY_LIST;
    }
}
