/*
 * Automation context for an order jeopardy notification in the remote bean variant. It adds
 * jeopardy date, policy, postponement counts and timer event id to the generic order notification
 * context. All jeopardy state and exit requests live in a details object, which most methods
 * simply delegate to. _finalizeCheck acts on the requests at exit: it first runs the database
 * finish-up through OrderJeopardyContextFinishupProxy, then stops or postpones the timer through
 * the controller. A parked notification keeps the context from counting as completed.
 */
package oracle.communications.ordermanagement.orderjeopardy.automation;

import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.OrderNotificationContextBean;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.BadParameterException;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;

import java.rmi.RemoteException;
import java.util.Date;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderJeopardyNotificationContextBean 
       extends OrderNotificationContextBean implements OrderJeopardyNotificationContext {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(OrderJeopardyNotificationContextBean.class);

    // JeopardyNotificationContext details here - Order Jeopardy specific
    private final OrderJeopardyNotificationContextDetails ojncDetails;

    public OrderJeopardyNotificationContextBean(long orderId, 
                                                long notificationId, 
                                                long viewId, 
                                                OrderState.Type orderState, 
                                                String notificationName, 
                                                int notificationType, 
                                                long notificationHistoryId, 
                                                long automationId, 
                                                String user, 
                                                long cartridgeId, 
                                                String namespace, 
                                                String version, 
                                                Date jeopardyDate,
                                                OrderJeopardyPolicyType jeopardyPolicy,
                                                int postponedCount, 
                                                long postponedTotal,
                                                long componentCartridgeId,                                          
                                                String timerEventId) {
        // The superclass takes orderState second, ahead of notificationId, unlike this
        // constructor's parameter order.
        super(orderId, orderState, notificationId, viewId, notificationName, notificationType, 
              notificationHistoryId, automationId, user, cartridgeId, namespace, version);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Create OrderJeopardyContextImpl with orderId={" + orderId + "}, " + 
                      "notificationId={" + notificationId + "}, " + "viewId={" + viewId + 
                      "}, notificationName={" + notificationName + "}, " + "notificationType={" + 
                      notificationType + "} and notificationHistoryId={" + notificationHistoryId + 
                      "} and jeopardyDate={" + jeopardyDate + "} and postponedCount={" + 
                      postponedCount + "} and postponedTotal={" + postponedTotal + 
                      "} and jeopardyPolicy={" + jeopardyPolicy + "} and timerEventId={" + timerEventId + "}");
        }
        // Created after the superclass state, so it holds only jeopardy data; the on-exit methods
        // below pass this context to it.
        ojncDetails = new OrderJeopardyNotificationContextDetails(jeopardyDate, jeopardyPolicy, postponedCount, postponedTotal, 
                                                                  componentCartridgeId, timerEventId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getOrderJeopardyDefinitionCartridgeId() {
        return ojncDetails.getOrderJeopardyDefinitionCartridgeId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getJeopardyDate() {
        return ojncDetails.getJeopardyDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTimerPostponedCount() {
        return ojncDetails.getTimerPostponedCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimerPostponedTotal() {
        return ojncDetails.getTimerPostponedTotal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ackNotificationOnExit() {
        // Goes through ojncDetails rather than the superclass method; setAckNotificationFlag is
        // the path to the superclass version.
        ojncDetails.ackNotificationOnExit(this);
    }

    @Override
    public void postponeTimerOnExit(long millisec) throws BadParameterException {
        ojncDetails.postponeTimerOnExit(this, millisec);
    }

    @Override
    public void postponeTimerOnExit(Date dateTime) throws BadParameterException {
        ojncDetails.postponeTimerOnExit(this, dateTime);
    }

    private void stopTimer() throws RemoteException, OrderJeopardyException {
        // Uses the remote controller, so RemoteException can arise; _finalizeCheck wraps it in
        // AutomationException.
        getController().stopOrderJeopardyTimer(getOrderId(), getNotificationName(), ojncDetails.getTimerEventId());
    }

    private void postponeTimer() throws RemoteException, OrderJeopardyException {
        // New date is the jeopardy date plus the accumulated postponement in milliseconds; for
        // example, 10:00:00 plus 900000 gives 10:15:00. A null jeopardy date throws
        // NullPointerException here.
        getController().postponeOrderJeopardyTimer(getOrderId(), getNotificationName(),
                                              ojncDetails.getTimerEventId(), new Date(getJeopardyDate().getTime() + ojncDetails.getCurrentPostponedTotal()));
    }

    public void setAckNotificationFlag() {
        // Calls the superclass method directly, bypassing the override that delegates to
        // ojncDetails.
        super.ackNotificationOnExit();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void _finalizeCheck() throws AutomationException {
        // A stop also sets the ack flag and replaces any earlier ack message with a generated one,
        // before the flags are passed to the proxy.
        if (ojncDetails.isStopTimerOnExit()) {
            setAckNotificationFlag();
            final String message = "Order [" + getOrderId() + "] has reached [" + getNotificationName() + "] at [" + getJeopardyDate() + "], which has been handled accordingly and stopped now.";
            ojncDetails.setAckNotifMessage(message);
        }
        // Database finish-up runs before the timer call. ProxyException is only logged inside
        // finishupContext, so the stop or postpone below still runs after such a failure.
        try {
            // finish up the context: perform the necessary ack, stop and postpone operations

            OrderJeopardyContextFinishupProxy.finishupContext(getNotificationId(), 
                                                              getOrderId(), getOrderHistoryId(), 
                                                              getUser(), 
                                                              ojncDetails.getAckNotifMessage(),
                                                              getNotificationHistoryId(), 
                                                              ojncDetails.getCurrentPostponedTotal(),
                                                              ojncDetails.isStopTimerOnExit(), 
                                                              getNotificationAckStatus(), 
                                                              getAutomationId(), 
                                                              getNotificationName(),
                                                              ojncDetails.isParkNotificationOnExit());

            // Stop takes precedence over postpone, the same precedence the proxy's block uses.
            if (ojncDetails.isStopTimerOnExit()) {
                stopTimer();
            } else if (ojncDetails.getCurrentPostponedTotal() > 0L) {
                // postpone the timer if a postponement was requested
                postponeTimer();
            }
        } catch (Exception x) {
            // Any failure, including RemoteException and OrderJeopardyException, surfaces as
            // AutomationException.
            throw new AutomationException(x);
        }
    }

    @Override
    public void logAndParkNotificationOnExit(String logMessage) {
        ojncDetails.parkNotificationOnExit(this, logMessage);
    }

    @Override
    protected boolean isContextCompleted() {
        // A parked notification leaves the context not completed.
        return !ojncDetails.isParkNotificationOnExit();
    }

    @Override
    public String getTimerEventId() {
        return ojncDetails.getTimerEventId();
    }

}
