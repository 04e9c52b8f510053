/*
 * Automation context for an order jeopardy notification in the local bean variant, mirroring the
 * remote bean step for step. Jeopardy date, policy, postponement counts, timer event id and exit
 * requests are kept in a details object that the accessors and on-exit methods delegate to.
 * _finalizeCheck first runs the database finish-up through OrderJeopardyContextFinishupProxy. It
 * then stops or postpones the timer through the manager from OrderJeopardyManagerFactory rather
 * than a remote controller.
 */
package oracle.communications.ordermanagement.orderjeopardy.automation;

import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.OrderNotificationContextBeanLocal;
import com.brivanex.oms.model.order.statePolicy.OrderState;
import com.brivanex.oms.request.BadParameterException;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;

import java.util.Date;

import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyException;
import oracle.communications.ordermanagement.orderjeopardy.OrderJeopardyManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderJeopardyNotificationContextBeanLocal
       extends OrderNotificationContextBeanLocal implements OrderJeopardyNotificationContext {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(OrderJeopardyNotificationContextBeanLocal.class);

    // JeopardyNotificationContext details here - Order Jeopardy specific
    private final OrderJeopardyNotificationContextDetails ojncDetails;

    public OrderJeopardyNotificationContextBeanLocal(long orderId, long notificationId, long viewId, OrderState.Type orderState, String notificationName, int notificationType, 
                                                     long notificationHistoryId, long automationId, String user, long cartridgeId, String namespace, String version, Date jeopardyDate, 
                                                     OrderJeopardyPolicyType jeopardyPolicy,
                                                     int postponedCount, long postponedTotal,
                                                     long componentCartridgeId,                                          
                                                     String timerEventId) {
        // The superclass takes orderState second, ahead of notificationId.
        super(orderId, orderState, notificationId, viewId, notificationName, notificationType, notificationHistoryId, automationId, user, cartridgeId, namespace, version);
        // Without braces, the if guards only this debug call; the timer event id is not logged
        // here.
        if (LOG.isDebugEnabled()) 
            LOG.debug("Create OrderJeopardyContextImpl with orderId={" + orderId + "}, " +
                      "notificationId={"+ notificationId + "}, " +
                      "viewId={" + viewId + "}, " +
                      "notificationName={" + notificationName + "}, " +
                      "notificationType={" + notificationType + "} and " +
                      "notificationHistoryId={" + notificationHistoryId + "} " +
                      "and jeopardyDate={" + jeopardyDate + "}"+
                      " and postponedCount={" + postponedCount + "} and postponedTotal={" + postponedTotal + "}" +
                      " and jeopardyPolicy={" + jeopardyPolicy +"}");
        // Holds all jeopardy state and the stop, postpone, park and ack requests that
        // _finalizeCheck reads.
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

    @Override
    public int getTimerPostponedCount() {
        return ojncDetails.getTimerPostponedCount();
    }

    @Override
    public long getTimerPostponedTotal() {
        return ojncDetails.getTimerPostponedTotal();
    }

    @Override
    public void ackNotificationOnExit() {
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

    private void stopTimer() throws OrderJeopardyException {
        // Uses the factory's manager instead of a remote controller, so only
        // OrderJeopardyException is declared.
        OrderJeopardyManagerFactory.getInstance().stopOrderJeopardyTimer(getOrderId(), getNotificationName(), ojncDetails.getTimerEventId());
    }

    private void postponeTimer() throws OrderJeopardyException {
        // Target date is the jeopardy date plus the accumulated postponement in milliseconds; for
        // example, 10:00:00 plus 3600000 gives 11:00:00. A null jeopardy date throws
        // NullPointerException.
        OrderJeopardyManagerFactory.getInstance()
            .postponeOrderJeopardyTimer(getOrderId(),
                                        getNotificationName(),
                                        ojncDetails.getTimerEventId(),
                                        new Date(getJeopardyDate().getTime() + ojncDetails.getCurrentPostponedTotal()));
    }

    public void setAckNotificationFlag() {
        // Calls the superclass method directly, bypassing the override that delegates to
        // ojncDetails.
        super.ackNotificationOnExit();
    }

    @Override
    public void _finalizeCheck() throws AutomationException {
        // A stop also sets the ack flag and replaces any earlier ack message with a generated one
        // before the proxy runs.
        if (ojncDetails.isStopTimerOnExit()) {
            setAckNotificationFlag();
            final String message = "Order [" + getOrderId() + "] has reached [" + getNotificationName() + "] at [" + getJeopardyDate() + "], which has been handled accordingly and stopped now.";
            ojncDetails.setAckNotifMessage(message);
        }
        // Database finish-up runs before the timer call, and ProxyException is only logged inside
        // finishupContext, so the timer call still runs after such a failure.
        try {            
            // finish up the context: perform the necessary ack, stop and postpone operations

            OrderJeopardyContextFinishupProxy.finishupContext(getNotificationId(), getOrderId(), getOrderHistoryId(), 
                                                getUser(), ojncDetails.getAckNotifMessage(),
                                                getNotificationHistoryId(), ojncDetails.getCurrentPostponedTotal(), 
                                                ojncDetails.isStopTimerOnExit(), 
                                                getNotificationAckStatus(), 
                                                getAutomationId(),
                                                getNotificationName(),
                                                ojncDetails.isParkNotificationOnExit());

            // Stop takes precedence over postpone, matching the proxy's block.
            if (ojncDetails.isStopTimerOnExit()) {
                stopTimer();
            } else if (ojncDetails.getCurrentPostponedTotal() > 0L) {
                // postpone the timer if a postponement was requested
                postponeTimer();
            }
        } catch (Exception x) {
            // Any failure, including OrderJeopardyException from the manager, surfaces as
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
