package com.brivanex.oms.automation;

import org.w3c.dom.NodeList;

/**
 * Order context for a task. Most state changes have a direct form and an OnExit form that is
 * applied when the automation finishes.
 */
public interface TaskContext extends OrderContext {

	/**
	 * Gets the task mnemonic for this task
	 * 
	 * @return the task mnemonic for this task
	 */
	public String getTaskMnemonic();
	
	/**
	 * Receives the task
	 * 
     * @throws IllegalTransitionException an illegal transition was attempted
     * @throws AutomationException an exception occured in the Automation
	 */
	public void receiveTask() throws IllegalTransitionException, AutomationException;
	
	/**
	 * Receives the task on exit
	 */
	public void receiveTaskOnExit() throws AutomationException;

	/**
	 * Sets complete on exit flag to true and sets the completion status of the task
	 * 
	 * @param completionStatus the completion status of the task
	 */
	public void completeTaskOnExit(String completionStatus) throws AutomationException;
	
    /**
     * Force assign task by storing the user name on the completion notify performed
     * on exit.
     * 
     * @param userName user name to force assign task
     * @throws IllegalTransitionException an illegal transition was attempted
     * @throws AutomationException an exception occurred in the Automation
     */
    public void assignTask(String userName) throws IllegalTransitionException, AutomationException;
    
    /**
     * Assign task on exit by storing the user name for completion notify performed
     * on exit.
     * 
     * @param userName user name to assign task
     * @throws AutomationException an exception occurred in the Automation
     */
    public void assignTaskOnExit(String userName) throws AutomationException;
	
    /**
     * Force suspend task by storing the reason on the completion notify performed
     * on exit.
     * 
     * @param reason reason to suspend task
     * @throws IllegalTransitionException an illegal transition was attempted
     * @throws AutomationException an exception occurred in the Automation
     */
    public void suspendTask(String reason) throws IllegalTransitionException, AutomationException;
    
    /**
     * Suspend task on exit by storing the reason for completion notify performed
     * on exit.
     * 
     * @param reason reason to suspend task
     * @throws AutomationException an exception occurred in the Automation
     */
    public void suspendTaskOnExit(String reason) throws AutomationException;

	/**
	 * Gets the completion status for the task
	 * 
	 * @return a String that has the completion status for the task
	 */
	public String getTaskCompletionStatus();
	
	/**
	 * Gets the order history ID
	 * @return the order history ID
	 */
	public long getOrderHistoryId();

    /**
     * Force accept a task
     * @throws IllegalTransitionException
     * @throws AutomationException
     */
    public void acceptTask() throws IllegalTransitionException, AutomationException;

	/**
	 * Force accept task on exit
	 * 
	 * @throws AutomationException an exception occured in the Automation
	 */
	public void acceptTaskOnExit() throws AutomationException;

    /**
     * Force fail a task
     * 
     * @param failureReason
     * @throws AutomationException
     */
    public void failTask(String failureReason) throws AutomationException;
    
    /**
     * Force fail a task on exit
     * 
     * @param failureReason
     * @throws AutomationException
     */
    public void failTaskOnExit(String failureReason) throws AutomationException;

    /**
     * Set ProcessException on exit of this task.
     * 
     * @param stopOnException
     * @param failOrderOnException
     * @throws AutomationException
     */
    public void setProcessExceptionOnExit(String stopOnException, boolean failOrderOnException)
        throws AutomationException;
    
	/**
	 * Returns the order data as it is at the given view, not the view of this context.
	 */
	public String getOrder(long viewId) throws AutomationException;
	
    /**
     * Call OTM from the system task with specified order data and return list of instructions.
     * 
     * @param orderNode order data
     * @param mnemonic  OTM mnemonic
     * @param table     OTM table
     * @param ruleLoop  Specify whether feature of executing same OTM group again should be enabled
     * @return instructions
     * @throws AutomationException 
     */
    public NodeList invokeOtm(
        NodeList orderNode,
        // Optional
        String mnemonic,
        // Optional
        String table,
        // Optional
        boolean ruleLoop) throws AutomationException;
    
    /**
     * Signals that the failure has been resolved - the task failure code is (or will be, as this method is
     * called on exit)
     * prevented from throwing the failure again, and the task is auto-completed with the status supplied.
     * 
     * @param completionStatus
     * @throws AutomationException
     */
    public void resolveFailure(String completionStatus) throws AutomationException;
    
    /**
     * Signals that the failure has been resolved - the task failure code is (or will be, as this method is
     * called on exit)
     * prevented from throwing the failure again, and the task is auto-completed with the status supplied.
     * 
     * @param completionStatus
     */
    public void resolveFailureOnExit(String completionStatus);

}
