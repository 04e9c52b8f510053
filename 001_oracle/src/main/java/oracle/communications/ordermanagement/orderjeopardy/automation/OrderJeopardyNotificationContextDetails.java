/*
 * Holds the jeopardy timer state for one notification and records which exit action the
 * notification handler chose: acknowledge, postpone or park. Each exit method sets the park and
 * stop flags, marks the context bean as acknowledged, and builds a message that describes the
 * outcome. Code in this package reads the flags, the current postponed total and the message
 * through package-private getters.
 */
package oracle.communications.ordermanagement.orderjeopardy.automation;

import com.brivanex.oms.automation.OrderNotificationContextBean;
import com.brivanex.oms.request.BadParameterException;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderJeopardyNotificationContextDetails implements Serializable {
	/**
	 * Version identifier for this Serializable class. Increment only if the
	 * <i>serialized</i> form of the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Commons-logging logger
	 */
	private final static Log LOG = LogFactory.getLog(OrderJeopardyNotificationContextDetails.class);
	
	private final long componentCartridgeId;
	private final int postponedCount;
	private final long postponedTotal;
	/**
	 * Offset in milliseconds from jeopardyDate, not from the current time. Only
	 * postponeTimerOnExitSub sets it, so it stays zero until a postpone call.
	 */
	private long currentPostponedTotal = 0;
	private final Date jeopardyDate;
	/**
	 * Because the field is transient, a deserialized copy holds null here, and getJeopardyPolicy
	 * returns null.
	 */
	private final transient OrderJeopardyPolicyType jeopardyPolicy;  //NOSONAR -->  This is deliberately non-serializable, hence transient as well, and not a problem
	private final String timerEventId;
	/**
	 * Stays true unless one of the exit methods below clears it.
	 */
	private boolean stopTimerOnExit = true;
	private String ackNotifMessage = "";
	private boolean parkNotificationOnExit = false;
	
	public OrderJeopardyNotificationContextDetails(Date jeopardyDate, OrderJeopardyPolicyType jeopardyPolicy, int postponedCount, long postponedTotal, long componentCartridgeId, String timerEventId) {
		this.componentCartridgeId = componentCartridgeId;
		this.jeopardyDate = jeopardyDate;
		this.jeopardyPolicy = jeopardyPolicy;
		this.postponedCount = postponedCount;
		this.postponedTotal = postponedTotal;
		this.timerEventId = timerEventId;
	}	
	
	long getOrderJeopardyDefinitionCartridgeId() {
		return componentCartridgeId;
	}	
	
	Date getJeopardyDate() {
		return jeopardyDate;
	}
	
	int getTimerPostponedCount() {
		return postponedCount;
	}
	
	long getTimerPostponedTotal() {
		return postponedTotal;
	}
	
	String getTimerEventId() {
		return timerEventId;
	}
	
	OrderJeopardyPolicyType getJeopardyPolicy() {
		return jeopardyPolicy;
	}
	
	boolean isStopTimerOnExit() {
		return stopTimerOnExit;
	}
	
	boolean isParkNotificationOnExit() {
		return parkNotificationOnExit;
	}
	
	long getCurrentPostponedTotal() {
		return currentPostponedTotal;
	}
	
	void setAckNotifMessage(final String message) {
		ackNotifMessage = message;
	}
	
	String getAckNotifMessage() {
		return ackNotifMessage;
	}
	
    /**
     * The two jeopardy bean types only get their acknowledge flag set. Any other context falls
     * back to its own ackNotificationOnExit.
     */
    private void setAckNotificationFlag(OrderNotificationContextBean ctx) {
        if (ctx instanceof OrderJeopardyNotificationContextBean) {
            ((OrderJeopardyNotificationContextBean)ctx).setAckNotificationFlag();
        } else if (ctx instanceof OrderJeopardyNotificationContextBeanLocal) {
            ((OrderJeopardyNotificationContextBeanLocal)ctx).setAckNotificationFlag();
        } else { // default
            ctx.ackNotificationOnExit();
        }
    }
	
	/**
	 * Acknowledges the notification but clears both flags, so the timer keeps running and nothing
	 * is parked.
	 */
	void ackNotificationOnExit(OrderNotificationContextBean ctx) {
		parkNotificationOnExit = false;
		stopTimerOnExit = false;
		setAckNotificationFlag(ctx);
        setAckNotifMessage("Order [" + ctx.getOrderId() + 
                "] has reached [" + ctx.getNotificationName() + "] at [" + jeopardyDate +
                "], which has been handled accordingly and now acknowledge/deactivated for future notifications." +
                " NOTE: The order jeopardy timing is NOT stopped and hence continues.");
	}
	
	/**
	 * If jeopardyDate + millisec is already past, or millisec is not positive, the offset is
	 * rebased on now. For example, with the jeopardy at 10:00, the time now 10:30 and 20 minutes
	 * given, 10:20 has passed. The offset becomes 30 + 20 = 50 minutes, which is 10:50, 20 minutes
	 * from now.
	 */
	void postponeTimerOnExit(OrderNotificationContextBean ctx, long millisec) throws BadParameterException {
		if (millisec > 0 &&
			(jeopardyDate.getTime() + millisec) > System.currentTimeMillis()) {
			postponeTimerOnExitSub(ctx, millisec);
		} else {
			LOG.warn("The given duration from the last jeopardy date has passed. The timer is now postponed for the given duration from the current time.");
			// By default, it will be postponed from the current time if the new ending time is in the past.
			postponeTimerOnExitSub(ctx, System.currentTimeMillis() - jeopardyDate.getTime() + millisec);
		}
	}
	
	/**
	 * Callable directly within the package with any offset, including zero or a negative one. The
	 * message's new date is jeopardyDate plus the offset.
	 */
	void postponeTimerOnExitSub(OrderNotificationContextBean ctx, long millisec) throws BadParameterException {
		currentPostponedTotal = millisec;
		parkNotificationOnExit = false;
		stopTimerOnExit = false;
		setAckNotificationFlag(ctx);
		setAckNotifMessage("Order [" + ctx.getOrderId() + "] has reached [" + ctx.getNotificationName() + "] at [" + jeopardyDate +
							"], which has been handled accordingly and now postponed to [" +
				            new Date(jeopardyDate.getTime() + currentPostponedTotal) + "].");
	}
	
	/**
	 * The check only logs a warning. The postpone still uses the given time, so the offset can be
	 * zero or negative when dateTime is not after jeopardyDate.
	 */
	void postponeTimerOnExit(OrderNotificationContextBean ctx, Date dateTime) throws BadParameterException {
		if (!dateTime.after(jeopardyDate) ||
		    !dateTime.after(new Date())) {
			LOG.warn("Fail to postpone timer as the given time has passed.");
		}
		postponeTimerOnExitSub(ctx, dateTime.getTime() - jeopardyDate.getTime());
	}
	
	/**
	 * Sets the park flag and clears the stop flag, so the timer is not stopped. The caller's log
	 * message is embedded in the acknowledgement text.
	 */
	void parkNotificationOnExit(OrderNotificationContextBean ctx, final String logMessage) {
		parkNotificationOnExit = true;
		stopTimerOnExit = false;
		setAckNotificationFlag(ctx);
		setAckNotifMessage("Order [" + ctx.getOrderId() + "] has reached [" + ctx.getNotificationName() + "] at [" + jeopardyDate +
							"], which is now be parked with a message: [" + logMessage + "].");
	}
}
