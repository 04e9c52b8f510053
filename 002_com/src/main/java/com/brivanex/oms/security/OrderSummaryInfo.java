/*
 * Mutable holder for one order's summary fields; OrderViewAccessProvider.checkOrderSummaryAccess
 * receives a collection of these to decide which order ids the user may view. Every field starts
 * null, and each setter stores its argument as given, with no checks or conversion. The id,
 * priority and states are kept as text rather than typed values.
 */
package com.brivanex.oms.security;

import java.util.Date;
import java.util.Map;

public class OrderSummaryInfo {

	/**
	 * Held as text, in the same form as the orderId strings passed to OrderViewAccessProvider.
	 */
	private String orderId;
	private String cartridgeName;
	private String cartridgeVersion;
	private String orderType;
	private String orderSource;
	/**
	 * Kept next to targetOrderState, matching the state parameters of
	 * OrderViewAccessProvider.checkOrderAccess.
	 */
	private String orderState;
	private String targetOrderState;
	private String reference;
	private String priority;
	private String processStatus;
	/**
	 * Date objects are mutable, and the getters return the stored instance, so a caller's change
	 * to a returned date also changes this summary.
	 */
	private Date orderCreationDate;
	private Date orderCompletedDate;
	private Date expectedOrderCompletionDate;
	private Date expectedGracePeriodCompletionDate;
	/**
	 * Header name to value; null until setFlexibleHeaders is called.
	 */
	private Map<String,String> flexibleHeaders;
	/**
	 * Null unless setTaskInfo has been called.
	 */
	private TaskSummaryInfo taskInfo;
	
	public String getOrderId() {
		return orderId;
	}
	
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
	public String getCartridgeName() {
		return cartridgeName;
	}
	
	public void setCartridgeName(String cartridgeName) {
		this.cartridgeName = cartridgeName;
	}
	
	public String getCartridgeVersion() {
		return cartridgeVersion;
	}
	
	public void setCartridgeVersion(String cartridgeVersion) {
		this.cartridgeVersion = cartridgeVersion;
	}
	
	public String getOrderType() {
		return orderType;
	}
	
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	
	public String getOrderSource() {
		return orderSource;
	}
	
	public void setOrderSource(String orderSource) {
		this.orderSource = orderSource;
	}
	
	public String getOrderState() {
		return orderState;
	}
	
	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}
	
	public String getTargetOrderState() {
		return targetOrderState;
	}
	
	public void setTargetOrderState(String targetOrderState) {
		this.targetOrderState = targetOrderState;
	}
	
	public String getReference() {
		return reference;
	}
	
	public void setReference(String reference) {
		this.reference = reference;
	}
		
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getProcessStatus() {
		return processStatus;
	}
	
	public void setProcessStatus(String processStatus) {
		this.processStatus = processStatus;
	}
	
	public Date getOrderCreationDate() {
		return orderCreationDate;
	}
	
	public void setOrderCreationDate(Date orderCreationDate) {
		this.orderCreationDate = orderCreationDate;
	}
	
	public Date getOrderCompletedDate() {
		return orderCompletedDate;
	}
	
	public void setOrderCompletedDate(Date orderCompletedDate) {
		this.orderCompletedDate = orderCompletedDate;
	}

    public Date getExpectedGracePeriodCompletionDate() {
        return expectedGracePeriodCompletionDate;
    }
    
    public void setExpectedGracePeriodCompletionDate(Date expectedGracePeriodCompletionDate) {
        this.expectedGracePeriodCompletionDate = expectedGracePeriodCompletionDate;
    }

	public Date getExpectedOrderCompletionDate() {
		return expectedOrderCompletionDate;
	}
	
	public void setExpectedOrderCompletionDate(Date expectedOrderCompletionDate) {
		this.expectedOrderCompletionDate = expectedOrderCompletionDate;
	}

	public Map<String,String> getFlexibleHeaders() {
		return flexibleHeaders;
	}

	/**
	 * Stores the caller's map itself, so later changes to that map show through
	 * getFlexibleHeaders.
	 */
	public void setFlexibleHeaders(Map<String,String> flexibleHeaders) {
		this.flexibleHeaders=flexibleHeaders;
	}

	public TaskSummaryInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(TaskSummaryInfo taskInfo) {
		this.taskInfo = taskInfo;
	}


}
