/*
 * Stores the data of an order processing response as named parameters on the inherited response,
 * under a response name given by the caller, so one class serves several kinds of response. Each
 * field has a setter that stores a value under a fixed key and a getter that reads it back through
 * a typed accessor declaring BadParameterException. Optional fields also have a has method to
 * check for the key first. A few getters depart from this pattern: getProcessStatus swallows
 * errors and returns null, getWorkgroups returns an empty collection when unset, and
 * getOrderDataAndTemplate and getExpectedDuration read the raw value and cast it.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.BadParameterException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.xmlbeans.GDuration;

/**
 * This class contains the data of an order processing response.
 */
public class OrderProcessingResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;

    /**
     * The name is passed unchanged to the inherited constructor; the caller decides which
     * processing response this is.
     */
    public OrderProcessingResponse(String responseName) {
        super(responseName);
    }

    /**
     * @param id
     */
    public void setOrderID(long id) {
        // Boxed to Long before storage, as are the history and view IDs below.
        setParameter("ORDER_ID", new Long(id));
    }
    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
    
    /**
     * @param id
     */
    public void setOrderHistID(long id) {
        setParameter("ORDER_HIST_ID", new Long(id));
    }
    public Long getOrderHistID() throws BadParameterException {
        return getParameterAsLong("ORDER_HIST_ID");
    }
    
    /**
     * @param acceptedUserName
     */
    public void setAcceptedUserName(String acceptedUserName){
         setParameter("ACCEPTED_USER_NAME", acceptedUserName);
    }
    public String getAcceptedUserName() throws BadParameterException{
        // Use hasAcceptedUserName, further down, to test for the value before reading it.
        return getParameterAsString("ACCEPTED_USER_NAME");
    }
    
    
    public void setOrderViewID(long id) {
        setParameter("ORDER_VIEW_ID", new Long(id));
    }
    public Long getOrderViewID() throws BadParameterException {
        return getParameterAsLong("ORDER_VIEW_ID");
    }
    
   
    /**
     * @param input
     */
    public void setOrderViewMnemonic(String input){
         setParameter("ORDER_VIEW_MNEMONIC", input);
    }
    public String getOrderViewMnemonic() throws BadParameterException{
        return getParameterAsString("ORDER_VIEW_MNEMONIC");
    }
    
    /**
     * @param orderSource The orderSource to set.
     */
    public void setOrderSource(OrderSource orderSource) {
         setParameter("ORDER_SOURCE", orderSource);
    }
    
    public OrderSource getOrderSource() throws BadParameterException{
        return getParameterAsOrderSource("ORDER_SOURCE");
    }
    /**
     * @param orderType The orderType to set.
     */

    public void setOrderType(OrderType orderType) {
		setParameter("ORDER_TYPE", orderType); 
    }
    
    public OrderType getOrderType() throws BadParameterException{
        return getParameterAsOrderType("ORDER_TYPE");
    }
    
    /**
     * @param state The state to set.
     */
    public void setState(State state) {
		setParameter("STATE", state);    
    }
    
    public State getState() throws BadParameterException{
        // State is the platform's State type, which is distinct from the OrderState.Type values
        // used for the current and target states.
        return getParameterAsState("STATE");
    }
     
    /**
     * @param reference The reference to set.
     */
    public void setReference(String reference) {
		setParameter("REFERENCE", reference);    
    }
    
    public String getReference() throws BadParameterException{
        return getParameterAsString("REFERENCE");
    }
    
    public boolean hasReference() {
        return hasParameter("REFERENCE");
    }    
    
    /**
     * @param priority The priority to set.
     */
    public void setPriority(short priority) {
		// Both overloads store under PRIORITY; the primitive form is autoboxed, so both store the
		// same Short type for non-null input.
		setParameter("PRIORITY", priority);    
    }
    
    public void setPriority(Short priority) {
		setParameter("PRIORITY", priority);    
    }
    
    public Short getPriority() throws BadParameterException{
        return getParameterAsShort("PRIORITY");
    }
    
    public boolean hasPriority() {
        return hasParameter("PRIORITY");
    }
    
    /**
     * @return the creation date
     */
    public Date getCreationDate() throws BadParameterException {
        return getParameterAsDate("CREATION_DATE");
    }
    /**
     * The creation date has no has method, so callers read it directly.
     */
    public void setCreationDate(Date value) {
        setParameter("CREATION_DATE", value);
    }
    
    /**
     * @param orderState
     */
    public void setCurrentOrderState(OrderState.Type orderState) {
		// The key is mixed-case, unlike most keys here; getCurrentOrderState must use the same
		// spelling to find the value.
		setParameter("CurrentOrderState", orderState);  
    }
    
    public OrderState.Type getCurrentOrderState() throws BadParameterException{
        return getParameterAsOrderState("CurrentOrderState");
    }

    /**
     * @param orderState
     */
    public void setTargetOrderState(OrderState.Type orderState) {
		// Uses the same OrderState.Type form as the current state but is kept under its own key,
		// TargetOrderState.
		setParameter("TargetOrderState", orderState);  
    }
    
    public OrderState.Type getTargetOrderState() throws BadParameterException{
        return getParameterAsOrderState("TargetOrderState");
    }    
    
     
    public void setTask(String taskMnemonic) {
        // Holds the task mnemonic rather than a task object; the getter returns that string.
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
         // The key CompensatedTask is also read by getCompensatedTask and hasCompensatedTask
         // below, and all three must spell it identically.
         setParameter("CompensatedTask", compensatedTask);
    }
    
    public void setOrderDataAndTemplate(Order order){
        setParameter("ORDER_DATA_AND_TEMPLATE",order);
    }
    
    public Order getOrderDataAndTemplate() throws BadParameterException {
        // The raw value is checked against Order explicitly, so a value of another type raises
        // BadParameterException instead of a ClassCastException.
        Object value = getParameter("ORDER_DATA_AND_TEMPLATE");     
        if (!Order.class.isAssignableFrom(value.getClass())) {
            throw new BadParameterException("Parameter: ORDER is not of type: Order");
        }
        return (Order)value;
    }
    
    public boolean hasOrderDataAndTemplate() {
        return hasParameter("ORDER_DATA_AND_TEMPLATE");
    }    
    
    public CompensatedTask getCompensatedTask() throws BadParameterException { 
        return getParameterAsCompensatedTask("CompensatedTask");
    }
    
    public boolean hasCompensatedTask(){
        return hasParameter("CompensatedTask");
    }

    public void setView(String view) {
        // A null view is ignored, which leaves any view set earlier in place and hasView
        // unchanged.
        if(view != null){
        	setParameter("View", view);
        }
    }

    public boolean hasView() {
        return hasParameter("View");
    }

    public String getView() throws BadParameterException { 
        return getParameterAsString("View");
    }
    
    /**
     * The expected completion and start dates, the expected duration and the requested delivery
     * date each have a has method, so callers can test for them before reading.
     */
    public boolean hasExpectedOrderCompletionDate(){
    	return hasParameter("EXPECTED_ORDER_COMPLETION_DATE");
    }
    public void setExpectedOrderCompletionDate(Date expectedOrderCompletionDate){
    	setParameter("EXPECTED_ORDER_COMPLETION_DATE", expectedOrderCompletionDate);
    }
    public Date getExpectedOrderCompletionDate() throws BadParameterException{
    	return getParameterAsDate("EXPECTED_ORDER_COMPLETION_DATE");
    }
    
    public boolean hasExpectedStartDate(){
    	return hasParameter("EXPECTED_START_DATE");
    }
    public void setExpectedStartDate(Date val){
    	setParameter("EXPECTED_START_DATE", val);
    }
    public Date getExpectedStartDate() throws BadParameterException{
    	return getParameterAsDate("EXPECTED_START_DATE");
    }

    public boolean hasExpectedDuration(){
    	return hasParameter("EXPECTED_DURATION");
    }
    public void setExpectedDuration(GDuration val){
    	setParameter("EXPECTED_DURATION", val);
    }
    public GDuration getExpectedDuration() throws BadParameterException{
    	// Unlike the other getters, this casts the raw value directly, so a value of another type
    	// fails with ClassCastException rather than BadParameterException.
    	return (GDuration)getParameter("EXPECTED_DURATION");
    }

    public boolean hasRequestedDeliveryDate(){
    	return hasParameter("REQUESTED_DELIVERY_DATE");
    }
    public void setRequestedDeliveryDate(Date val){
    	setParameter("REQUESTED_DELIVERY_DATE", val);
    }
    public Date getRequestedDeliveryDate() throws BadParameterException{
    	return getParameterAsDate("REQUESTED_DELIVERY_DATE");
    }
    
    /**
     * @return whether the order key is set
     */
    public boolean hasOrderKey() {
        return hasParameter("ORDER_KEY");
    }
    public void setOrderKey(String keyValue) {
		setParameter("ORDER_KEY", keyValue);
    }
    public String getOrderKey() throws BadParameterException {
        return getParameterAsString("ORDER_KEY");
    }
    
    /** Set the process status mnemonic to return in the response */
    public void setProcessStatus(String processStatus) {
		setParameter("PROCESS_STATUS_MNEMONIC", processStatus);
    }
    /** Return the process status mnemonic. */
    public String getProcessStatus() {
    	// Stays null when the key is absent or the typed read fails; a failure is only printed,
    	// never rethrown, so callers see no exception.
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
    /** Check if the process status is set in the response. */
    public boolean hasProcessStatus() {
        // Backs getProcessStatus, which reads the mnemonic only when this returns true.
        return hasParameter("PROCESS_STATUS_MNEMONIC");
    }
    
	public boolean hasAcceptedUserName() {
		return hasParameter("ACCEPTED_USER_NAME");
	}
	
	public void setWorkgroups( final Collection<Workgroup> workgroups ) {
		setParameter("TASK_WORKGROUP_SET", workgroups);
	}
	@SuppressWarnings("unchecked")
    public Collection<Workgroup> getWorkgroups() throws BadParameterException {
		// Without the key, an empty list is returned rather than an exception; with it, callers
		// get a read-only view over the stored collection.
		if (hasParameter("TASK_WORKGROUP_SET") ) {
			// The cast to Collection<Workgroup> is unchecked, so the element type is not verified
			// here.
			return Collections.unmodifiableCollection(getParameterAsCollection("TASK_WORKGROUP_SET"));
		} else {
			return Collections.<Workgroup>emptyList();
		}
	}
	
}
