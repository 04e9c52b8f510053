/*
 * Cancels an order, or raises an exception on one, depending on what the request carries. process
 * first checks for a status or status mnemonic; if either is present it takes the raiseException
 * path, which resolves a status ID and executes CancelOrderProxy. Otherwise it loads the cancel
 * parameters into instance fields and, depending on the cancelled flag, either ends a cancellation
 * through EndCancellingOrderProxy or starts one through CancellingOrderProxy. The two order-cancel
 * paths lock the order's root process, and every path closes its proxies in finally.
 * ProxyExceptions with an SQL cause are mapped to more specific exceptions.
 */
package com.brivanex.oms.handler.cancelorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.amendorder.AmendHelper;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InvalidProcessStatusException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.RestrictedException;
import com.brivanex.oms.handler.getorder.GetOrderHandlerEJB;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CancelOrderRequest;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.CancelOrderResponse;
import com.brivanex.oms.response.GetOrderResponse;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import oracle.communications.ordermanagement.handler.failorder.FailOrderHandler;
import oracle.communications.ordermanagement.model.order.CompensationType;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrderItemDependency;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;
import oracle.communications.ordermanagement.request.GetOrchestrationPlanRequest;
import oracle.communications.ordermanagement.response.GetOrchestrationPlanResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Fields hold the parameters of the request being processed: the parameter readers write them and
 * the processing methods read them, so a parameter reader must run before any processing step.
 */
public class CancelOrderHandlerEJB extends AbstractHandlerEJB {
    private static final long INFINITE_INTERVAL = 9223372036854775807L;
    private static final long NO_HIST_ID = -1L;
    private long orderID;
    private Status status;
    private long statusID;
    private String userName;
    private String reason;
    /**
     * Stays null when the request gives no grace period expiry.
     */
    private String gracePeriodExpiry;
    /**
     * True only when the request explicitly says cancelling is not delayed; when that flag is
     * absent it stays false.
     */
    private boolean immediateCancelling = false;
    private boolean infinite = false;
    /**
     * Unlike the flags, this is not reset at the start of parsing, but parsing always assigns it,
     * either the request value or INFINITE_INTERVAL.
     */
    private long eventInterval;
    private boolean cancelled = false;
    /**
     * Created on first use by getFailHandler.
     */
    private FailOrderHandler failHandler;
    /**
     * SQL vendor error codes from proxy failures; convertProxyException turns a match in this
     * array into OrderNotFoundException.
     */
    private static final int[] ORDER_NOT_FOUND_ERRORCODES = new int[]{20012, 20040, 20006};
    /**
     * A match here becomes InvalidProcessStatusException.
     */
    private static final int[] INVLID_PROCESS_EXCEPTION_ERRORCODES = new int[]{20043};
    /**
     * A match here becomes OMSSecurityException.
     */
    private static final int[] NOT_AUTHORIZED_ERRORCODES = new int[]{20022};

    @Override
    public Response process(Request request) throws OMSException, ProxyException {
        // This check runs first because a cancel-task request arrives as the same
        // CancelOrderRequest type and would otherwise be parsed as an order cancel.
        if(this.isCancelTaskRequest(request)) {
            return this.raiseException(request);
        } else {
            try {
                // The parameters must be loaded here, because the cancelled flag they set decides
                // the branch below.
                this.getCancelOrderRequestParameters(request);
            } catch (BadParameterException bpe) {
                throw new ParameterException(bpe.getMessage());
            }

            // When cancelled is true, an existing cancellation is ended; otherwise a new one is
            // started.
            if(this.cancelled) {
                return this.processCancelOrder(request);
            } else {
                return this.processCancellingOrder(request);
            }
        }
    }

