/*
 * Mutable holder for one task's summary values, filled through setters and read through getters
 * with no checks or defaults. Every field starts as null until set, and the two Date fields keep
 * the very object passed in, so later changes to that Date show through this bean.
 */
package com.brivanex.oms.security;

import java.util.Date;

public class TaskSummaryInfo {

	private String taskMnemonic;
	private String taskState;
	private String orderHistId;
	private Date taskStartDate;
	/**
	 * Held as plain text, with no conversion to or check against an execution mode type.
	 */
	private String executionMode;  
	private Date expectedTaskCompletionDate;
	private String viewMnemonic;

	
	public String getTaskMnemonic() {
		return taskMnemonic;
	}

	public void setTaskMnemonic(String taskMnemonic) {
		this.taskMnemonic = taskMnemonic;
	}

	public String getTaskState() {
		return taskState;
	}

	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}

	public String getOrderHistId() {
		return orderHistId;
	}

	public void setOrderHistId(String orderHistId) {
		this.orderHistId = orderHistId;
	}

	public Date getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(Date taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public String getExecutionMode() {
		return executionMode;
	}

	public void setExecutionMode(String executionMode) {
		this.executionMode = executionMode;
	}

	public Date getExpectedTaskCompletionDate() {
		return expectedTaskCompletionDate;
	}

	public void setExpectedTaskCompletionDate(Date expectedTaskCompletionDate) {
		this.expectedTaskCompletionDate = expectedTaskCompletionDate;
	}

	public String getViewMnemonic() {
		return viewMnemonic;
	}

	public void setViewMnemonic(String viewMnemonic) {
		this.viewMnemonic = viewMnemonic;
	}


}
