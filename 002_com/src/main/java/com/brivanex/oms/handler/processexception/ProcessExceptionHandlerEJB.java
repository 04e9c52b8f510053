/*
 * Builds the response that lists the process exceptions and active tasks for one order history
 * entry. process reads the order and history IDs, then loads the order to get its current task and
 * runs ProcessExceptionProxy. It turns the task's fallouts and the proxy's two cursors into a
 * ProcessExceptionResponse. The IDs, the proxy and both cursors are held in instance fields, so
 * process, constructResponse and closeResources share them within a call. Known database error
 * codes are mapped to not-found or security exceptions, and the cursors and proxy are closed in a
 * finally block.
 */
package com.brivanex.oms.handler.processexception;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.model.order.ActiveTask;
import com.brivanex.oms.model.order.Fallout;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.ProcessException;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.userinfo.OrderTypeNSource;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.ProcessExceptionRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ProcessExceptionResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.State;

public class ProcessExceptionHandlerEJB extends AbstractHandlerEJB {
	/**
	 * Both IDs are set by getRequestParameters at the start of each process call and are read
	 * later in that same call.
	 */
	private long orderID;
	private long orderHistoryID;

	/**
	 * The proxy and its cursors are fields so that closeResources, which runs from the finally
	 * block, can close whatever was opened even when a later step throws.
	 */
	private ProcessExceptionProxy processExceptionProxy = null;
	private ResultSet processExceptionsResultSet = null;
	private ResultSet activeTasksResultSet = null;
	/** Database error codes reported as order not found. */
	private static final int[] ORDER_NOT_FOUND_ERRORCODES = {20012, 20040, 20006};
	