    /**
     * Starts cancelling the order. It locks the order, returns early if the order is already
     * cancelling or cancelled, checks that the transition is allowed, refuses if active follow-on
     * orders exist, then executes CancellingOrderProxy and either enters a grace period or
     * proceeds immediately.
     */
    private Response processCancellingOrder(Request request) throws OMSException, ProxyException {
        CancellingOrderProxy cancellingOrderProxy = null;
        LockRootProcessProxy lockRootProcessProxy = null;

        try {
            CancelOrderResponse cancelOrderRes = new CancelOrderResponse();
            cancelOrderRes.setOrderID(this.orderID);
            // This path gets no history entry, so -1 is reported.
            cancelOrderRes.setOrderHistID(-1L);
            // The lock is taken before the cached order is read, so the state checks and updates
            // below happen under it; finally releases it, including on the early returns.
            lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(this.orderID);
            // Filled during the transition check, and handed to the proxy only if non-empty.
            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet<>();
            CachedOrder order = OrderViewAndData.getCachedOrder(this.getMetaData(), this.getFormatFactory(), this.orderID);
            // The early returns leave without executing a proxy or logging success; the response
            // carries only the ID and a flag.
            if(order.getOrderState() == OrderState.Type.CANCELLING) {
                cancelOrderRes.setCancelling(true);
                return cancelOrderRes;
            }

            if(order.getOrderState() == OrderState.Type.CANCELLED) {
                cancelOrderRes.setCancelled(true);
                return cancelOrderRes;
            }

            // A queued amendment is removed from the cache before the cancel proceeds.
            if(order.hasQueuedAmendment()) {
                OrderViewAndData.clearOrderCacheOfQueuedAmendment(order.getAmendmentOrderId());
            }

            OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.CANCEL_ORDER, this.getUserInfo(), orderJeopardyTimerChecksProxyInput);
            // The grace period bounds passed to the proxy come from the CANCEL_ORDER transition of
            // the order's current state in its own state policy.
            OrderStatePolicy policy = this.getMetaData().getOrderStatePolicy(order.getOrderTypeNSource().getOrderStatePolicyId());
            OrderState orderState = policy.getOrderState(order.getOrderState());
            OrderStateTransaction cancelTransaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.CANCEL_ORDER);
            // Only orchestration orders are checked for follow-on orders. The check counts only
            // successors that are not yet completed, cancelled or aborted.
            if(isOrchestrationOrder(this.orderID)) {
                OrchestrationPlan orchPlan = this.getRuntimeOrchestrationPlan(this.orderID);
                List<Long> followOnOrders = this.getFollowOnOrders(this.orderID, orchPlan);
                if(!followOnOrders.isEmpty()) {
                    // For active successors 101 and 102, the message ends with "[101, 102]".
                    throw new OMSException("Cannot cancel order since it already has FollowOnOrder [" + StringUtils.join(followOnOrders, ", ") + "]");
                }
            }

            // The arguments are positional, so their order must match the proxy constructor.
            cancellingOrderProxy = new CancellingOrderProxy(this.orderID, this.userName, this.reason, this.gracePeriodExpiry, this.eventInterval, cancelTransaction.getMinGracePeriod(), cancelTransaction.getMaxGracePeriod(), this.immediateCancelling, this.infinite, order.getOrderState());
            if(!orderJeopardyTimerChecksProxyInput.isEmpty()) {
                cancellingOrderProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
            }

