/*
 * Cancels an order along one of three paths. process first checks whether the request carries a
 * status mnemonic. If it does, raiseException moves the order to a process status through
 * CancelOrderProxy. Otherwise the cancel parameters are read into instance fields, and the
 * cancelled flag chooses between two paths: processCancelOrder finishes a cancellation through
 * EndCancellingOrderProxy, and processCancellingOrder starts one through CancellingOrderProxy.
 * Both cancel paths lock the order's root process, run their proxy, update the cached order state,
 * send events, and close the proxy and the lock in finally.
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
import com.brivanex.oms.request.Request;
import com.brivanex.oms.response.CancelOrderResponse;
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
import oracle.communications.ordermanagement.request.FailOrderRequest;
import oracle.communications.ordermanagement.request.GetOrchestrationPlanRequest;
import oracle.communications.ordermanagement.response.GetOrchestrationPlanResponse;

public class CancelOrderHandlerEJB
  extends AbstractHandlerEJB
{
  /**
   * Holds Long.MAX_VALUE, the same value that eventInterval falls back to when the request gives
   * no interval.
   */
  private static final long INFINITE_INTERVAL = 9223372036854775807L;
  /**
   * Holds -1, the same value the cancel paths pass as the order history ID and to the success log.
   */
  private static final long NO_HIST_ID = -1L;
  /**
   * The fields below are filled from the current request by the parameter readers and read by the
   * later processing steps of the same call.
   */
  private long orderID;
  /**
   * Set by isCancelTaskRequest when the request carries a Status, and by getRequestParameters,
   * which can also resolve it from a mnemonic; it is read only on the raise-exception path.
   */
  private Status status;
  private long statusID;
  private String userName;
  private String reason;
  private String gracePeriodExpiry;
  /**
   * True unless the request asks for delayed cancelling. When true, processCancellingOrder takes
   * the immediate branch and skips the grace period.
   */
  private boolean immediateCancelling = false;
  
  
  private boolean infinite = false;
  
  
  /**
   * Passed to CancellingOrderProxy; it becomes Long.MAX_VALUE when the request omits it.
   */
  private long eventInterval;
  
  
  /**
   * When true, process finishes a cancellation that is already under way instead of starting a new
   * one.
   */
  private boolean cancelled = false;
  /**
   * Created lazily by getFailHandler and reused for every follow-on order that one call fails.
   */
  private FailOrderHandler failHandler;
  /**
   * convertProxyException checks proxy failures against these SQL error codes; a SQLException
   * cause carrying one of these codes becomes OrderNotFoundException.
   */
  private static final int[] ORDER_NOT_FOUND_ERRORCODES = { 20012, 20040, 20006 };
  /**
   * A code in this list becomes InvalidProcessStatusException.
   */
  private static final int[] INVLID_PROCESS_EXCEPTION_ERRORCODES = { 20043 };
  /**
   * A code in this list becomes OMSSecurityException.
   */
  private static final int[] NOT_AUTHORIZED_ERRORCODES = { 20022 };
  

 
  /**
   * The cancel-task check runs first, so any request whose status mnemonic can be read goes to
   * raiseException before any cancel parameter is read. A BadParameterException from the required
   * order ID or user is rethrown as ParameterException.
   */
  @Override
  public Response process(Request request)
    throws OMSException, ProxyException
  {
    if (isCancelTaskRequest(request)) {
      return raiseException(request);
    }
    try {
      getCancelOrderRequestParameters(request);
    } catch (BadParameterException bpe) {
      throw new ParameterException(bpe.getMessage());
    }
    // The flag was set by getCancelOrderRequestParameters just above. A request that reports
    // isCancelled true goes to processCancelOrder; all other requests start cancelling.
    if (cancelled) {
      return processCancelOrder(request);
    }
    return processCancellingOrder(request);
  }
  



  /**
   * Starts cancelling an order. The response flags report CANCELLING, CANCELLED or grace period,
   * depending on the proxy's result and on the state read back from the cache at the end.
   */
  private Response processCancellingOrder(Request request)
    throws OMSException, ProxyException
  {
    CancellingOrderProxy cancellingOrderProxy = null;
    LockRootProcessProxy lockRootProcessProxy = null;
    try
    {
      CancelOrderResponse cancelOrderRes = new CancelOrderResponse();
      cancelOrderRes.setOrderID(orderID);
      // This path reports no order history ID, so it returns -1.
      cancelOrderRes.setOrderHistID(-1L);
    


      // The lock is held from before the state check until finally, so the state check and the
      // proxy run both happen under the root-process lock.
      lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(orderID);
      

      // checkTransactionAllowed fills this set with jeopardy timer checks. The set goes to the
      // proxy only if it is non-empty.
      Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet();
      
      CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(),
        getFormatFactory(), orderID);
      // A repeated request returns early with a flag set and runs no proxy. An order that is
      // already CANCELLING or CANCELLED is therefore not treated as an error.
      if (order.getOrderState() == OrderState.Type.CANCELLING) {
        cancelOrderRes.setCancelling(true);
        return cancelOrderRes;
      }
      if (order.getOrderState() == OrderState.Type.CANCELLED) {
        cancelOrderRes.setCancelled(true);
        return cancelOrderRes;
      }
      // Throws if the current state does not allow CANCEL_ORDER for this user. Nothing has been
      // changed at this point.
      OrderTransactionHelper.checkTransactionAllowed(order,
        OrderStateTransaction.Type.CANCEL_ORDER, getUserInfo(), 
        orderJeopardyTimerChecksProxyInput);
      // The minimum and maximum grace periods come from the CANCEL_ORDER transition of the order's
      // current state in the order's state policy.
      OrderStatePolicy policy = getMetaData().getOrderStatePolicy(
        order.getOrderTypeNSource().getOrderStatePolicyId());
      OrderState orderState = policy.getOrderState(order.getOrderState());
      
      OrderStateTransaction cancelTransaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.CANCEL_ORDER);
      



      cancellingOrderProxy = new CancellingOrderProxy(orderID, userName, 
        reason, gracePeriodExpiry, eventInterval, 
        cancelTransaction.getMinGracePeriod(), 
        cancelTransaction.getMaxGracePeriod(), immediateCancelling, 
        infinite, order.getOrderState());
      
      if (!orderJeopardyTimerChecksProxyInput.isEmpty()) {
        cancellingOrderProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
      }
      // After execute, the proxy supplies the resulting state, the immediate-cancel decision, the
      // compensation ID, the jeopardy timers and the automation events used below.
      cancellingOrderProxy.execute();
      Collection<JMSEventSQLData> automationEvents = 
        AutomationEventInjector.getEvents(cancellingOrderProxy);
      
      // The immediate branch runs when the caller asked for it or when the proxy itself decided on
      // an immediate cancel. Otherwise the order enters its grace period.
      if ((immediateCancelling) || (cancellingOrderProxy.isImmediateCancel())) {
        // The cache takes the proxy's resulting state, with no pending state.
        OrderViewAndData.setOrderState(getMetaData(), orderID, 
          cancellingOrderProxy.getCurrentState(), 
          OrderState.Type.NO_STATE);
        
        // Both events share one transition date and both start from the order's original state. A
        // CANCELLING event is always sent, and a second CANCELLED event is added only when the
        // proxy ended in CANCELLED, so that case sends two events.
        Date transitionDate = getOrderEventHelper().getTransitionDate();
        getOrderEventHelper().sendStateChangeEvent(
          transitionDate, order, transitionDate, 
          order.getOrderState(), 
          OrderState.Type.CANCELLING, request.getUserID(), 
          reason);
        if (cancellingOrderProxy.getCurrentState() == OrderState.Type.CANCELLED)
        {
          getOrderEventHelper().sendStateChangeEvent(
            transitionDate, order, transitionDate, 
            order.getOrderState(), 
            OrderState.Type.CANCELLED, request.getUserID(), 
            reason);
        }
        Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = 
        
          cancellingOrderProxy.getOrderJeopardyTimers();
        // The timers are scheduled against the state the proxy produced, not the original state.
        OrderTransactionHelper.scheduleOrderJeopardyTimers(
          orderJeopardyTimers, 
          cancellingOrderProxy.getCurrentState());
        
        // Notification events and compensation through AmendHelper run only while the order is
        // still CANCELLING. A proxy result of CANCELLED skips both.
        if (cancellingOrderProxy.getCurrentState() == OrderState.Type.CANCELLING)
        {
          OrderEventHelper.instance().processOrderNotificationAutomationEvents(
            order.getOrderTypeNSource().getOrderType(), 
            order.getOrderTypeNSource().getOrderSource(), 
            order.getOrderState(), OrderState.Type.CANCELLING, 
            automationEvents);
          
          AmendHelper.startCancellingOrder(
            MetaDataManager.getMetaData(), 
            orderID, 
            getFormatFactory(), 
            userName, 
            this, 
            JMSHelper.instance("mslv/provisioning/internal/ejb/orderupdates"), 
            OrderEventHelper.instance());
        }
        // The order is read again so the response flags show the cached state at the end of this
        // call, not the state read at the start.
        order = OrderViewAndData.getCachedOrder(getMetaData(), 
          getFormatFactory(), orderID);
        if (order.getOrderState() == OrderState.Type.CANCELLING) {
          cancelOrderRes.setCancelling(true);
        } else if (order.getOrderState() == OrderState.Type.CANCELLED) {
          cancelOrderRes.setCancelled(true);
        }
        
        // Fail any follow-on orders that depend on the cancelled order
        if (isOrchestrationOrder(orderID)) {
          // The follow-on check runs only on the immediate branch. An
          // OrchestrationExecutionException from it is wrapped as OMSException further down.
          OrchestrationPlan orchPlan = getRuntimeOrchestrationPlan(orderID);
          if (hasFollowOnOrder(orderID, orchPlan)) {
            for (Long orderId : getFollowOnOrders(orderID, orchPlan))
            {

              // Each follow-on order gets its own immediate-fail request from the internal user,
              // processed through the shared fail handler within this call.
              FailOrderRequest failOrderReq = new FailOrderRequest(2, "oms-internal");
              failOrderReq.setOrderID(orderId.longValue());
              failOrderReq.setImmediateFail(true);
              failOrderReq.setReason(
                "The order is failed because it was blocked on the cancelled order[" + orderID + "]");
              getFailHandler().process(failOrderReq);
            }
          }
        }
      } else { 
        // Grace-period branch: notification events are sent and the cached state becomes
        // CANCELLING. A CANCEL amendment with the proxy's compensation ID is then queued in the
        // cache, and the response is marked as in the grace period.
        OrderEventHelper.instance().processOrderNotificationAutomationEvents(
          order.getOrderTypeNSource().getOrderType(), 
          order.getOrderTypeNSource().getOrderSource(), 
          order.getOrderState(), OrderState.Type.CANCELLING, 
          automationEvents);
        
        OrderViewAndData.setOrderState(getMetaData(), orderID, 
          order.getOrderState(), 
          OrderState.Type.CANCELLING);
        
        OrderViewAndData.updateOrderCacheWithQueuedAmendment(orderID, 
          orderID, -1L, 
          cancellingOrderProxy.getCompensationID(), 
          CompensationType.Type.CANCEL, getUserInfo().getName());
        
        cancelOrderRes.setInGracePirod(true);
      }
      
      // Success is logged with -1 as the history ID, the same value returned in the response.
      OMSCatalogLogger.logOrderChangeSuccess(orderID, -1L, "cancelOrder");
      return cancelOrderRes;
    } catch (SQLException x) {
      throw new OMSException("Error cancelling order [" + orderID + "]", x);
    } catch (BadParameterException bpe) {
      throw new ParameterException(bpe.getMessage());
    } catch (OrchestrationExecutionException ex) {
      throw new OMSException("Error cancelling order [" + orderID + "]", ex);
    } catch (ProxyException proxyEx) {
      convertProxyException(proxyEx);
      throw proxyEx;
    } finally {
      // Both resources are null-checked because a failure can occur before either one is created.
      // The proxy is closed before the lock is released.
      if (cancellingOrderProxy != null) {
        cancellingOrderProxy.close();
      }
      if (lockRootProcessProxy != null) {
        lockRootProcessProxy.close();
      }
    }
  }
  



  /**
   * Finishes the cancellation of an order that is already cancelling. It runs the same lock, proxy
   * and finally pattern as the cancelling path, checking jeopardy timers for CANCELLED as the only
   * target state.
   */
  private Response processCancelOrder(Request request)
    throws OMSException, ProxyException
  {
    EndCancellingOrderProxy endCancellingOrderProxy = null;
    LockRootProcessProxy lockRootProcessProxy = null;
    try {
      // The request parameters are read again; the values are the same as the ones process already
      // read from this request.
      getCancelOrderRequestParameters(request);
      
      lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(orderID);
      
      CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(), 
        getFormatFactory(), orderID);
      
      Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet();
      
      OrderTransactionHelper.checkOrderJeopardyTimers(
        order, 
        
        Arrays.asList(new OrderState.Type[] { OrderState.Type.CANCELLED }), orderJeopardyTimerChecksProxyInput, 
        order
        .getOrderState());
      


      endCancellingOrderProxy = new EndCancellingOrderProxy(orderID, 
        userName, reason);
      
      if (!orderJeopardyTimerChecksProxyInput.isEmpty()) {
        endCancellingOrderProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
      }
      
      endCancellingOrderProxy.execute();
      Collection<JMSEventSQLData> automationEvents = 
      
        AutomationEventInjector.getEvents(endCancellingOrderProxy);
      // If the proxy reports that the order is not cancelled, the cache and events stay untouched
      // and the same response is still returned.
      if (endCancellingOrderProxy.isOrderCancelled()) {
        OrderViewAndData.setOrderState(getMetaData(), orderID,
          OrderState.Type.CANCELLED, OrderState.Type.NO_STATE);
        Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = 
        
          endCancellingOrderProxy.getOrderJeopardyTimers();
        
        // The follow-up uses the original state from the order read before the proxy ran, and
        // schedules the proxy's timers for CANCELLED.
        OrderTransactionHelper.orderStateChangeFollowup(order, 
          request.getUserID(), reason, order.getOrderState(), 
          OrderState.Type.CANCELLED, orderJeopardyTimers, 
          OrderState.Type.CANCELLED);
        
        OrderEventHelper.instance().processOrderNotificationAutomationEvents(
          order.getOrderTypeNSource().getOrderType(), 
          order.getOrderTypeNSource().getOrderSource(), 
          order.getOrderState(), OrderState.Type.CANCELLED, 
          automationEvents);
      }
      
      // Unlike the cancelling path, this response sets no cancelled or cancelling flag, only the
      // order ID and -1.
      CancelOrderResponse cancelOrderRes = new CancelOrderResponse();
      cancelOrderRes.setOrderID(orderID);
      cancelOrderRes.setOrderHistID(-1L);
      
      OMSCatalogLogger.logOrderChangeSuccess(orderID, -1L, "cancelOrder");
      return cancelOrderRes;
    } catch (SQLException x) {
      throw new OMSException("Error cancelling order [" + orderID + "]", x);
    } catch (BadParameterException bpe) {
      throw new ParameterException(bpe.getMessage());
    } catch (ProxyException proxyEx) {
      convertProxyException(proxyEx);
      throw proxyEx;
    } finally {
      if (endCancellingOrderProxy != null) {
        endCancellingOrderProxy.close();
      }
      if (lockRootProcessProxy != null) {
        lockRootProcessProxy.close();
      }
    }
  }
  

  /**
   * The four optional fields are reset first, because the handler object keeps them from earlier
   * calls. Only the order ID and user ID are required; a BadParameterException from either one
   * propagates. Optional getters that throw leave the field at its default.
   */
  private void getCancelOrderRequestParameters(Request request)
    throws BadParameterException
  {
    this.gracePeriodExpiry = null;
    this.immediateCancelling = false;
    this.infinite = false;
    this.cancelled = false;
    
    CancelOrderRequest cancelOrderReq = null;
    try
    {
      // A request that is not a CancelOrderRequest fails here with ClassCastException, which is
      // not caught as BadParameterException.
      cancelOrderReq = (CancelOrderRequest)request;
      this.orderID = cancelOrderReq.getOrderID();
      this.userName = request.getUserID();
    } catch (BadParameterException bpe) {
      throw bpe;
    }
    
    // The remaining parameters are optional; missing ones keep their defaults
    try
    {
      this.cancelled = cancelOrderReq.isCancelled();
    } catch (BadParameterException bpe) {}
    



    try
    {
      this.gracePeriodExpiry = cancelOrderReq.getGracePeriodExpiry();
      


    }
    catch (BadParameterException bpe) {}
    






    try
    {
      // The flag is inverted: delayed true gives false and delayed false gives true. A request
      // without the flag keeps false, which leads to the grace-period branch unless the proxy
      // chooses an immediate cancel.
      this.immediateCancelling = (!cancelOrderReq.isDelayedCancelling());
      


    }
    catch (BadParameterException bpe) {}
    







    try
    {
      this.infinite = cancelOrderReq.isGracePeriodInfinite();
    }
    catch (BadParameterException bpe) {}
    


    // These two fields are not reset above. Their defaults come from the catch blocks instead: a
    // missing interval becomes Long.MAX_VALUE and a missing reason becomes null.
    try
    {
      this.eventInterval = cancelOrderReq.getEventInterval();
    } catch (BadParameterException bpe) {
      this.eventInterval = Long.MAX_VALUE;
    }
    try {
      this.reason = cancelOrderReq.getReason();
    } catch (BadParameterException bpe) {
      this.reason = null;
    }
  }
  






  /**
   * Only a SQLException cause is inspected. Known codes are checked in order (not found, invalid
   * process status, not authorized, then 20139 for RestrictedException) and each one throws. For
   * any other cause the method returns normally, and the caller rethrows the original exception.
   */
  private void convertProxyException(ProxyException proxyEx)
    throws OMSException, ProxyException
  {
    Throwable cause = proxyEx.getCause();
    if ((cause instanceof SQLException)) {
      SQLException sqlCause = (SQLException)cause;
      if (isOneOf(sqlCause, ORDER_NOT_FOUND_ERRORCODES)) {
        throw new OrderNotFoundException(sqlCause.getMessage());
      }
      
      if (isOneOf(sqlCause, INVLID_PROCESS_EXCEPTION_ERRORCODES)) {
        throw new InvalidProcessStatusException(sqlCause.getMessage());
      }
      if (isOneOf(sqlCause, NOT_AUTHORIZED_ERRORCODES)) {
        throw new OMSSecurityException(sqlCause.getMessage());
      }
      

      if (sqlCause.getErrorCode() == 20139)
      {
        throw new RestrictedException(sqlCause.getMessage());
      }
    }
  }
  
  /**
   * Reads parameters for the raise-exception path. A Status in the request is used directly.
   * Otherwise the mnemonic is resolved within the order's cartridge, with cartridge 0 as the
   * fallback. A null result throws InvalidProcessStatusException, and the user name comes from the
   * user info, not the request.
   */
  private void getRequestParameters(Request request) throws BadParameterException, OMSException, ProxyException
  {
    GetCartridgeIDProxy cartIDbyOrdIDProxy = null;
    try {
      CancelOrderRequest cancelOrderReq = 
        (CancelOrderRequest)request;
      this.orderID = cancelOrderReq.getOrderID();
      
      try {
        this.status = cancelOrderReq.getStatus();
      } catch (BadParameterException bpe) {
        this.status = null;
      }
      
      if (this.status == null) {
        // A BadParameterException from the mnemonic getter propagates to raiseException, which
        // wraps it as ParameterException.
        String statusMnemonic = cancelOrderReq.getStatusMnemonic();
        if (statusMnemonic != null) {
          cartIDbyOrdIDProxy = 
          
            new GetCartridgeIDProxy(
            this.orderID);
          cartIDbyOrdIDProxy.execute();
          long cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();
          
          this.status = getUserInfo().getMetaData().getStatus(
            statusMnemonic, cartridgeID);
          if (this.status == null)
          {
            this.status = getUserInfo().getMetaData().getStatus(
              statusMnemonic, 0L);
          }
        }
      }
      if (this.status == null) {
        throw new InvalidProcessStatusException(
          "Invalid status object.");
      }
      this.userName = getUserInfo().getName();
      this.statusID = this.status.getID();
    } catch (BadParameterException bpe) {
      throw bpe;
    } finally {
      // A failure to close the cartridge proxy is ignored, so it cannot replace an exception
      // already in flight.
      if (cartIDbyOrdIDProxy != null) {
        try {
          cartIDbyOrdIDProxy.close();
        }
        catch (ProxyException e) {}
      }
    }
  }
  
  /**
   * Returns true whenever getStatusMnemonic returns without BadParameterException, even if it
   * returns null. Reading the Status only stores it in the field and does not affect the result.
   */
  private boolean isCancelTaskRequest(Request request)
  {
    CancelOrderRequest cancelOrderReq = 
      (CancelOrderRequest)request;
    
    try {
      this.status = cancelOrderReq.getStatus();
    }
    catch (BadParameterException e) {}
    try
    {
      cancelOrderReq.getStatusMnemonic();
      return true;
    } catch (BadParameterException badParEx) {}
    return false;
  }
  
  /**
   * This path takes no root-process lock, unlike the cancel paths. If sending the automation
   * events fails, the exception is logged and the transaction is marked rollback-only instead of
   * thrown, and the response is still returned with the proxy's history ID.
   */
  private Response raiseException(Request request)
    throws OMSException, ProxyException
  {
    CancelOrderProxy cancelOrderProxy = null;
    try {
      getRequestParameters(request);
      // A SQLException from reading the cached order is wrapped as OMSException naming the order.
      CachedOrder order; try { order = OrderViewAndData.getCachedOrder(
          getMetaData(), 
          getFormatFactory(), orderID);
      } catch (SQLException x) {
        throw new OMSException("Error interrupting order [" + this.orderID + 
          "]", x);
      }
      OrderTransactionHelper.checkTransactionAllowed(order, 
        OrderStateTransaction.Type.RAISE_EXCEPTION, getUserInfo());
      



      cancelOrderProxy = new CancelOrderProxy(orderID, statusID, userName);
      cancelOrderProxy.execute();
      try {
        AutomationEventInjector.sendEvents(cancelOrderProxy);
      } catch (Exception e) {
        OMSCatalogLogger.logOMSException(e);
        setRollbackOnlyWithReason("Could not inject automation events successfully", e);
      }
      
      CancelOrderResponse cancelOrderRes = new CancelOrderResponse();
      cancelOrderRes.setOrderID(orderID);
      cancelOrderRes.setOrderHistID(cancelOrderProxy.getOrderHistID());
      
      return cancelOrderRes;
    } catch (BadParameterException bpe) {
      throw new ParameterException(bpe.getMessage());
    } catch (ProxyException proxyEx) {
      convertProxyException(proxyEx);
      throw proxyEx;
    } finally {
      if (cancelOrderProxy != null) {
        cancelOrderProxy.close();
      }
    }
  }
  
  /**
   * Does a linear scan over the plan's item dependencies and stops at the first one whose
   * predecessor is this order; with no match it returns false.
   */
  private boolean hasFollowOnOrder(long orderId, OrchestrationPlan orchPlan)
    throws OMSException
  {
    boolean hasItemDependency = false;
    for (OrderItemDependency itemDependency : orchPlan.getOrderItemDependencies()) {
      if (itemDependency.getPredecessorOrderId() == orderId) {
        hasItemDependency = true;
        break;
      }
    }
    return hasItemDependency;
  }
  
  /**
   * Adds one entry per matching dependency, so a successor named in two dependencies appears twice
   * and gets two fail requests.
   */
  private List<Long> getFollowOnOrders(long orderId, OrchestrationPlan orchPlan) {
    List<Long> followOnOrders = new ArrayList();
    for (OrderItemDependency itemDependency : orchPlan.getOrderItemDependencies()) {
      if (itemDependency.getPredecessorOrderId() == orderId) {
        followOnOrders.add(Long.valueOf(itemDependency.getSuccessorOrderId()));
      }
    }
    return followOnOrders;
  }
  
  private FailOrderHandler getFailHandler() {
    if (this.failHandler == null) {
      this.failHandler = new FailOrderHandler();
    }
    return this.failHandler;
  }
  
  /**
   * Asks only for the runtime plan, with generated, enriched and history plans turned off. A
   * RemoteException is wrapped as OMSException.
   */
  private OrchestrationPlan getRuntimeOrchestrationPlan(long orderId)
    throws OMSException
  {
    GetOrchestrationPlanRequest orchPlanRequest = new GetOrchestrationPlanRequest(this.userName, 0, orderId);
    
    orchPlanRequest.setGeneratedPlanRequired(false);
    orchPlanRequest.setEnrichPlan(false);
    orchPlanRequest.setHistoryPlanRequired(false);
    GetOrchestrationPlanResponse orchPlanResponse;
    try {
      orchPlanResponse = 
        (GetOrchestrationPlanResponse)RequestProcessorSupport.processRequest(orchPlanRequest, getUserInfo());
      
      return orchPlanResponse.getRuntimeOrchestrationPlan();
    } catch (RemoteException e) {
      throw new OMSException("Error checking if order [" + this.orderID + "] has FollowOnOrder", e);
    }
  }
  
  /**
   * Builds the plan manager for the order and reports whether its plan has an orchestration
   * process. OrchestrationExecutionException propagates to processCancellingOrder, which wraps it.
   */
  private static boolean isOrchestrationOrder(long orderId) throws OrchestrationExecutionException
  {
    OrchestrationManager orchManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderId);
    


    OrchestrationPlan orchPlan = orchManager.getOrchestrationPlan(false);
    




    return orchPlan.hasOrchestrationProcess();
  }
}
