/*
 * Timer callback that runs one jeopardy timer cleanup pass and then re-arms itself. It reads the
 * maximum paused time from metadata, defaulting to 86400000 ms (one day). The persistence provider
 * fills index-aligned lists of cleaned timer event ids and order ids. Each pair is then deleted
 * from the OrderJeopardyManager. Whatever happens, the finally block queues a new event one minute
 * ahead, so cleanup repeats while the timer exists.
 */
package oracle.communications.ordermanagement.orderjeopardy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import oracle.communications.ordermanagement.scheduler.GenericTimer;
import oracle.communications.ordermanagement.scheduler.GenericTimerCallback;
import oracle.communications.ordermanagement.scheduler.SchedulerException;
import oracle.communications.ordermanagement.scheduler.SchedulerService;
import oracle.communications.ordermanagement.scheduler.TimerEvent;

final class OrderJeopardyCleanupTimerCallback implements GenericTimerCallback {

    @Override
    public void timeout(SortedSet<TimerEvent> timerEvents) {
        GenericTimer timer = SchedulerService.getTimer("OrderJeopardyCleanupTimer");
        try {
            List<Long> timerEventIds= new ArrayList<Long>();
            List<Long> orderIds = new ArrayList<Long>();
            int maxPausedTime =
                OrderJeopardyManagerFactory.getMetadData().getParameterAsInt(OrderJeopardyManagerFactory.ORDER_JEOPARDY_TIMER_CLEANUP_MAX_PAUSED_TIME,
                                                                             86400000);
            OrderJeopardyManagerFactory.persistenceProvider.cleanUpOrderJeopardyTimers(maxPausedTime,
                                                                                       timerEventIds,
                                                                                       orderIds);
            // The two lists are read by the same index, pairing each event id with its order id.
            for (int i = 0; i < timerEventIds.size(); i++) {
                OrderJeopardyManagerFactory.getInstance().deleteEvent(String.valueOf(timerEventIds.get(i)), orderIds.get(i));
                if (OrderJeopardyManagerFactory.LOG.isTraceEnabled())
                    OrderJeopardyManagerFactory.LOG.trace("OrderJeopardyTimer cleanup: timerEventId=" + timerEventIds.get(i) +
                                                          "; orderId=" + orderIds.get(i));
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so that the finally block can still schedule the
            // next run.
            OrderJeopardyManagerFactory.LOG.error("Failed to cleanup order jeopardy timers", e);
        } finally {
            // Always schedule the next cleanup run
            try {
                // The id is the prefix plus current millis, so each run gets its own id; the event
                // fires 60000 ms from now with -1 as the second argument, the same as the first
                // event queued by the factory.
                timer.addEvent("OJCLEANUP-" +
                               System.currentTimeMillis(), -1L,
                               new Date(System.currentTimeMillis() +
                                                  60000L));
            } catch (SchedulerException e) {
                OrderJeopardyManagerFactory.LOG.error("Failed to add a new TimerEvent for order jeopardy timer cleanup due to " +
                                                      e.getMessage(), e);
            }
        }
    }


}
