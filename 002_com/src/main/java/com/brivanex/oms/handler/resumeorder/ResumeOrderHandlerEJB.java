package com.brivanex.oms.handler.resumeorder;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.handler.completeorder.CompleteOrderHandlerEJB;
import com.brivanex.oms.handler.lock.LockRootProcessProxy;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.transition.AutomationEventInjector;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.handler.util.OrderTransactionHelper;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.model.order.statePolicy.OrderStateTransaction;
import com.brivanex.oms.request.BadParameterException;
import com.brivanex.oms.request.CompleteOrderRequest;
import com.brivanex.oms.request.Request;
import com.brivanex.oms.request.ResumeOrderRequest;
import com.brivanex.oms.response.Response;
import com.brivanex.oms.response.ResumeOrderResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import oracle.communications.ordermanagement.handler.AbstractPostResumptionHandling;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationManager;
import oracle.communications.ordermanagement.orchestration.execution.impl.AppServerOrchestrationPlanManagerFactory;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerCheckSQLData;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyTimerSQLData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This handler can be used by services requesting to resume a suspended order or
 * a cancelled order.
 */
public class ResumeOrderHandlerEJB extends AbstractPostResumptionHandling {

  private static final Log log = LogFactory.getLog(ResumeOrderHandlerEJB.class);

  private transient CompleteOrderHandlerEJB completeOrderHandler;

  private long orderID;
  private String userName;
  private String reason;
  private static final String REASON = "Internal process amendment initiated by resuming the order";

  @Override
  public Response process(Request req) throws OMSException, ProxyException {
    return resumeOrder(req);
  }

  /**
   * Handles the resume of an order.
   * 
   * @param req
   *          The request is expected to be of type ResumeOrderRequest with the order
   *          to be resumed.
   * @return Response indicating the result.
   * @throws OMSException
   */
  private Response resumeOrder(Request req) throws OMSException, ProxyException {
    // Both proxies start as null and are closed in finally only if they were created.
    ResumeOrderProxy resumeOrderProxy = null;
    LockRootProcessProxy lockRootProcessProxy = null;

    try {

      getResumeOrderRequestParameters(req);

      ResumeOrderResponse resumeOrderRes = new ResumeOrderResponse();
      resumeOrderRes.setOrderID(orderID);

      CachedOrder order = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);

      // A cancelled order is restarted through the complete-order handler and returns early. It
      // does not take the root process lock, run the resume procedure or process queued
      // amendments.
      if (order.getOrderState() == OrderState.Type.CANCELLED) {
        restartCancelledOrder(orderID);

        // Send state change event
        Date transitionDate = getOrderEventHelper().getTransitionDate();
        getOrderEventHelper().sendStateChangeEvent(transitionDate, order, transitionDate, OrderState.Type.CANCELLED, OrderState.Type.IN_PROGRESS, req.getUserID(), reason);

        return resumeOrderRes;
      }

      // Taken before the transaction check and the resume call, and closed only in finally.
      lockRootProcessProxy = OrderViewAndData.lockOrderRootProcess(orderID);

      // checkTransactionAllowed fills this with jeopardy checks. They go to the proxy only when
      // non-empty; otherwise the proxy binds a dummy value.
      Collection<OrderJeopardyTimerCheckSQLData> orderJeopardyTimerChecks = new HashSet<>();
      OrderTransactionHelper.checkTransactionAllowed(order, OrderStateTransaction.Type.RESUME_ORDER,
          getUserInfo(), req.isClientType(Request.INTERNAL_CLIENT), orderJeopardyTimerChecks);

      resumeOrderProxy = new ResumeOrderProxy(orderID, order.getOrderState(), order.getOrderTargetState(), userName, reason);
      if (!orderJeopardyTimerChecks.isEmpty()) {
        resumeOrderProxy.setOrderJeopardyTimerChecksData(orderJeopardyTimerChecks);
      }

      resumeOrderProxy.execute();

      // The procedure returns the new state as a numeric ID. The in-memory order is then set to it
      // with no target state.
      OrderState.Type orderState = OrderState.Type.valueOf(resumeOrderProxy.getStateID());

      //update the In Memory order
      OrderViewAndData.setOrderState(getMetaData(), orderID, orderState, OrderState.Type.NO_STATE);

      Collection<OrderJeopardyTimerSQLData> orderJeopardyTimers = resumeOrderProxy.getOrderJeopardyTimers();
      Collection<JMSEventSQLData> automationEvents = AutomationEventInjector.getEvents(resumeOrderProxy);
      
      // State change events are processed per transition below. All other automation events are
      // processed once, for the overall transition from the original state.
      Collection<JMSEventSQLData> orderStateChangeEvents = OrderEventHelper.instance().getOrderStateChangeEvents(automationEvents);
      
      Collection<JMSEventSQLData> otherAutomationEvents = new ArrayList<JMSEventSQLData>();
      for(JMSEventSQLData event : automationEvents) {
        if(!orderStateChangeEvents.contains(event)) {
          otherAutomationEvents.add(event);
        }
      }
      
      // If the new state equals the returned target, there is one transition. Otherwise two are
      // reported: from the order's state to the target, then from the target to the state actually
      // reached.
      if (resumeOrderProxy.getOrderTargetState() == orderState) {
        
          OrderTransactionHelper.orderStateChangeFollowup(order,req.getUserID(), reason, order.getOrderState(), orderState, orderJeopardyTimers, orderState);
          
          //Resume could have resulted in a state change depending on automation beforeStateEntryTask.
          //In this case the state change event should be processed for the order's prior state.
          
          OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(), order.getOrderTypeNSource().getOrderSource(), order.getOrderState(), orderState, orderStateChangeEvents);
        
      } else {
        // Send state change event to the resume target state
        Date transitionDate = getOrderEventHelper().getTransitionDate();
        getOrderEventHelper().sendStateChangeEvent(transitionDate, order, transitionDate, order.getOrderState(), resumeOrderProxy.getOrderTargetState(), req.getUserID(), reason);

        OrderTransactionHelper.orderStateChangeFollowup(order, req.getUserID(), reason, resumeOrderProxy.getOrderTargetState(), orderState, orderJeopardyTimers, orderState);

        // Resume could have resulted in a state change depending on automation beforeStateEntryTask.
        // In this case the state change event should be processed for the order's prior state.
        OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(), order.getOrderTypeNSource().getOrderSource(), order.getOrderState(), resumeOrderProxy.getOrderTargetState(), orderStateChangeEvents);

        OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(), order.getOrderTypeNSource().getOrderSource(), resumeOrderProxy.getOrderTargetState(), orderState, orderStateChangeEvents);
      }

      // Ensures that the other automation events are sent if the resume order 
      // results in a some other state
      OrderEventHelper.instance().processOrderNotificationAutomationEvents(order.getOrderTypeNSource().getOrderType(), 
          order.getOrderTypeNSource().getOrderSource(), order.getOrderState(), orderState, otherAutomationEvents);

      // If resume order request results in order transition to waiting; and order has started orchestration plan earlier; startDueOCs
      if (orderState == OrderState.Type.WAITING) {
        boolean isOrchestrationStarted = false;
        try {
          // Failing to check orchestration fails the whole resume.
          isOrchestrationStarted = AppServerOrchestrationPlanManagerFactory.getInstance(orderID).isOrchestrationStarted();
        } catch (OrchestrationExecutionException x) {
          throw new OMSException("Failed to check if the orchestration of order [" + orderID + "] has started.", x);
        }

        if (isOrchestrationStarted) {
          startDueOrchestrationOrder(orderID, userName, null);
        }

      }

      // If the order resume request results in COMPLETED state and there are completed order component tasks,
      // notify the orchestration manager of their completion.
      if (orderState == OrderState.Type.COMPLETED && CollectionUtils.isNotEmpty(resumeOrderProxy.getCompletedOrderComponentTasks())) {
        OrchestrationManager orchestrationPlanManager = AppServerOrchestrationPlanManagerFactory.getInstance(orderID);
        orchestrationPlanManager.onOrderComponentCompletion(resumeOrderProxy.getCompletedOrderComponentTasks());
      }

      // Reload the cached order so that amendment processing sees the current order state.
      order = OrderViewAndData.getCachedOrder(getMetaData(), getFormatFactory(), orderID);

      // Runs after the resume and all event handling, against the reloaded order.
      processQueuedAmendment(order, REASON);

      return resumeOrderRes;
    } catch (SQLException x) {
      log.error(x.getMessage(), x);
      throw new OMSException("Error resuming order [" + orderID + "]", x);
    } catch (BadParameterException bpe) {
      log.error(bpe.getMessage(), bpe);
      throw new ParameterException(bpe.getMessage());
    } catch (ProxyException proxyEx) {
      // Called for its side effects; the original exception is then rethrown unchanged.
      convertProxyException(proxyEx);
      throw proxyEx;
    } catch (OrchestrationExecutionException oe) {
      throw new OMSException("Unable to complete order components while resuming order after processing revision ", oe);
    }

    finally {
      // The resume proxy is closed before the root process lock is released.
      if (resumeOrderProxy != null) {
        resumeOrderProxy.close();
      }

      if (lockRootProcessProxy != null) {
        lockRootProcessProxy.close();
      }
    }
  }

  /**
   * Extracts the parameters for the resume request
   * 
   * @param req
   * @throws BadParameterException
   */
  private void getResumeOrderRequestParameters(final Request req) throws BadParameterException {
    ResumeOrderRequest resumeOrderReq;

    // Any other request type fails here with a ClassCastException.
    resumeOrderReq = (ResumeOrderRequest) req;

    orderID = resumeOrderReq.getOrderID();
    userName = req.getUserID();

    // Optional Parameters

    try {
      // Reason is optional; a BadParameterException when reading it is ignored.
      reason = resumeOrderReq.getReason();
    } catch (BadParameterException ignore) {
      reason = null;
    }

  }

  /**
   * Restarts the order through CompleteOrderHandlerEJB, pointing the request at the history entry
   * saved at cancellation.
   */
  private void restartCancelledOrder(final long orderID) throws OMSException, SQLException, ProxyException {
    GetCancelledOrderHistoryProxy proxy = new GetCancelledOrderHistoryProxy(orderID);
    try {
      proxy.execute();

      // Created lazily and reused by later calls on this bean.
      if (completeOrderHandler == null) {
        completeOrderHandler = new CompleteOrderHandlerEJB();
      }

      CompleteOrderRequest request = new CompleteOrderRequest(Request.INTERNAL_CLIENT, getUserInfo().getName());
      request.setOrderID(orderID);
      request.setStatus(MetaDataManager.getMetaData().getStatus(3L));
      request.setOrderHistID(proxy.getOrderHistoryID());
      request.setReason(reason);

      completeOrderHandler.processRequest(request);
    } finally {
      proxy.close();
    }
  }

}