	/** Database error codes reported as missing access to the order. */
	private static final int[] NOT_AUTHORIZED_ERRORCODES = {20022};
	
	
	@Override
	public Response process(Request request) throws OMSException, SQLException,
			ProxyException {
		ProcessExceptionResponse response = null;
		try {
		
			getRequestParameters(request);
			// A history ID of -1 returns empty exception and task lists without loading the order
			// or calling the stored procedure.
			if (orderHistoryID == -1) {
				response = new ProcessExceptionResponse();
				response.setProcessExceptions(Collections.EMPTY_LIST);
				response.setActiveTasks(Collections.EMPTY_LIST);
                
                return response;
			}
			
			// The order is loaded only for its current task; that task's fallouts are placed ahead
			// of the database rows in constructResponse.
			Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.DATAINSTANCE_ORDER_DATA_FORMAT, getMetaData(), orderID, orderHistoryID,
					false, getUserInfo().getName(), false, request.isClientType(Request.INTERNAL_CLIENT));
			Task task = order.getTask();
            processExceptionProxy = 
                    new ProcessExceptionProxy(orderID, orderHistoryID, request.getUserID());
            // The getters below return fields that stay null or zero until the proxy has read the
            // call's output parameters, so execute must come first.
            processExceptionProxy.execute();

            processExceptionsResultSet = 
                    processExceptionProxy.getProcessExceptionsResultSet();
            activeTasksResultSet = 
                    processExceptionProxy.getActiveTasksResultSet();

            response =
                    constructResponse(processExceptionsResultSet, activeTasksResultSet, task,
                                      processExceptionProxy.getOrderTypeID(),
                                      processExceptionProxy.getOrderSourceID());
            
		} catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (ProxyException proxyEx) {
            // convertProxyException throws a more specific exception for known error codes; if it
            // returns normally, the original ProxyException is rethrown unchanged.
            convertProxyException(proxyEx);
            throw proxyEx;
		} finally {
            // If closeResources throws, its exception replaces any exception already leaving the
            // try block.
            closeResources();
		}
        return response;
	}
	
    /**
     * Looks only at an SQLException cause, which isOneOf matches against the code arrays. Codes
     * 20012, 20040 and 20006 become OrderNotFoundException, and 20022 becomes
     * OMSSecurityException. Any other cause, or no cause, returns normally.
     */
    private void convertProxyException(ProxyException proxyEx) 
        throws OMSException, ProxyException {
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException)cause;
            // order not found
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {    
                throw new OrderNotFoundException(sqlCause.getMessage());
            } else if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
                // security exception
                throw new OMSSecurityException(sqlCause.getMessage());
            }
        }
    }
    
	/**
	 * The cast is unchecked: a request of another type fails with ClassCastException, not
	 * BadParameterException.
	 */
	private void getRequestParameters(Request request) throws BadParameterException {
		ProcessExceptionRequest processExceptionRequest = (ProcessExceptionRequest)request;
		orderID = processExceptionRequest.getOrderID();
		orderHistoryID = processExceptionRequest.getOrderHistID();
	}

	/**
	 * The exception list holds the task's fallouts first, followed by one entry per row of the
	 * process-exception cursor. The reference string is read from the proxy field rather than
	 * passed in.
	 */
	private ProcessExceptionResponse constructResponse
    (ResultSet processExceptionsResultSet, ResultSet activeTasksResultSet, Task task, 
     long orderTypeID, long orderSourceID)
	throws SQLException {
		ProcessExceptionResponse response = new ProcessExceptionResponse();
		List activeTaskList = constructActiveTaskList(activeTasksResultSet);
		List processExceptionList = constructFalloutList(task, orderTypeID, orderSourceID);
		// addAll depends on constructFalloutList returning a mutable ArrayList.
		processExceptionList.addAll(constructProcessExceptionList(processExceptionsResultSet));
		
		response.setActiveTasks(activeTaskList);
		response.setProcessExceptions(processExceptionList);
		response.setReference(processExceptionProxy.getReference());
		
		return response;
	}

    
	/**
	 * Wraps each fallout configured on the task for this order type and source in a
	 * ProcessException that has only the fallout set. A null map gives an empty list.
	 */
	private List constructFalloutList(Task task, long orderTypeID, long orderSourceID)
		throws SQLException {

		ArrayList falloutList = new ArrayList();
		OrderTypeNSource orderTypeNSource = getMetaData().getOrderTypeNSource(orderTypeID, orderSourceID);
		Map mapFallouts = task.getFallouts(orderTypeNSource);
		if (mapFallouts != null) {
			// getFallouts is called a second time here, and the list follows the iteration order
			// of that map's values.
			Collection falloutsbyTask = task.getFallouts(orderTypeNSource).values();
			
			Iterator falloutIter = falloutsbyTask.iterator();
			while (falloutIter.hasNext()) {
				Fallout fallout = (Fallout)falloutIter.next();
				ProcessException processException = new ProcessException();
				processException.setFallout(fallout);
				falloutList.add(processException);
			}
		}
		return falloutList;
	}

	/**
	 * Reads the cursor forward to its end, so it can be consumed only once. Each row's task and
	 * state IDs are resolved through the metadata, and the raw user column is copied into the
	 * ActiveTask.
	 */
	private List constructActiveTaskList(ResultSet activeTasksResultSet)
		throws SQLException {
		ArrayList activeTaskList = new ArrayList();
		while (activeTasksResultSet.next()) {
			long taskID = activeTasksResultSet.getLong(ProcessExceptionProxy.ACTIVE_TASK_ID);
			String taskType =
				activeTasksResultSet.getString(ProcessExceptionProxy.ACTIVE_TASK_TYPE);
			long stateID = activeTasksResultSet.getLong(ProcessExceptionProxy.STATE_ID);
			String user = activeTasksResultSet.getString(ProcessExceptionProxy.USER);

			Task task = getMetaData().getTask(taskID, taskType);
			State state = getMetaData().getState(stateID);
			ActiveTask activeTask = new ActiveTask(); 
			activeTask.setTask(task);
			activeTask.setState(state);
			activeTask.setUser(user);
			activeTaskList.add(activeTask);
		}
		return activeTaskList;
	}

	/**
	 * Reads one row per process exception and resolves the status, process and task IDs to
	 * metadata objects. Unlike fallout entries, these have no fallout set.
	 */
	private List constructProcessExceptionList(ResultSet processExceptionsResultSet)
		throws SQLException {
		ArrayList processExceptionList = new ArrayList();
		while (processExceptionsResultSet.next()) {
			long statusID = processExceptionsResultSet.getLong(ProcessExceptionProxy.STATUS_ID);
			long processID = processExceptionsResultSet.getLong(ProcessExceptionProxy.PROCESS_ID);
			long taskID = processExceptionsResultSet.getLong(ProcessExceptionProxy.TASK_ID);
			String taskType = processExceptionsResultSet.getString(ProcessExceptionProxy.TASK_TYPE);

			Status status = getMetaData().getStatus(statusID);
			com.brivanex.oms.model.order.Process process = getMetaData().getProcess(processID);
			Task task = getMetaData().getTask(taskID, taskType);
			ProcessException processException = new ProcessException();
			processException.setStatus(status);
			processException.setProcess(process);
			processException.setTask(task);
			processExceptionList.add(processException);
		}
		return processExceptionList;
	}
    
    /**
     * Every close is attempted even if an earlier one fails. When several fail, the last failure
     * is thrown: if both cursors fail, the active-tasks cursor's SQLException is the one thrown.
     */
    private void closeResources() throws SQLException, ProxyException {
        Exception candidateException = null;
        
        if (processExceptionsResultSet != null) {
            try{processExceptionsResultSet.close();} catch (SQLException sqle) {candidateException = sqle;}
        }
        if (activeTasksResultSet != null) {
            try {activeTasksResultSet.close();} catch (SQLException sqle) {candidateException = sqle;}
        }
        if (processExceptionProxy != null) {
            try {processExceptionProxy.close();} catch (ProxyException pe) {candidateException = pe;}
        }
        
        if (candidateException != null) {
            // The stored exception is rethrown with its own checked type, because it is held as a
            // plain Exception.
            if (candidateException instanceof SQLException) {
                throw (SQLException)candidateException;
            } else {
                throw (ProxyException)candidateException;
            }
        }
    }
}
