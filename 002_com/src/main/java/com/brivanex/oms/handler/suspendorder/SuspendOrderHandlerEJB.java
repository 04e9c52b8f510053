/*
 * Handles suspend requests along two paths, chosen by whether the request carries an order history
 * ID. With a history ID, a single task is moved to a requested state through OrderTransitionProxy.
 * Without one, the whole order is suspended. That path locks the root process, checks that the
 * transaction is allowed and collects jeopardy checks. It then reads the grace-period limits from
 * the order's state policy and runs SuspendOrderProxy. Finally it either records SUSPENDED at once
 * with follow-up and notification events, or records SUSPENDED as the target state. Request values
 * are parsed into instance fields and then read by the processing methods, so each call overwrites
 * the previous call's values. Database errors with known codes are turned into typed handler
 * exceptions.
 */
package com.brivanex.oms.handler.suspendorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.AbstractHandlerEJB;
import com.brivanex.oms.handler.InvalidStateMnemonicException;
import com.brivanex.oms.handler.InvalidTransitionException;
import com.brivanex.oms.handler.OrderNotFoundException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.transition.OrderTransitionProxy;
import com.brivanex.oms.handler.util.GetCartridgeIDProxy;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Status;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStatePolicy;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.SuspendOrderRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.SuspendOrderResponse;
import com.brivanex.oms.security.OMSSecurityException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import oracle.communications.ordermanagement.model.order.State;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SuspendOrderHandlerEJB extends AbstractHandlerEJB {

  private static final Log log = LogFactory.getLog(SuspendOrderHandlerEJB.class);

  /**
   * Rebuilt on each successful call and returned to the caller.
   */
  private SuspendOrderResponse suspendOrderRes = null;

  private long orderID;
  private String author;
  private long orderHistID;
  private State state;
  private long stateID;
  private long statusID;
  private String userName;
  private String reason;
  private String gracePeriodExpiry;
  private boolean immediate = false;
  private boolean infinite = false;
  private long eventInterval;  

  /**
   * Each array lists SQL error codes for one exception type in convertProxyException; the lists
   * are tested in declaration order and the first match decides the exception.
   */
  private final static int ORDER_NOT_FOUND_ERRORCODES[] = { 
    20012, 20040, 20006, 20011
  };
  private final static int TRANSITION_INVALID_ERRORCODES[] = { 
    20069, 20074, 
    20049, 20072, 
    20002, 
    20023, 20074
  };
  private final static int INVALID_STATE_MNEMONIC_ERRORCODES[] = {
    20073
  };
  private final static int NOT_AUTHORIZED_ERRORCODES[] = {
    20022
  };

  /**
   * Passed to the success log for an order-level suspend, where no history ID applies.
   */
  private final static long NO_HIST_ID      = -1;
  /**
   * Default event interval, used when the request supplies none.
   */
  private final static long INFINITE_INTERVAL = Long.MAX_VALUE;
  
  /**
   * isSuspendTaskRequest also stores the request's history ID as a side effect, which the task
   * path relies on.
   */
  @Override
  public Response process(Request request) throws OMSException, ProxyException{
    
    if ( isSuspendTaskRequest(request) )  {
      return processSuspendTask(request);
    }else{
      return processSuspendOrder(request);
    }

  }

  /**
   * Lock resources are acquired inside try so that the finally block can release them even when an
   * error happens part-way through.
   */
  private Response processSuspendOrder(Request request) throws OMSException, ProxyException{
    SuspendOrderProxy suspendOrderProxy = null;
    LockRootProcessProxy lockRootProcessProxy = null;
    try {
      getSuspendOrderRequestParameters(request);
      // The root process is locked before the cached order is read, so the state check and the
      // update happen under the lock; the lock is closed in finally.
      lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(this.orderID);
      CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), this.orderID);
      // Filled by checkTransactionAllowed with any jeopardy timer checks that this transition must
      // evaluate.
      Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecksProxyInput = new HashSet<OrderJeopardyTimerCheckSQLData>();      
      OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.SUSPEND_ORDER, 
          getUserInfo(), request.isClientType(Request.INTERNAL_CLIENT), orderJeopardyTimerChecksProxyInput);           
      // The minimum and maximum grace periods come from the SUSPEND_ORDER transition defined for
      // the order's current state in its state policy.
      OrderStatePolicy policy = getMetaData().getOrderStatePolicy(order.getOrderTypeNSource().getOrderStatePolicyId());
      OrderState orderState = policy.getOrderState(order.getOrderState());
      OrderStateTransaction suspendTransaction = orderState.getOrderStateTransaction(OrderStateTransaction.Type.SUSPEND_ORDER);  

      suspendOrderProxy = new SuspendOrderProxy(  this.orderID, 
                                                  this.author, 
                                                  this.reason,                                                  
                                                  this.gracePeriodExpiry,
                                                  this.eventInterval,
                                                  suspendTransaction.getMinGracePeriod(), 
                                                  suspendTransaction.getMaxGracePeriod(), 
                                                  this.immediate,
                                                  this.infinite);
     
      // Only a non-empty set is passed on; otherwise the proxy binds its dummy value.
      if (!orderJeopardyTimerChecksProxyInput.isEmpty()) {
        suspendOrderProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecksProxyInput);
      }      

      suspendOrderProxy.execute();
      
      // Suspension is immediate if the caller asked for it or if the database reported it through
      // the proxy's output flag.
      if (this.immediate || suspendOrderProxy.isImmediateSuspend()) {
        // The current state becomes SUSPENDED with no target state, then the timer follow-up and
        // the automation notifications for the change are processed.
        OrderViewAndData.setOrderState(getMetaData(), this.orderID, OrderState.Type.SUSPENDED, OrderState.Type.NO_STATE);
        Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = suspendOrderProxy.getOrderJeopardyTimers();
        OrderTransactionHelper.orderStateChangeFollowup(order, request.getUserID(), reason, order.getOrderState(), 
            OrderState.Type.SUSPENDED, orderJeopardyTimers, OrderState.Type.SUSPENDED);  
        Collection<JMSEventSQLData> automationEvents = AutomationEventInjector.getEvents(suspendOrderProxy);
        OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(),
                                                                             order.getOrderTypeNSource().getOrderSource(),
                                                                             order.getOrderState(), 
                                                                             OrderState.Type.SUSPENDED,
                                                                             automationEvents);
      } else {
        // If not immediate, the current state is kept and SUSPENDED is recorded as the target
        // state.
        OrderViewAndData.setOrderState(getMetaData(), this.orderID, order.getOrderState(), OrderState.Type.SUSPENDED);        
      }      

      suspendOrderRes = new SuspendOrderResponse();
      suspendOrderRes.setOrderID(this.orderID);

      OMSCatalogLogger.logOrderChangeSuccess(this.orderID, NO_HIST_ID, "suspendOrder");
      return suspendOrderRes;
		} catch (SQLException x) {
			throw new OMSException("Error suspending order [" + this.orderID + "]", x);
    } catch (BadParameterException bpe) {
      throw new ParameterException(bpe.getMessage());
		} catch (ProxyException proxyEx) {
      convertProxyException(proxyEx);
      throw proxyEx;
    } finally {
      // The suspend proxy is closed before the lock proxy, and each only if it was created.
      if (suspendOrderProxy != null)   suspendOrderProxy.close();
      if (lockRootProcessProxy != null) lockRootProcessProxy.close();
    }    
  }
  
  /**
   * The history ID was already stored by isSuspendTaskRequest, and getSuspendTaskRequestParameters
   * reads it again together with the target state.
   */
  private Response processSuspendTask(Request request) throws OMSException, ProxyException {
    OrderTransitionProxy orderTransitionProxy = null;

    try {
      getSuspendTaskRequestParameters(request);
      CachedOrder cachedOrder = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), this.orderID);
      // Loads the order at the given history ID to get its execution mode and whether its state is
      // ACCEPTED, which feeds the permission check.
      Order order = OrderViewAndData.getOrderByHistoryId(OrderCacheManager.NO_ORDER_DATA_FORMAT, getMetaData(), this.orderID, this.orderHistID, false, getUserInfo().getName(), true, request.isClientType(Request.INTERNAL_CLIENT));
      OrderTransactionHelper.checkTransactionAllowed(cachedOrder, order.getExecutionMode(), getUserInfo(), 
          request.isClientType(Request.INTERNAL_CLIENT), order.getState().getID() == State.ACCEPTED);

      OMSCatalogLogger.logOrderChange(this.orderID, this.orderHistID, "suspend");
      this.userName = getUserInfo().getName();

      // state is non-null here, because getSuspendTaskRequestParameters throws when it cannot
      // resolve one.
      this.stateID = this.state.getID();
      this.statusID = Status.NO_STATUS_ID;
      long priviledge = 0L;
      orderTransitionProxy = new OrderTransitionProxy(this.orderID, this.orderHistID, this.stateID, this.statusID, this.userName, priviledge, this.author);
      orderTransitionProxy.execute();
      
      // A failure to send automation events does not propagate: it is logged and passed to
      // setRollbackOnlyWithReason, and a response is still built.
      try {
        AutomationEventInjector.sendEvents(orderTransitionProxy);
      } catch (Exception e) {
        OMSCatalogLogger.logOMSException(e);
        setRollbackOnlyWithReason("Could not inject automation events successfully", e);
      }
      
      suspendOrderRes = new SuspendOrderResponse();
      suspendOrderRes.setOrderID(this.orderID);
      // The response carries the history ID produced by the transition, not the one in the
      // request.
      suspendOrderRes.setOrderHistID(orderTransitionProxy.getNewOrderHistID());

      OMSCatalogLogger.logOrderChangeSuccess(this.orderID, this.orderHistID, "suspend");
      return suspendOrderRes;
    } catch (SQLException x) {
      throw new OMSException("Error suspending task [" + this.orderID + "] histID[" + this.orderHistID + "]", x);
    } catch (BadParameterException bpe) {
      throw new ParameterException(bpe.getMessage());
    } catch (ProxyException proxyEx) {
      convertProxyException(proxyEx);
      throw proxyEx;
    } finally {
      if ( orderTransitionProxy != null){
        orderTransitionProxy.close();
      }
    }
  }

    
  /**
   * Only SQLException causes are checked. If no code list matches, the method returns normally and
   * the caller rethrows the original exception.
   */
  private void convertProxyException(ProxyException proxyEx) throws OMSException {
    Throwable cause = proxyEx.getCause();
    if ( cause instanceof SQLException ){
      SQLException sqlCause = (SQLException) cause;
      if ( isOneOf( sqlCause, ORDER_NOT_FOUND_ERRORCODES ) ) {
        throw new OrderNotFoundException(sqlCause.getMessage());
      } else if ( isOneOf( sqlCause, TRANSITION_INVALID_ERRORCODES )  ) {
        throw new InvalidTransitionException(sqlCause.getMessage());
      } else if ( isOneOf( sqlCause, INVALID_STATE_MNEMONIC_ERRORCODES )  ) {
        throw new InvalidStateMnemonicException(sqlCause.getMessage());
      } else if ( isOneOf( sqlCause, NOT_AUTHORIZED_ERRORCODES )  ) {
        throw new OMSSecurityException(sqlCause.getMessage());
      }
    }
  }
  
  
  /**
   * The optional fields are reset first so that values left by an earlier request cannot leak into
   * this one.
   */
  private void getSuspendOrderRequestParameters(Request request) throws BadParameterException {

    this.gracePeriodExpiry = null;
    this.immediate = false;
    this.infinite = false;
    SuspendOrderRequest suspendOrderReq = (SuspendOrderRequest)request;

    try {
      suspendOrderReq = (SuspendOrderRequest)request;
      // The order ID and the author are required: a BadParameterException here propagates and
      // becomes a ParameterException in processSuspendOrder.
      this.orderID = suspendOrderReq.getOrderID();
      this.author = request.getUserID();
    } catch (BadParameterException bpe) {
      throw bpe;
    }
     
    try {
      this.gracePeriodExpiry = suspendOrderReq.getGracePeriodExpiry();
    } catch (BadParameterException bpe) {
      //Ignore, parameter is optional
    }

    try {
      this.immediate = suspendOrderReq.isSuspendImmediate();
    } catch (BadParameterException bpe) {
      //Ignore, parameter is optional
    }

    try {
      this.infinite = suspendOrderReq.isGracePeriodInfinite();
    } catch (BadParameterException bpe) {
      //Ignore, parameter is optional
    }

    try {
      // A missing interval falls back to INFINITE_INTERVAL (Long.MAX_VALUE) rather than being left
      // unset.
      this.eventInterval = suspendOrderReq.getEventInterval();
    } catch (BadParameterException bpe) {
      this.eventInterval = INFINITE_INTERVAL;
    }
    try {
      this.reason = suspendOrderReq.getReason();
    } catch (BadParameterException bpe) {
      this.reason = null;
    }
  }
  
  /**
   * An explicit state object takes priority. Otherwise the state mnemonic is resolved against the
   * order's cartridge, and a missing mnemonic throws BadParameterException.
   */
  private void getSuspendTaskRequestParameters(Request request) throws BadParameterException, InvalidStateMnemonicException, ProxyException {
    String stateMnemonic = null;
    GetCartridgeIDProxy cartIDbyOrdIDProxy = null;
    try {
      SuspendOrderRequest suspendOrderReq = (SuspendOrderRequest)request;
      this.orderID = suspendOrderReq.getOrderID();
      this.orderHistID = suspendOrderReq.getOrderHistID();
      
      try {
        this.state = suspendOrderReq.getState();
      } catch (BadParameterException bpe) {
        // no state parameter
        this.state = null;
      }
      if (this.state == null) {
        stateMnemonic = suspendOrderReq.getStateMnemonic(); 
        cartIDbyOrdIDProxy = new GetCartridgeIDProxy(this.orderID);
        cartIDbyOrdIDProxy.execute();
        long cartridgeID = cartIDbyOrdIDProxy.getCartridgeID();
        this.state = MetaDataManager.getMetaData().getState(stateMnemonic, cartridgeID);
      }
  
      // Reached with null when the mnemonic matches no state for the cartridge.
      if (this.state == null) {
        throw new InvalidStateMnemonicException("Invalid state object");
      }
      
      this.author = request.getUserID();
      
    } catch (BadParameterException bpe) {
      throw bpe;
    } finally {
      // The cartridge proxy is closed whether or not resolution succeeded, and errors from close
      // are ignored so they cannot hide the primary exception.
      if (cartIDbyOrdIDProxy != null) {
        try {
          cartIDbyOrdIDProxy.close();
        } catch (ProxyException e) {}
      }
    }
  }

  /**
   * Any request whose getOrderHistID does not throw counts as a task request, and the history ID
   * it returns is stored in orderHistID.
   */
  private boolean isSuspendTaskRequest( Request request ){
    try {
      SuspendOrderRequest suspendOrderReq = (SuspendOrderRequest)request;
      this.orderHistID = suspendOrderReq.getOrderHistID();
      return true;
    } catch (BadParameterException badParEx) {
      return false;
    }
  }


}
