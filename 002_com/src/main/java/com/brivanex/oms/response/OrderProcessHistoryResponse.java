/*
 * Carries the result of an order process history query as named parameters on the inherited
 * response: order ID, reference, order summary, cartridge and a list of task transitions.
 * toActivityLogs reads the order ID and the transition list back and turns each transition into
 * one ProcessHistoryLog. Each log combines the transition's timing and status with details of its
 * task and process. A BadParameterException while reading either parameter is logged as a warning,
 * and an empty set is returned.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.response.activitylog.ActivityLog;
import oracle.communications.ordermanagement.response.activitylog.ProcessHistoryLog;
import oracle.communications.ordermanagement.util.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Task History Response.
 */
public class OrderProcessHistoryResponse extends BaseResponse 
implements ActivityLog<ProcessHistoryLog> {

	private static final Log LOG = LogFactory.getLog(OrderProcessHistoryResponse.class);
	
    public OrderProcessHistoryResponse() {
        super("ORDER_PROCESS_HISTORY_RESPONSE");
    }
    
    public void setOrderID(long id) {
        setParameter("ORDER_ID", new Long(id));
    }
    public Long getOrderID() throws BadParameterException {
        return getParameterAsLong("ORDER_ID");
    }
    
    public void setReferenceNumber(String ref) {
        setParameter("REFERENCE",ref);
    }
    public String getReferenceNumber() throws BadParameterException {
        return getParameterAsString("REFERENCE");
    }

    public void setOrderSummary(OrderSummary orderSummary) {
        setParameter("ORDER_SUMMARY", orderSummary);
    }
    public OrderSummary getOrderSummary() throws BadParameterException {
    	Object value = getParameter("ORDER_SUMMARY");     
        // Checks the stored value's class explicitly, so a value of the wrong type surfaces as
        // BadParameterException rather than as a ClassCastException.
        if (!OrderSummary.class.isAssignableFrom(value.getClass())) {
            throw new BadParameterException("Parameter: ORDER_SUMMARY is not of type: OrderSummary");
        }
        return (OrderSummary)value;
    }
    /** Set a taskTransitionList property value.  It must be a taskTransactionList. */
    public void setTaskTransitionList( List taskTransitionList ) {
        setParameter("TASK_TRANSITION_LIST",taskTransitionList);
    }
    /** Get the taskTransitionList property value */
    public List getTaskTransitionList() throws BadParameterException { 
        // Returned as a raw List; toActivityLogs treats every element as a TaskTransition.
        return getParameterAsList("TASK_TRANSITION_LIST");
    }
    
    public CartridgeDef getCartridge() throws BadParameterException { 
        return getParameterAsCartridge("CARTRIDGE");
    }

    public void setCartridge(CartridgeDef cartridge) {
       setParameter("CARTRIDGE", cartridge);
    }   

	@Override
	public Set<ProcessHistoryLog> toActivityLogs() {
	
		final Set<ProcessHistoryLog> processHistoryLogs = new HashSet<>();
		try {
			// Both parameters are read before the loop, so a BadParameterException leaves the set
			// empty rather than partly filled.
			final long orderId = getOrderID();
			final List<TaskTransition> taskTransactionList = getTaskTransitionList();
			// The raw list is iterated as TaskTransition, so each element must be of that type for
			// the loop to proceed.
			for (final TaskTransition taskTransition : taskTransactionList) {
				final Task task = taskTransition.getTask();
				// The actual duration, held in milliseconds, is converted through
				// DateUtil.durationFromMillis; the task supplies its ID and description, and the
				// process supplies its description.
				final ProcessHistoryLog processHistoryLog =
					    new ProcessHistoryLog(orderId, taskTransition.getStartDate(), taskTransition.getOrderHistID(),
					        taskTransition.getCompleteDate(), taskTransition.getExpectedCompletionDate(),
					        DateUtil.durationFromMillis(taskTransition.getActualDuration()), task.getID(), task.getDescription(),
					        taskTransition.getComponentNodeIndex(), taskTransition.getProcess().getDescription(),
					        taskTransition.getTaskExecutionMode(), taskTransition.getStatus(), taskTransition.getStateID(),
					        taskTransition.getUser(), taskTransition.getWorkgroups());
				processHistoryLogs.add(processHistoryLog);
			}
		} catch (final BadParameterException ex) {
			LOG.warn(String.format("Unable to retrieve orderId/taskTransitionList from OrderProcessingHistoryResponse... [%s]",
					ex.getMessage()));
		}
		
		return processHistoryLogs;
	}

}
