/*
 * Answers a states-and-statuses request like the base handler and adds two results: whether the
 * task is workable for the requesting user, and whether the order flow row passes the workgroup
 * filters of the order's cartridge. createProxy collects the user's filters into the shared
 * filters field, keeps those whose cartridge id equals the request's, and picks the
 * filter-checking proxy only when at least one remains. process then reads the proxy outputs,
 * applies the inherited state rules plus this class's isCompletableFrom, and closes the proxy on
 * every path.
 */
package com.brivanex.oms.handler.liststatesnstatuses;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.workgroup.Task;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.ListStatesNStatusesAndTransitionAccessRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.ListStatesNStatusesAndTransitionAccessResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.util.ObjectVisitor;
import com.brivanex.oms.util.VisitMediator;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.workgroup.Workgroup;
import oracle.communications.ordermanagement.workgroup.WorkgroupFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for list-states-statuses-and-transition-access request.
 */
public class ListStatesNStatusesAndTransitionAccessHandler extends ListStatesNStatusesHandlerEJB {

    private static Log log = LogFactory.getLog(ListStatesNStatusesAndTransitionAccessHandler.class);
    /**
     * Rebuilt on each createProxy call and filled by the anonymous visitor there; it holds the
     * filters of every cartridge, not only the order's.
     */
    private Set filters;


    public Response process(Request req) throws OMSException, SQLException, ProxyException {

        boolean currentUserTaskOwner = false; // if current user is owner of the
        // task
        ListStatesNStatusesAndTransitionAccessRequest request = (ListStatesNStatusesAndTransitionAccessRequest) req;
        ListStatesNStatusesAndTransitionAccessResponse response;

        ListStatesNStatusesProxy proxy = null;
        com.brivanex.oms.model.order.Process process;
        Task task;
        State state;

        try {
            long orderID = request.getOrderID();
            long histID = request.getOrderHistID();
            String requestingUser = request.getUserID();

            // Calls the three-argument createProxy of this class, not the four-argument one of the
            // base, so the cartridge id decides which proxy runs.
            proxy = createProxy(orderID, histID, request.getCartrdigeID());
            proxy.execute();

            // If one can get the state and the entities using the retrieved id,
            // then everything is ok.
            currentUserTaskOwner = requestingUser.equalsIgnoreCase(proxy.getUserName());

            process = getProcess(proxy.getProcessID());
            task = getTask(proxy.getTaskID(), proxy.getTaskType());
            state = getState(proxy.getStateID());

            response = new ListStatesNStatusesAndTransitionAccessResponse();
            response.setTaskInUserWorkgroups(isTaskInUserWorkgroups(histID, task));
            response.setState(state);
            response.setProcess(process);
            response.setTask(task);
            response.setReference(proxy.getReference());

            // getUser is always proxy result
            response.setUser(proxy.getUserName());

            response.setReceivable(isReceivableFrom(state, currentUserTaskOwner));
            response.setAcceptable(isAcceptableFrom(state, currentUserTaskOwner));

            // hasAssignState is evaluated first, so the assignment rule is consulted only for
            // tasks whose states include state 3.
            if (hasAssignState(task) && isAssignableFrom(state, currentUserTaskOwner)) {
                response.setAssignableUsers(getAssignableUsers(task, proxy
                    .getExecutionMode()));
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

            // Only the filter proxy produces a filter result; with the plain proxy setTaskFiltered
            // is never called.
            if (proxy instanceof ListStatesNStatusesAndCheckWorkgroupFilters) {

                response.setTaskFiltered(((ListStatesNStatusesAndCheckWorkgroupFilters) proxy).isTaskFiltered());
            }

        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (ProxyException proxyEx) {
            // convertProxyException throws for recognised SQL error codes; when it returns, the
            // original exception is rethrown unchanged.
            convertProxyException(proxyEx);
            throw proxyEx; // If no conversion is needed
            // just rethrow.
        } finally {
            // Runs on success and on every exception; proxy is null only when the failure came
            // before createProxy returned.
            if (proxy != null)
                proxy.close();
        }

        return response;
    }


    /**
     * @param orderHistID
     * @param task
     */
    private boolean isTaskInUserWorkgroups(long orderHistID, Task task) {

        // A history id of zero or less is treated as a completed task, so the user-workgroup check
        // is skipped and false returned.
        if (orderHistID <= 0) {
            if (log.isDebugEnabled()) {
                log.debug("task is considered complete for the history" + orderHistID);
            }
            return false;
        } else {
            return getUserInfo().isTaskWorkableForUser(task);
        }
    }

    protected ListStatesNStatusesProxy createProxy(long orderID, long histID, long cartridgeID) {

        Set cartridgeFilters = new HashSet();

        // Reset on every call so filters from an earlier request do not accumulate.
        filters = new HashSet();
        // With no workgroups the set stays empty and the plain proxy is chosen.
        if (getUserInfo().getWorkgroups() != null && getUserInfo().getWorkgroups().size() > 0) {

            Set wkgrpSet = getUserInfo().getWorkgroups();
            Iterator iterator = wkgrpSet.iterator();

            while (iterator.hasNext()) {

                Workgroup workgroup = (Workgroup) iterator.next();
                ObjectVisitor filterGrabber = new ObjectVisitor() {

                    public void visitObject(Object o) {

                        Workgroup wg = (Workgroup) o;
                        filters.addAll(wg.getFilters());
                    }
                };

                // Each pass visits the whole workgroup set, so every workgroup's filters are
                // added; later passes repeat the same additions into the set.
                VisitMediator.visitObjects(wkgrpSet, filterGrabber);
            }
        }

        Iterator filterIterator = filters.iterator();
        while (filterIterator.hasNext()) {

            WorkgroupFilter filter = (WorkgroupFilter) filterIterator.next();
            // Example: user filters for cartridges 5 and 7 with an order on cartridge 5 keep only
            // the cartridge 5 filters.
            if (filter.getCartridgeID() == cartridgeID) {
                cartridgeFilters.add(filter);
            }
        }

        if (log.isDebugEnabled())
            log.debug("cartridgeFilters:" + cartridgeFilters.size());

        ListStatesNStatusesProxy proxy;

        // Only filters of the order's cartridge are applied.
        if (cartridgeFilters.size() > 0) {
            proxy = new ListStatesNStatusesAndCheckWorkgroupFilters(orderID, histID, cartridgeFilters);
        } else {
            proxy = new ListStatesNStatusesProxy(orderID, histID);
        }

        return proxy;
    }

    /**
     * Overrides the base rule: state 1 is completable by anyone, states 0, 2 and 3 only by the
     * task owner, every other state by nobody. Example: state 3 with the owner gives true here,
     * where the base class gives false.
     */
    protected boolean isCompletableFrom(State state, boolean userIsTaskOwner) {

        int id = (int) state.getID();
        switch (id) {

            case 0:
            case 2:
            case 3: {
                // These states allow completion only by the task owner
                if (log.isDebugEnabled())
                    log.debug("userIsTaskOwner:" + userIsTaskOwner);

                return userIsTaskOwner;
            }

            case 1: {
                return true;
            }
            default:
                break;
        }
        return false;
    }

}
