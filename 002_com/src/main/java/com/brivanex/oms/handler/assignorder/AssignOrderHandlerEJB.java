/*
 * Handles a request to assign an order's task to a named user and returns the new order history
 * id. process first copies the request values into instance fields through getRequestParameters,
 * and everything after it reads those fields. It then loads the order, checks that the transaction
 * is allowed, and checks that the caller, the target user and the task's states all permit the
 * assignment. Only then does it run an OrderTransitionProxy to state 3 and inject automation
 * events. A ProxyException whose cause is an SQLException with a listed error code is turned into
 * a specific OMS exception by convertProxyException; any other ProxyException is rethrown
 * unchanged.
 */
package com.brivanex.oms.handler.assignorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InvalidAssignmentUserException;
import com.brivanex.oms.handler.InvalidTransitionException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.OrderTransitionProxy;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.model.workgroup.UserName;
import com.brivanex.oms.request.AssignOrderRequest;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.AssignOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.State;

public class AssignOrderHandlerEJB extends AbstractHandlerEJB {
	
	/**
	 * Built only after the transition succeeds, and returned from process.
	 */
	private AssignOrderResponse assignOrderRes = null;

	public AssignOrderHandlerEJB() {
	}

    /**
     * Filled by getRequestParameters; stateID and statusID are set in process just before the
     * transition is built.
     */
    private long   orderID;
    private long   orderHistID;
    private long   stateID;
    private long   statusID;
    private String assignedToUser;
    private String author;

