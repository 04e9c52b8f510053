/*
 * Adds persistence-backed syncing to GenericTimerImpl. The event store is linked to a persistence
 * provider, and preExecuteCallback decides before each firing whether to reload the store. A
 * reload is forced on the first firing, after an order assignment change and after a callback or
 * sync failure. Otherwise it happens when the store's earliest evicted event is due within one
 * delay, or within five delays while the store is at least half full.
 */
package oracle.communications.ordermanagement.scheduler;

import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.communications.ordermanagement.scheduler.eventstore.EventPersistenceProvider;
import oracle.communications.ordermanagement.scheduler.eventstore.EventStoreException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A timer whose event store is backed by a persistence provider. The event
 * store is synchronized with the persistence provider when needed.
 */
public class PersistentTimer extends GenericTimerImpl {
    private static final Log LOG = LogFactory.getLog(PersistentTimer.class);

    private static final int MAXIMUM_WAIT_FACTOR = 5;

    /**
     * Starts true so the first firing loads events from persistence.
     */
    private final AtomicBoolean forceSyncEventStore = new AtomicBoolean(true);
    private final long maximumWaitBeforeSync;

    public PersistentTimer(final String timerId, final long delay, final int maximumEvents, final GenericTimerCallback timerCallback, final TimerServiceProvider timerServiceProvider, final EventPersistenceProvider timerEventPersistenceProvider) {
        super(timerId, delay, maximumEvents, timerCallback, timerServiceProvider);
        getEventStore().setPersistenceProvider(timerEventPersistenceProvider);
        // With delay 2000, evicted events due within 10000 ms can trigger a sync while the store
        // is half full.
        this.maximumWaitBeforeSync = getDelay() * MAXIMUM_WAIT_FACTOR;
    }

    @Override
    public void orderAssignmentChanged() throws SchedulerException {
        super.orderAssignmentChanged();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Reschedule timer: " + getTimerId() + " to sync TimerEvent store - order assignment changed for this node");
        }
        forceSyncEventStore.set(true);
        // The firing is pulled forward only if it is more than 100 ms away, so a firing already
        // imminent is left alone.
        if ((getNextTimeout() - System.currentTimeMillis()) > MINIMUM_INITIAL_DELAY) {
            rescheduleTimer(MINIMUM_INITIAL_DELAY);
        }
    }

    @Override
    protected void preExecuteCallback() {
        try {
            // compareAndSet consumes a forced sync exactly once, and the flag is cleared before
            // the sync runs.
            boolean toSync = forceSyncEventStore.compareAndSet(true, false);
            // Something has been evicted from the event store, check if it is to be
            // expired within this timer's timeline, if so let's resync with persistence store
            if (!toSync && getEventStore().getEarliestEvictedEventExpire() != null) {
                long firstExpireAge = getEventStore().getEarliestEvictedEventExpire().getTime() - System.currentTimeMillis();
                // With delay 2000 the wait limit is 10000. An evicted event due in 8000 ms syncs
                // only if the store is half full; one due in 1500 ms syncs either way.
                toSync = (firstExpireAge <= maximumWaitBeforeSync && getEventStore().isHalfFull());
                toSync |= (firstExpireAge <= getDelay());
            }
            if (toSync) {
                getEventStore().syncWithPersistence();
            }
        } catch (EventStoreException e) {
            // Re-arms the force flag so the next firing retries the sync.
            forceSyncEventStore.set(true);
            LOG.error("Failed to synchronize with EventStore Persistence", e);
        }
    }

    @Override
    protected void handleCallbackExecutionException(final SortedSet<TimerEvent> expiredEvents, final Exception e) throws SchedulerException {
        // Re-arms the sync so the next firing reloads the store before the undelivered events are
        // retried, then rethrows through the base handler.
        forceSyncEventStore.set(true);
        super.handleCallbackExecutionException(expiredEvents, e);
    }
}