            cancellingOrderProxy.execute();
            Collection<JMSEventSQLData> automationEvents = AutomationEventInjector.getEvents(cancellingOrderProxy);
            // The grace period branch is taken only if the request did not ask for immediate
            // cancelling and the proxy did not report an immediate cancel.
            if(!this.immediateCancelling && !cancellingOrderProxy.isImmediateCancel()) {
                // Notification events go out for the move to CANCELLING, and then the cache
                // records that state and a queued CANCEL compensation under the proxy's
                // compensation ID.
                OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(), order.getOrderTypeNSource().getOrderSource(), order.getOrderState(), OrderState.Type.CANCELLING, automationEvents);
                OrderViewAndData.setOrderState(this.getMetaData(), this.orderID, order.getOrderState(), OrderState.Type.CANCELLING);
                OrderViewAndData.updateOrderCacheWithQueuedAmendment(this.orderID, this.orderID, -1L, cancellingOrderProxy.getCompensationID(), CompensationType.Type.CANCEL, this.getUserInfo().getName());
                cancelOrderRes.setInGracePirod(true);
            } else {
                // The cache takes whatever state the proxy reached, which may be CANCELLING or
                // CANCELLED.
                OrderViewAndData.setOrderState(this.getMetaData(), this.orderID, cancellingOrderProxy.getCurrentState(), OrderState.Type.NO_STATE);
                Date transitionDate = this.getOrderEventHelper().getTransitionDate();
                // A CANCELLING state-change event is always sent. A CANCELLED event follows only
                // if the proxy finished the cancel; both events use the order's prior state and
                // the same transition date.
                this.getOrderEventHelper().sendStateChangeEvent(transitionDate, order, transitionDate, order.getOrderState(), OrderState.Type.CANCELLING, request.getUserID(), this.reason);
                if(cancellingOrderProxy.getCurrentState() == OrderState.Type.CANCELLED) {
                    this.getOrderEventHelper().sendStateChangeEvent(transitionDate, order, transitionDate, order.getOrderState(), OrderState.Type.CANCELLED, request.getUserID(), this.reason);
                }

                Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = cancellingOrderProxy.getOrderJeopardyTimers();
                // Jeopardy timers returned by the proxy are scheduled against the state actually
                // reached.
                OrderTransactionHelper.scheduleOrderJeopardyTimers(orderJeopardyTimers, cancellingOrderProxy.getCurrentState());
                if(cancellingOrderProxy.getCurrentState() == OrderState.Type.CANCELLING) {
                    // Compensation is started only while the order is still CANCELLING.
                    AmendHelper.startCancellingOrder(MetaDataManager.getMetaData(), this.orderID, this.getFormatFactory(), this.userName, this, JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"), OrderEventHelper.instance());
                }

                // The order is re-read so that the response flags and the notification below
                // reflect the state after the steps above, not the copy loaded earlier.
                order = OrderViewAndData.getCachedOrder(this.getMetaData(), this.getFormatFactory(), this.orderID);
                if(order.getOrderState() == OrderState.Type.CANCELLING) {
                    OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(), order.getOrderTypeNSource().getOrderSource(), order.getOrderState(), OrderState.Type.CANCELLING, automationEvents);
                    cancelOrderRes.setCancelling(true);
                } else if(order.getOrderState() == OrderState.Type.CANCELLED) {
                    cancelOrderRes.setCancelled(true);
                }
            }

            OMSCatalogLogger.logOrderChangeSuccess(this.orderID, -1L, "cancelOrder");
            return cancelOrderRes;
        } catch (SQLException x) {
            throw new OMSException("Error cancelling order [" + this.orderID + "]", x);
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (OrchestrationExecutionException ex) {
            throw new OMSException("Error cancelling order [" + this.orderID + "]", ex);
        } catch (ProxyException proxyEx) {
            // convertProxyException throws a more specific exception when the SQL cause matches a
            // known code; otherwise it returns and the original is rethrown.
            this.convertProxyException(proxyEx);
            throw proxyEx;
        } finally {
            // The proxy is closed before the lock. The null checks cover failures that happen
            // before either one is created.
            if(cancellingOrderProxy != null) {
                cancellingOrderProxy.close();
            }

            if(lockRootProcessProxy != null) {
                lockRootProcessProxy.close();
            }

        }
    }

    /**
     * Ends a cancellation. Under the root-process lock it executes EndCancellingOrderProxy and, if
     * the proxy reports the order cancelled, updates the cache, timers and notifications for
     * CANCELLED.
     */
    private Response processCancelOrder(Request request) throws OMSException, ProxyException {
        EndCancellingOrderProxy endCancellingOrderProxy = null;
        LockRootProcessProxy lockRootProcessProxy = null;

        try {
            // Parameters are read again from the same request, so the fields match it even when
            // this method is reached directly.
            this.getCancelOrderRequestParameters(request);
            lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(this.orderID);
            CachedOrder order = OrderViewAndData.getCachedOrder(this.getMetaData(), this.getFormatFactory(), this.orderID);
            Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet<>();
            // Jeopardy timer checks are gathered for a move to CANCELLED, starting from the
            // order's current state.
            OrderTransactionHelper.checkOrderJeopardyTimers(order, Arrays.asList(new OrderState.Type[]{OrderState.Type.CANCELLED}), orderJeopardyTimerChecksProxyInput, order.getOrderState());
            endCancellingOrderProxy = new EndCancellingOrderProxy(this.orderID, this.userName, this.reason);
            if(!orderJeopardyTimerChecksProxyInput.isEmpty()) {
                endCancellingOrderProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
            }

            endCancellingOrderProxy.execute();
            Collection<JMSEventSQLData> automationEvents = AutomationEventInjector.getEvents(endCancellingOrderProxy);
            // If the proxy does not report the order cancelled, none of the state updates happen,
            // but a success response with just the ID is still returned and logged.
            if(endCancellingOrderProxy.isOrderCancelled()) {
                OrderViewAndData.setOrderState(this.getMetaData(), this.orderID, OrderState.Type.CANCELLED, OrderState.Type.NO_STATE);
                Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = endCancellingOrderProxy.getOrderJeopardyTimers();
                // The follow-up uses the order's state as loaded before the proxy ran as the
                // "from" state.
                OrderTransactionHelper.orderStateChangeFollowup(order, request.getUserID(), this.reason, order.getOrderState(), OrderState.Type.CANCELLED, orderJeopardyTimers, OrderState.Type.CANCELLED);
                OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(), order.getOrderTypeNSource().getOrderSource(), order.getOrderState(), OrderState.Type.CANCELLED, automationEvents);
            }

            // Unlike the other path, this response sets no cancelled or cancelling flag.
            CancelOrderResponse cancelOrderRes = new CancelOrderResponse();
            cancelOrderRes.setOrderID(this.orderID);
            cancelOrderRes.setOrderHistID(-1L);
            OMSCatalogLogger.logOrderChangeSuccess(this.orderID, -1L, "cancelOrder");
            return cancelOrderRes;
        } catch (SQLException x) {
            throw new OMSException("Error cancelling order [" + this.orderID + "]", x);
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (ProxyException proxyEx) {
            this.convertProxyException(proxyEx);
            throw proxyEx;
        } finally {
            if(endCancellingOrderProxy != null) {
                endCancellingOrderProxy.close();
            }

            if(lockRootProcessProxy != null) {
                lockRootProcessProxy.close();
            }

        }
    }

    /**
     * Reads a CancelOrderRequest into the fields. The flags are reset first so values left from an
     * earlier request do not carry over. The order ID is required; every later parameter is
     * optional and keeps its default when the request throws BadParameterException for it.
     */
    private void getCancelOrderRequestParameters(Request request) throws BadParameterException {
        this.gracePeriodExpiry = null;
        this.immediateCancelling = false;
        this.infinite = false;
        this.cancelled = false;
        CancelOrderRequest cancelOrderReq = null;

        try {
            // A request of any other type fails this cast with ClassCastException, which the catch
            // below does not handle.
            cancelOrderReq = (CancelOrderRequest)request;
            this.orderID = cancelOrderReq.getOrderID();
            this.userName = request.getUserID();
        } catch (BadParameterException bpe) {
            throw bpe;
        }

        // The remaining parameters are optional; missing ones keep their defaults.
        try {
            this.cancelled = cancelOrderReq.isCancelled();
        } catch (BadParameterException e) {
        }

        try {
            this.gracePeriodExpiry = cancelOrderReq.getGracePeriodExpiry();
        } catch (BadParameterException e) {
        }

        try {
            // The field is the inverse of the request's delayed flag: delayed=true gives
            // immediateCancelling=false.
            this.immediateCancelling = !cancelOrderReq.isDelayedCancelling();
        } catch (BadParameterException e) {
        }

        try {
            this.infinite = cancelOrderReq.isGracePeriodInfinite();
        } catch (BadParameterException e) {
        }

        try {
            this.eventInterval = cancelOrderReq.getEventInterval();
        } catch (BadParameterException bpe) {
            // When no event interval is given it defaults to INFINITE_INTERVAL (Long.MAX_VALUE),
            // and that value is passed on to CancellingOrderProxy.
            this.eventInterval = INFINITE_INTERVAL;
        }

        try {
            // An absent reason is stored as null, not kept from a previous request.
            this.reason = cancelOrderReq.getReason();
        } catch (BadParameterException bpe) {
            this.reason = null;
        }

    }

    /**
     * Maps a ProxyException's SQL cause to a specific exception by error code, testing the arrays
     * in the order shown. It only throws; when the cause is not an SQLException or no code
     * matches, it returns normally and callers rethrow the original.
     */
    private void convertProxyException(ProxyException proxyEx) throws OMSException, ProxyException {
        Throwable cause = proxyEx.getCause();
        if(cause instanceof SQLException) {
            SQLException sqlCause = (SQLException)cause;
            if(this.isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
                throw new OrderNotFoundException(sqlCause.getMessage());
            }

            if(this.isOneOf(sqlCause, INVLID_PROCESS_EXCEPTION_ERRORCODES)) {
                throw new InvalidProcessStatusException(sqlCause.getMessage());
            }

            if(this.isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
                throw new OMSSecurityException(sqlCause.getMessage());
            }

            if(sqlCause.getErrorCode() == 20139) {
                throw new RestrictedException(sqlCause.getMessage());
            }
        }

    }

    /**
     * Resolves the status for a cancel-task request. It uses an explicit status if present;
     * otherwise it looks the mnemonic up under the order's cartridge ID, then under cartridge 0.
     * For example, a mnemonic defined only under cartridge 0 misses the first lookup and is found
     * by the second. A status that is still null raises InvalidProcessStatusException.
     */
    private void getRequestParameters(Request request) throws BadParameterException, OMSException, ProxyException {
        GetCartridgeIDProxy cartIDbyOrdIDProxy = null;

        try {
            CancelOrderRequest cancelOrderReq = (CancelOrderRequest)request;
            this.orderID = cancelOrderReq.getOrderID();

            try {
                this.status = cancelOrderReq.getStatus();
            } catch (BadParameterException e) {
                this.status = null;
            }

            if(this.status == null) {
                // If the mnemonic is also absent, its BadParameterException propagates to the
                // caller.
                String statusMnemonic = cancelOrderReq.getStatusMnemonic();
                if(statusMnemonic != null) {
                    cartIDbyOrdIDProxy = new GetCartridgeIDProxy(this.orderID);
                    cartIDbyOrdIDProxy.execute();
                    long cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();
                    this.status = MetaDataManager.getMetaData().getStatus(statusMnemonic, cartridgeID);
                    if(this.status == null) {
                        this.status = MetaDataManager.getMetaData().getStatus(statusMnemonic, 0L);
                    }
                }
            }

            if(this.status == null) {
                throw new InvalidProcessStatusException("Invalid status object.");
            } else {
                // Here the user name comes from the session's user info, whereas the cancel paths
                // use the request's user ID.
                this.userName = this.getUserInfo().getName();
                this.statusID = this.status.getID();
            }
        } catch (BadParameterException bpe) {
            throw bpe;
        } finally {
            // Close failures are swallowed so they cannot replace an exception already in flight.
            if(cartIDbyOrdIDProxy != null) {
                try {
                    cartIDbyOrdIDProxy.close();
                } catch (ProxyException e) {
                }
            }

        }

    }

    /**
     * Besides returning its answer, this method stores the request's status in the field as a side
     * effect.
     */
    private boolean isCancelTaskRequest(Request request) {
        CancelOrderRequest cancelOrderReq = (CancelOrderRequest)request;

        try {
            this.status = cancelOrderReq.getStatus();
            if(this.status != null) {
                return true;
            }
        } catch (BadParameterException e) {
        }

        // A request carrying a status mnemonic is a cancel-task request.
        try {
            // The value is discarded; only whether the call throws matters. A mnemonic that comes
            // back null still counts, and getRequestParameters then fails with
            // InvalidProcessStatusException.
            cancelOrderReq.getStatusMnemonic();
            return true;
        } catch (BadParameterException badParEx) {
            return false;
        }
    }

    /**
     * Raises an exception on the order: it resolves the status, checks that the RAISE_EXCEPTION
     * transition is allowed, executes CancelOrderProxy and sends its automation events.
     */
    private Response raiseException(Request request) throws OMSException, ProxyException {
        CancelOrderProxy cancelOrderProxy = null;

        try {
            this.getRequestParameters(request);
            CachedOrder order;
            try {
                order = OrderViewAndData.getCachedOrder(this.getMetaData(), this.getFormatFactory(), this.orderID);
            } catch (SQLException x) {
                throw new OMSException("Error interrupting order [" + this.orderID + "]", x);
            }

            OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.RAISE_EXCEPTION, this.getUserInfo());
            cancelOrderProxy = new CancelOrderProxy(this.orderID, this.statusID, this.userName);
            cancelOrderProxy.execute();

            // A failure to inject events does not throw. It is logged and the transaction is
            // marked rollback-only, and the response is still built.
            try {
                AutomationEventInjector.sendEvents(cancelOrderProxy);
            } catch (Exception e) {
                OMSCatalogLogger.logOMSException(e);
                this.setRollbackOnlyWithReason("Could not inject automation events successfully", e);
            }

            CancelOrderResponse cancelOrderRes = new CancelOrderResponse();
            cancelOrderRes.setOrderID(this.orderID);
            // This path reports the history ID produced by the proxy instead of -1.
            cancelOrderRes.setOrderHistID(cancelOrderProxy.getOrderHistID());
            return cancelOrderRes;
        } catch (BadParameterException bpe) {
            throw new ParameterException(bpe.getMessage());
        } catch (ProxyException proxyEx) {
            this.convertProxyException(proxyEx);
            throw proxyEx;
        } finally {
            if(cancelOrderProxy != null) {
                cancelOrderProxy.close();
            }

        }
    }

    /**
     * Returns true as soon as any item dependency in the plan names this order as predecessor,
     * without checking the successor's state.
     */
    private boolean hasFollowOnOrder(long orderId, OrchestrationPlan orchPlan) throws OMSException {
        boolean hasItemDependency = false;

        for(OrderItemDependency itemDependency : orchPlan.getOrderItemDependencies()) {
            if(itemDependency.getPredecessorOrderId() == orderId) {
                hasItemDependency = true;
                break;
            }
        }

        return hasItemDependency;
    }

    /**
     * Collects the distinct successors of this order that are still active. The checked list keeps
     * each successor from being queried more than once. For example, with dependencies 1→5, 1→5
     * and 1→7, where 5 is completed and 7 is running, order 5 is queried once and skipped, and the
     * result is [7].
     */
    private List<Long> getFollowOnOrders(long orderId, OrchestrationPlan orchPlan) throws OMSException, BadParameterException {
        List<Long> followOnOrders = new ArrayList<>();
        ArrayList<Long> checked = new ArrayList<>();

        for(OrderItemDependency itemDependency : orchPlan.getOrderItemDependencies()) {
            if(itemDependency.getPredecessorOrderId() == orderId) {
                Long successor = itemDependency.getSuccessorOrderId();
                if(!followOnOrders.contains(successor) && !checked.contains(successor)) {
                    if(this.checkFollowOnOrderState(successor)) {
                        followOnOrders.add(successor);
                    }

                    checked.add(successor);
                }
            }
        }

        return followOnOrders;
    }

    /**
     * Fetches the successor's current state through an internal GetOrder call with view 0, no data
     * and the privilege check bypassed. It returns true unless that state is COMPLETED, CANCELLED
     * or ABORTED.
     */
    private boolean checkFollowOnOrderState(long orderId) throws OMSException, BadParameterException {
        GetOrderRequest getOrderRequest = new GetOrderRequest(Request.INTERNAL_CLIENT, this.userName);
        getOrderRequest.setOrderID(orderId);
        getOrderRequest.setViewID(0L);
        getOrderRequest.setNoDataRequired(true);
        getOrderRequest.setAccept(false);
        getOrderRequest.setByPassPriviledge();
        GetOrderHandlerEJB getOrderHandler = new GetOrderHandlerEJB();
        GetOrderResponse getOrderResponse = (GetOrderResponse)getOrderHandler.processRequest(getOrderRequest, this.getUserInfo());
        OrderState.Type orderState = getOrderResponse.getCurrentOrderState();
        return !orderState.equals(OrderState.Type.COMPLETED) && !orderState.equals(OrderState.Type.CANCELLED) && !orderState.equals(OrderState.Type.ABORTED);
    }

    /**
     * Creates the handler lazily and then reuses the same instance for later calls on this
     * handler.
     */
    private FailOrderHandler getFailHandler() {
        if(this.failHandler == null) {
            this.failHandler = new FailOrderHandler();
        }

        return this.failHandler;
    }

    /**
     * Requests only the runtime plan, without the generated plan, enrichment or history. Remote
     * failures are wrapped in an OMSException that names the order.
     */
    private OrchestrationPlan getRuntimeOrchestrationPlan(long orderId) throws OMSException {
        GetOrchestrationPlanRequest orchPlanRequest = new GetOrchestrationPlanRequest(this.userName, 0, orderId);
        orchPlanRequest.setGeneratedPlanRequired(false);
        orchPlanRequest.setEnrichPlan(false);
        orchPlanRequest.setHistoryPlanRequired(false);

        try {
            GetOrchestrationPlanResponse orchPlanResponse = (GetOrchestrationPlanResponse)RequestProcessorSupport.processRequest(orchPlanRequest, this.getUserInfo());
            return orchPlanResponse.getRuntimeOrchestrationPlan();
        } catch (RemoteException e) {
            throw new OMSException("Error checking if order [" + this.orderID + "] has FollowOnOrder", e);
        }
    }

    /**
     * Asks the order's orchestration manager for its plan and reports whether that plan has an
     * orchestration process.
     */
    private static boolean isOrchestrationOrder(long orderId) throws OrchestrationExecutionException {
        OrchestrationManager orchManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderId);
        return orchManager.getOrchestrationPlan(false).hasOrchestrationProcess();
    }
}
