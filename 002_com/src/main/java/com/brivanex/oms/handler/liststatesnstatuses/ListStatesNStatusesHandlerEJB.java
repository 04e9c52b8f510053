/*
 * Handles a states-and-statuses request: it runs the proxy's stored procedure for an order and
 * history id, resolves the returned process, task and state through metadata, and fills a response
 * with what the requesting user may do next. Each option depends on the numeric state id and on
 * whether the user owns the task or holds the task_assignment function; the protected is...From
 * methods encode these rules so subclasses can replace them. ProxyException causes are mapped by
 * SQL error code to order-not-found or security exceptions.
 */
package com.brivanex.oms.handler.liststatesnstatuses;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.ListStatesNStatusesRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ListStatesNStatusesResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.model.order.TaskExecutionMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListStatesNStatusesHandlerEJB extends AbstractHandlerEJB {

    private static Log log = LogFactory.getLog(ListStatesNStatusesHandlerEJB.class);

    
    /**
     * SQL error codes that convertProxyException turns into OrderNotFoundException.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = {
        20012, 20040, 20006, 20095
        };


    /**
     * Error code that convertProxyException turns into OMSSecurityException.
     */
    private static final int[] NOT_AUTHORIZED_ERRORCODES = {
        20022
        };

    public ListStatesNStatusesHandlerEJB() {

    }

    public Response process(Request req) throws OMSException, SQLException,
        ProxyException {

        boolean currentUserTaskOwner = false; // if current user is owner of the task

        ListStatesNStatusesRequest request = null;

        ListStatesNStatusesResponse response = null;

        ListStatesNStatusesProxy proxy = null;
        com.brivanex.oms.model.order.Process process = null;
        Task task = null;
        State state = null;

        try {
            request = (ListStatesNStatusesRequest) req;

            long orderID = request.getOrderID();
            long histID = request.getOrderHistID();
            String requestingUser = request.getUserID();

            // The base createProxy ignores fromWorklist and the cartridge id, so this yields the
            // plain proxy unless a subclass overrides the four-argument version.
            proxy = createProxy(orderID, histID, true, 0);
            proxy.execute(); // Where everything real happend.
            // Ownership compares user ids case-insensitively; it drives most of the is...From
            // checks below.
            currentUserTaskOwner = requestingUser.equalsIgnoreCase(proxy
                    .getUserName());

            // If one can get the state and the entities using the retrieved id,
            // then everything is ok.
            process = getProcess(proxy.getProcessID());
            task = getTask(proxy.getTaskID(), proxy.getTaskType());
            state = getState(proxy.getStateID());

            response = new ListStatesNStatusesResponse();
            response.setState(state);
            response.setProcess(process);
            response.setTask(task);
            response.setReference(proxy.getReference());
            response.setUser(proxy.getUserName());
            response.setReceivable(isReceivableFrom(state, currentUserTaskOwner));
            response.setAcceptable(isAcceptableFrom(state, currentUserTaskOwner));

            // hasAssignState is evaluated first, so the state rule is only consulted for tasks
            // whose states include state 3.
            if (hasAssignState(task) && isAssignableFrom(state, currentUserTaskOwner)) {
                response.setAssignableUsers(getAssignableUsers(task, proxy.getExecutionMode()));
            } else {
                response.setAssignableUsers(Collections.EMPTY_SET);
            }

            if (isSuspendableFrom(state, currentUserTaskOwner)) {
                response.setSuspendableStates(getSuspendableStates(task));
            } else {
                response.setSuspendableStates(Collections.EMPTY_SET);
            }

            if (isCompletableFrom(state, currentUserTaskOwner)) {
                response.setCompletionStatuses(getCompletionStatuses(task));
            } else {
                response.setCompletionStatuses(Collections.EMPTY_SET);
            }
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (ProxyException proxyEx) {
            convertProxyException(proxyEx);
            throw proxyEx; // If no conversion is needed just rethrow.
        } finally {
            // Closes the proxy on success and failure; it is null only when the failure came
            // before createProxy returned.
            if (proxy != null)
                proxy.close();
        }

        return response;
    }
    
    /**
     * 
     * @param proxyEx
     * @throws OMSException
     */
    protected void convertProxyException(ProxyException proxyEx) 
        throws OMSException {
        
        // Only SQLException causes are examined; any other cause, or an unlisted code, returns
        // normally so the caller rethrows the original.
        Throwable cause = proxyEx.getCause();        
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException) cause;
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                throw new OrderNotFoundException(sqlCause.getMessage());
            } else if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
                throw new OMSSecurityException(sqlCause.getMessage());
            }
        }        
    }    
    
    /**
     * State 3 is looked up as the assign state; the task has one when its metadata states contain
     * that object.
     */
    protected boolean hasAssignState(Task task) {
        
        MetaData data = getMetaData();
        
        State assign = data.getState(3L);
        Set states = data.getStates(task);
        
        return states.contains(assign);
    }
    
    /**
     * Only the presence of the key matters; its value is not read.
     */
    protected boolean hasAssignmentPriviledge(Map functions) {
        
        return functions.containsKey("task_assignment");
    }

    /**
     * May be changed to perform a cache lookup, whick is not implemented now.
     */
    protected com.brivanex.oms.model.order.Process getProcess(long id) {

        return getMetaData().getProcess(id);
    }

    /**
     * May be changed to perform a cache lookup, which is not implemented now.
     */
    protected Task getTask(long id, String type) {

        return getMetaData().getTask(id, type);
    }

    /**
     * May be changed to perform a cache lookup, whick is not implemented now.
     */
    protected State getState(long stateID) {

        return getMetaData().getState(stateID);
    }

    protected Set getAssignableUsers(Task task, TaskExecutionMode.Type executionMode) {

        return getMetaData().getAssignableUsers(task, executionMode);
    }

    /**
     * Keeps the task's states whose id is at least the metadata's minimum suspend id. Example: ids
     * 1, 2, 5 and 6 with minimum 5 give 5 and 6.
     */
    protected Set getSuspendableStates(Task task) {

        MetaData metaData = getMetaData();

        // Copies into a new set so removing entries leaves the metadata's own set untouched.
        Set<State> states = new HashSet<State>(metaData.getStates(task));
        long minSuspend = metaData.getMinimumSuspendStateID();

        Iterator iter = states.iterator();
        while (iter.hasNext()) {
            State state = (State) iter.next();
            if (state.getID() < minSuspend) {
                iter.remove();
            }
        }

        return states;
    }

    protected Set getCompletionStatuses(Task task) {

        return getMetaData().getStatuses(task);
    }

    /**
     * State 1 is not receivable, state 2 only by the owner, state 3 by users holding
     * task_assignment, and any other id is not receivable.
     */
    protected boolean isReceivableFrom(State state, boolean userIsTaskOwner) {

        int id = (int) state.getID();

        switch (id) {

            case 1:
                return false;
            case 2:
                return userIsTaskOwner;
            case 3:
                return hasAssignmentPriviledge(getUserInfo().getOMSFunctions());
        }
        return false;
    }

    /**
     * States 0, 2 and 4 are not acceptable, state 1 always is, state 3 only for the owner, and
     * unlisted ids default to acceptable.
     */
    protected boolean isAcceptableFrom(State state, boolean userIsTaskOwner) {

        int id = (int) state.getID();
        switch (id) {

            case 0:
            case 4:
                return false;
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return userIsTaskOwner;
        }

        return true;
    }

    /**
     * Only state 2 depends on ownership; states 0, 1, 3 and 4 are never suspendable and unlisted
     * ids default to suspendable.
     */
    protected boolean isSuspendableFrom(State state, boolean userIsTaskOwner) {

        int id = (int) state.getID();

        switch (id) {

            case 0:
            case 4:
                return false;
            case 1:
                return false;
            case 2:
                return userIsTaskOwner;
            case 3:
                return false;
        }

        return true;
    }

    /**
     * States 0 and 4 block assignment; every other id, listed or not, depends only on the
     * task_assignment function.
     */
    protected boolean isAssignableFrom(State state, boolean userIsTaskOwner) {

        int id = (int) state.getID();

        switch (id) {

            case 0:
            case 4:
                return false;
            case 1:
            case 2:
            case 3:
                return hasAssignmentPriviledge(getUserInfo().getOMSFunctions());
        }

        return hasAssignmentPriviledge(getUserInfo().getOMSFunctions());
    }

    /**
     * Only state 2 with the owner is completable; all other cases, including unlisted ids, give
     * false.
     */
    protected boolean isCompletableFrom(State state, boolean userIsTaskOwner) {

        int id = (int) state.getID();
        switch (id) {

            case 1:
            case 3:
                return false;
            case 2:
                return userIsTaskOwner;
        }

        return false;

    }

    /**
     * fromWorklist and cartridgeID are ignored here.
     */
    protected ListStatesNStatusesProxy createProxy(long orderID, long histID, boolean fromWorklist, long cartridgeID) {

        return new ListStatesNStatusesProxy(orderID,
            histID);
    }

}
