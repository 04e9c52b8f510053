package oracle.communications.ordermanagement.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>SchedulerEJB</code> runs the generic timers over the EJB timer service.
 * <p>
 * Each generic timer is registered here by its timer ID and driven by single-action,
 * non-persistent EJB timers whose info is that timer ID; on expiry the generic timer confirms the
 * underlying timer that fired and executes its callback. The registry is shared by all instances
 * of the bean. The timers are created and cancelled outside the caller's transaction, since the
 * generic timers keep their schedule in memory whatever becomes of that transaction.
 * </p>
 */
@Stateless(name = "SchedulerEJB")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class SchedulerEJB implements RemoteSchedulerEJB {
    private static final Log LOG = LogFactory.getLog(SchedulerEJB.class);

    /**
     * Static, so every pooled instance of this stateless bean sees one registry. A concurrent map,
     * because expiries and client calls arrive on different threads.
     */
    private static final Map<String, GenericTimerSupport> REGISTERED_TIMERS = new ConcurrentHashMap<String, GenericTimerSupport>();

    @Resource
    private TimerService timerService;

    /**
     * Creates an underlying timer that expires after the delay of the generic timer.
     */
    @Override
    public void createTimer(final GenericTimerSupport timer) throws SchedulerException {
        createTimer(timer, timer.getDelay());
    }

    /**
     * Registers the generic timer and creates an underlying timer that expires after the given
     * number of milliseconds. A cancelled generic timer is rejected.
     */
    @Override
    public void createTimer(final GenericTimerSupport timer, final long expireTime) throws SchedulerException {
        try {
            timer.validateNotCancelled();
            // The false argument makes the timer non-persistent, so it does not survive a server
            // restart. Its info, the timer ID, is how timeout finds the generic timer again.
            Timer underlyingTimer = timerService.createSingleActionTimer(expireTime, new TimerConfig(timer.getTimerId(), false));
            // Registered only after the timer service call succeeds, so a failed creation leaves
            // no entry. A generic timer with the same ID replaces the earlier one.
            REGISTERED_TIMERS.put(timer.getTimerId(), timer);
            timer.setTimer(underlyingTimer, false);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Timer: " + timer.getTimerId() + " underlying timer created to expire in " + expireTime + "ms");
            }
        } catch (RuntimeException e) {
            // Unchecked failures of the timer service are wrapped with the timer ID.
            throw new SchedulerException("Failed to create timer: " + timer.getTimerId(), e);
        }
    }

    @Override
    public GenericTimerSupport getRegisteredTimer(final String timerId) {
        return REGISTERED_TIMERS.get(timerId);
    }

    @Override
    public Collection<GenericTimerSupport> getAllRegisteredTimers() {
        // A copy, so callers can iterate while timers are registered or removed.
        return new ArrayList<GenericTimerSupport>(REGISTERED_TIMERS.values());
    }

    /**
     * Cancels an underlying timer. Returns true when the timer is cancelled or no longer exists.
     */
    @Override
    public boolean cancelTimer(final Object timer) {
        // Anything but an EJB Timer, null included, is left alone and gives false.
        if (!(timer instanceof Timer)) {
            return false;
        }
        try {
            ((Timer) timer).cancel();
            return true;
        } catch (NoSuchObjectLocalException e) {
            // already expired or cancelled
            return true;
        } catch (RuntimeException e) {
            LOG.warn("Failed to cancel underlying timer: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unregisters the generic timer and cancels its underlying timers.
     */
    @Override
    public void cancelTimerById(final String timerId) throws SchedulerException {
        // Unregistered before cancelling, so an underlying timer that fires in between finds no
        // generic timer, and timeout ignores it.
        REGISTERED_TIMERS.remove(timerId);
        try {
            for (Timer underlyingTimer : timerService.getTimers()) {
                // Compared this way round because getTimerId gives null for timers without a
                // String info.
                if (timerId.equals(getTimerId(underlyingTimer))) {
                    // A failing cancel is logged inside cancelTimer and does not stop the loop.
                    cancelTimer(underlyingTimer);
                }
            }
        } catch (RuntimeException e) {
            throw new SchedulerException("Failed to cancel timer: " + timerId, e);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Timer cancelled: " + timerId);
        }
    }

    /**
     * Unregisters every generic timer and cancels all underlying timers of this bean.
     */
    @Override
    public void cancelAllTimers() {
        // Cleared first for the same reason as in cancelTimerById.
        REGISTERED_TIMERS.clear();
        // Cancels every timer of this bean, including those whose info is no registered timer ID.
        for (Timer underlyingTimer : timerService.getTimers()) {
            cancelTimer(underlyingTimer);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("All timers cancelled");
        }
    }

    /**
     * Executes the callback of the generic timer that the expired underlying timer belongs to, then
     * creates its next underlying timer. An underlying timer of no registered generic timer is
     * ignored.
     */
    @Timeout
    public void timeout(final Timer underlyingTimer) {
        String timerId = getTimerId(underlyingTimer);
        // A timer that is already gone, or whose info is not a String, gives a null ID and is
        // ignored below.
        GenericTimerSupport timer = (timerId == null) ? null : REGISTERED_TIMERS.get(timerId);
        if (timer == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Timeout ignored, no timer registered: " + timerId);
            }
            return;
        }
        try {
            timer.setTimer(underlyingTimer, true);
            timer.executeCallback();
            // The generic timer ticks once every delay period: unless the callback already
            // rescheduled it, the next underlying timer expires at its next timeout.
            if (timer.getTimer() == underlyingTimer) {
                // The delay is never less than MINIMUM_INITIAL_DELAY. If the next timeout is 500
                // ms away, the delay is 500. If it is already past, for example after a slow
                // callback, the minimum is used instead of a zero or negative delay.
                createTimer(timer, Math.max(timer.getNextTimeout() - System.currentTimeMillis(), GenericTimerSupport.MINIMUM_INITIAL_DELAY));
            }
        } catch (SchedulerException | RuntimeException e) {
            // Only logged. When the callback or the creation fails, no next underlying timer
            // exists, so this generic timer stops ticking.
            LOG.error("Failed to execute timer: " + timerId, e);
        }
    }

    private static String getTimerId(final Timer underlyingTimer) {
        try {
            Serializable info = underlyingTimer.getInfo();
            // Only a String info counts as a timer ID.
            return (info instanceof String) ? (String) info : null;
        } catch (NoSuchObjectLocalException e) {
            // The timer expired or was cancelled in the meantime.
            return null;
        }
    }
}
