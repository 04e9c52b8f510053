package oracle.communications.ordermanagement.orderjeopardy.automation;

import com.brivanex.oms.automation.OrderNotificationContextBean;
import com.brivanex.oms.request.BadParameterException;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer details of an order jeopardy notification, together with the action
 * (acknowledge, postpone or park) chosen for it on exit.
 */
public class OrderJeopardyNotificationContextDetails implements Serializable
   {
   private static final long serialVersionUID = 1L;
   private static final Log LOG = LogFactory.getLog(OrderJeopardyNotificationContextDetails.class);
   private final long componentCartridgeId;
   private final int postponedCount;
   private final long postponedTotal;
   /**
    * Offset in milliseconds from the jeopardy date set by the last postpone in this cycle, unlike
    * postponedTotal, which comes in through the constructor.
    */
   private long currentPostponedTotal = 0L;
   private final Date jeopardyDate;
   /**
    * Transient, so the policy is not serialized and is null on a deserialized copy; the other
    * timer details survive serialization.
    */
   private final transient OrderJeopardyPolicyType jeopardyPolicy;
   private final String timerEventId;
   /**
    * Defaults to true; every exit action (acknowledge, postpone, park) clears it, so it stays true
    * only when no action was chosen.
    */
   private boolean stopTimerOnExit = true;
   private String ackNotifMessage = "";
   private boolean parkNotificationOnExit = false;

   /**
    * To instance this Object.
    * @param jeopardyDate - the jeopardy date
    * @param jeopardyPolicy - the policy of order jeopardy notification.
    * @param postponedCount - how many times the notification was been postponed
    * @param postponedTotal - the total of the postponed period in millisecond
    * @param componentCartridgeId - which cartridge does this notification
    *           belongs too.
    * @param timerEventId - the event ID of this jeopardy timer and is unique
    */
   public OrderJeopardyNotificationContextDetails(Date jeopardyDate, OrderJeopardyPolicyType jeopardyPolicy,
      int postponedCount, long postponedTotal, long componentCartridgeId, String timerEventId)
      {
      this.componentCartridgeId = componentCartridgeId;
      this.jeopardyDate = jeopardyDate;
      this.jeopardyPolicy = jeopardyPolicy;
      this.postponedCount = postponedCount;
      this.postponedTotal = postponedTotal;
      this.timerEventId = timerEventId;
      }

   long getOrderJeopardyDefinitionCartridgeId()
      {
      return componentCartridgeId;
      }

   Date getJeopardyDate()
      {
      return jeopardyDate;
      }

   int getTimerPostponedCount()
      {
      return postponedCount;
      }

   /**
    * Return how many (in millisecond) the notification was been postponed.
    */
   long getTimerPostponedTotal()
      {
      return postponedTotal;
      }

   String getTimerEventId()
      {
      return timerEventId;
      }

   OrderJeopardyPolicyType getJeopardyPolicy()
      {
      return jeopardyPolicy;
      }

   boolean isStopTimerOnExit()
      {
      return stopTimerOnExit;
      }

   boolean isParkNotificationOnExit()
      {
      return parkNotificationOnExit;
      }

   /**
    * Return the current postponed timer within the active cycle.
    */
   long getCurrentPostponedTotal()
      {
      return currentPostponedTotal;
      }

   void setAckNotifMessage(String ackNotifMessage)
      {
      this.ackNotifMessage = ackNotifMessage;
      }

   String getAckNotifMessage()
      {
      return ackNotifMessage;
      }

   private void setAckNotificationFlag(OrderNotificationContextBean bean)
      {
      // Each bean type has its own setAckNotificationFlag, so the cast picks the right one; any
      // other bean falls back to its own ackNotificationOnExit.
      if( bean instanceof OrderJeopardyNotificationContextBean )
         ((OrderJeopardyNotificationContextBean)bean).setAckNotificationFlag();
      else if( bean instanceof OrderJeopardyNotificationContextBeanLocal )
         ((OrderJeopardyNotificationContextBeanLocal)bean).setAckNotificationFlag();
      else
         {
         // unlikely cases! Just in case!
         bean.ackNotificationOnExit();
         }
      }

   /**
    * Acknowledge this notification.
    * @param bean - the OrderNotificationContextBean object associated with this
    *           context details.
    */
   void ackNotificationOnExit(OrderNotificationContextBean bean)
      {
      // Acknowledging clears park and stop-timer together, so an earlier exit choice on this
      // object is overwritten and the timer keeps running.
      parkNotificationOnExit = false;
      stopTimerOnExit = false;
      setAckNotificationFlag(bean);
      setAckNotifMessage("Order [" + bean.getOrderId() + "] has reached [" + bean.getNotificationName()
         + "] at [" + jeopardyDate + "], which has been handled accordingly and now acknowledge/deactivated for"
         + " future notifications. NOTE: The order jeopardy timing is NOT stopped and hence continues.");
      }

   /**
    * Postpone this notification.
    * @param bean - the OrderNotificationContextBean object associated with this
    *           context details.
    * @param millisec - the time in millisecond for postponing, counted from the
    *           jeopardy date. If that time has already passed, the timer is
    *           postponed for the given duration from the current time instead.
    */
   void postponeTimerOnExit(OrderNotificationContextBean bean, long millisec) throws BadParameterException
      {
      // the jeopardy date plus the given milli must still lie in the future.
      if( millisec > 0L && jeopardyDate.getTime() + millisec > System.currentTimeMillis() )
         postponeTimerOnExitSub(bean, millisec);
      else
         {
         // update the time-postponed.
         LOG.warn("The given duration from the last jeopardy date has passed. The timer is now postponed for the given"
            + " duration from the current time.");
         // The offset is measured from the jeopardy date, so the elapsed time is added. For
         // example, a jeopardy date 10 minutes ago with millisec of 5 minutes gives an offset of
         // 15 minutes, which lands 5 minutes from now. A zero or negative millisec also lands here
         // and gives an offset that ends at or before the current time.
         postponeTimerOnExitSub(bean, ((System.currentTimeMillis() - jeopardyDate.getTime()) + millisec));
         }
      }

   void postponeTimerOnExitSub(OrderNotificationContextBean bean, long millisec) throws BadParameterException
      {
      // Replaces, not adds to, any earlier postpone; the message date is the jeopardy date plus
      // this offset.
      currentPostponedTotal = millisec;
      parkNotificationOnExit = false;
      stopTimerOnExit = false;
      setAckNotificationFlag(bean);
      setAckNotifMessage("Order [" + bean.getOrderId() + "] has reached [" + bean.getNotificationName() + "] at ["
         + jeopardyDate + "], which has been handled accordingly and now postponed to ["
         + new Date(jeopardyDate.getTime() + currentPostponedTotal) + "].");
      }

   /**
    * Postpone this notification.
    * @param bean - the OrderNotificationContextBean object associated with this
    *           context details.
    * @param dateTime - a later system date/time for this notification to be
    *           postponed to. If it is not later than both the jeopardy date and
    *           current system date, a warning is logged.
    */
   void postponeTimerOnExit(OrderNotificationContextBean bean, Date dateTime) throws BadParameterException
      {
      // Only a warning: the postpone still goes ahead, and a past date gives an offset that is
      // zero or negative.
      if( !dateTime.after(jeopardyDate) || !dateTime.after(new Date()) )
         LOG.warn("Fail to postpone timer as the given time has passed.");
      postponeTimerOnExitSub(bean, (dateTime.getTime() - jeopardyDate.getTime()));
      }

   /**
    * Park this notification.
    * @param bean - the OrderNotificationContextBean object associated with this
    *           context details.
    * @param logMessage - a message explain why this notification is parked.
    */
   void parkNotificationOnExit(OrderNotificationContextBean bean, String logMessage)
      {
      // Parking is the only action that sets the park flag; like the others it also clears
      // stop-timer.
      parkNotificationOnExit = true;
      stopTimerOnExit = false;
      setAckNotificationFlag(bean);
      setAckNotifMessage("Order [" + bean.getOrderId() + "] has reached [" + bean.getNotificationName() + "] at ["
         + jeopardyDate + "], which is now be parked with a message: [" + logMessage + "].");
      }
   }