    /**
     * Each array lists SQL error codes that convertProxyException maps to one exception type; the
     * arrays are checked in declaration order and the first match throws.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES	    = { 20012, 20040, 20006, 20095, 20011 };
    private static final int[] TRANSITION_INVALID_ERRORCODES    = { 20069, 20074, 20049, 20072, 20002, 20023, 20074 };
    private static final int[] USER_NOT_FOUND_ERRORCODES        = { 20022 };
    private static final int[] NOT_AUTHORIZED_ERRORCODES	    = { };

    /**
     * Calls run in a fixed order: read parameters, load the order, run the permission checks, run
     * the transition, inject events, then build the response; the finally block always closes the
     * proxy once it has been created.
     */
    @Override
	public Response process(Request request) throws OMSException, ProxyException {
        
        OrderTransitionProxy orderTransitionProxy = null;
        try {
            // Must run first, because orderID, orderHistID, assignedToUser and author are read by
            // every later step.
            getRequestParameters(request);
            OMSCatalogLogger.logOrderChange(orderID, orderHistID, "assign");
            //
            // Getting cached order
            //
            CachedOrder order;
            try {
                // An SQLException here is wrapped with the order id instead of going through the
                // ProxyException mapping below.
                order = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);
            }
            catch (SQLException x) { throw new OMSException("Error assigning order [" + orderID + "]", x); }
            //
            // Checking if transaction is allowed
            //
            int format = OrderCacheManager.NO_ORDER_DATA_FORMAT;
            final String userName = getUserInfo().getName();
            // Web clients get false here, so they do not fail on an accept error; every other
            // client type gets true.
            final boolean failOnAcceptError = !request.isClientType(Request.WEB_CLIENT);
            final Order orderArg = OrderViewAndData
                    .getOrderByHistoryId(
                            format, getMetaData(), orderID, orderHistID, false, userName, failOnAcceptError, true);
            
            // The last argument is true only when the order at this history id is in the ACCEPTED
            // state.
            OrderTransactionHelper.checkTransactionAllowed(order, orderArg.getExecutionMode(), getUserInfo(), 
                                                                request.isClientType(Request.INTERNAL_CLIENT), 
                                                                orderArg.getState().getID() == State.ACCEPTED);

            //
            // Checking if assignment is allowed
            //
            stateID  = 3L;
            // The assignment changes only the state and carries no status.
            statusID = Status.NO_STATUS_ID;
            final Task task = orderArg.getTask();
            // The requester must have the task in a workgroup for the order's execution mode,
            // otherwise the call fails with a security exception.
            if (!getUserInfo().hasTaskInWorkgroup(
                    task.getMnemonic(), task.getCartridgeID(), orderArg.getExecutionMode()))
                throw new OMSSecurityException("User: " + userName + " not authorized to assign task: " + task.toString());
            final Set usernames = getMetaData().getUsernamesIncludingLDAPUsers();
            // The name was lowercased in getRequestParameters; a name that is not a known user
            // raises InvalidAssignmentUserException, while a known user who cannot be assigned
            // this task raises OMSSecurityException.
            final UserName assignedToUserName = new UserName(assignedToUser);
            if (!usernames.contains(assignedToUserName))
                throw new InvalidAssignmentUserException("User: " + assignedToUser + " is not recognized");
            final Set assignableUsers = getMetaData().getAssignableUsers(task, orderArg.getExecutionMode());
            if (!assignableUsers.contains(assignedToUserName))
                throw new OMSSecurityException("User: " + assignedToUser + " not authorized for assignment of task: " + task.toString());
            final Set states = getMetaData().getStates(task);
            // the task must define the assigned state
            boolean assignedStateFound = false;
            // Linear scan over the task's states that stops at the first state with id 3.
            Iterator i = states.iterator();
            while (i.hasNext()) {
                State state = (State) i.next();
                if (state.getID() == 3L) {
                    assignedStateFound = true;
                    break;
                }
            }
            if (!assignedStateFound)
                throw new InvalidTransitionException("Assigned state is not defined for this task [" + task + "]");
            //
            // Assigning order
            //
            long priviledge = 1;
            // The author is the requesting user's id, and the privilege value passed is 1.
            orderTransitionProxy = new OrderTransitionProxy(orderID, orderHistID, stateID, statusID, assignedToUser, priviledge, author);
            // A ProxyException thrown here reaches the catch below and may be converted.
            orderTransitionProxy.execute();
            // inject automation events for the transition
            try { AutomationEventInjector.sendEvents(orderTransitionProxy); }
            catch (Exception e) {
                // A failure to inject events is not thrown to the caller: it is logged and the
                // transaction is marked rollback-only, and a response is still built and returned.
                OMSCatalogLogger.logOMSException(e);
                //
                // Can't do much here but mark the transaction to be rolled back
                //
                setRollbackOnlyWithReason("Could not inject automation events successfully", e);
            }

            assignOrderRes = new AssignOrderResponse();
            assignOrderRes.setOrderID(orderID);
            // The new history id is only available after execute has run.
            assignOrderRes.setOrderHistID(orderTransitionProxy.getNewOrderHistID());

            OMSCatalogLogger.logOrderChangeSuccess(orderID, orderHistID, "assign");
            return assignOrderRes;
        }
        catch (BadParameterException bpe) {
            // Raised only by getRequestParameters; it is rethrown as a handler ParameterException
            // with the same message.
            throw new ParameterException(bpe.getMessage());
        }
        catch (ProxyException proxyEx) {
            // convertProxyException throws when the SQL error code matches a list; if nothing
            // matches it returns normally and the original exception is rethrown here.
            convertProxyException(proxyEx);
            throw proxyEx;
        }
        finally {
            //
            // Close the transition proxy
            //
            if (orderTransitionProxy != null)
            	orderTransitionProxy.close();
        }
	}
	
    /**
     * Returns without throwing when the cause is not an SQLException or when its error code is in
     * none of the four lists.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException {
        Throwable cause = proxyEx.getCause();
        if (cause instanceof SQLException) {
            SQLException sqlCause = (SQLException) cause;
            if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES))
                throw new OrderNotFoundException(sqlCause.getMessage());
            if (isOneOf(sqlCause, TRANSITION_INVALID_ERRORCODES))
                throw new InvalidTransitionException(sqlCause.getMessage());
            if (isOneOf(sqlCause, USER_NOT_FOUND_ERRORCODES))
                throw new InvalidAssignmentUserException(sqlCause.getMessage());
            if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES))
                throw new OMSSecurityException(sqlCause.getMessage());
        }
    }

    /**
     * The request must be an AssignOrderRequest, or the cast throws ClassCastException;
     * lowercasing the assigned user makes the later UserName lookups case-insensitive on the
     * request side.
     */
    private void getRequestParameters(Request request) throws BadParameterException {
        AssignOrderRequest assignOrderReq = (AssignOrderRequest) request;
        orderID = assignOrderReq.getOrderID();
        orderHistID = assignOrderReq.getOrderHistID();
        assignedToUser = assignOrderReq.getAssignedToUserID().toLowerCase();
        author = request.getUserID();
    }

}
