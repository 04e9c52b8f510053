/*
 * Keeps an in-memory, lock-guarded cache of timer events for one timer id, optionally backed by an
 * EventPersistenceProvider. Events are indexed twice: by key for lookup, and grouped by expiry in
 * a date-sorted map for due-time scans. Every change updates both indexes. With a provider set,
 * writes also go to the database and the cache is capped at maximumEntries by evicting the
 * latest-expiring event; the earliest evicted expiry is remembered. syncWithPersistence rebuilds
 * the cache from the database.
 */
package oracle.communications.ordermanagement.scheduler.eventstore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.communications.ordermanagement.scheduler.TimerEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimerEventStore {

    private static final Log LOG = LogFactory.getLog(TimerEventStore.class);
    /**
     * Seconds to wait for either lock before failing with EventStoreException instead of blocking
     * without limit.
     */
    private static final int MAXIMUM_LOCK_WAIT = 5;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Map<TimerEvent.Key, TimerEvent> allEvents = new HashMap<>();
    /**
     * Maps each expiry date to the events due at that moment, in ascending date order. A date key
     * is removed once its list empties, so scans never meet empty groups.
     */
    private final NavigableMap<Date, List<TimerEvent>> eventsWithDate = new TreeMap<>();
    private final int maximumEntries;
    /**
     * When null, the store is memory-only: nothing is written through, misses are not looked up
     * and no eviction takes place.
     */
    private EventPersistenceProvider persistentStore;
    private final String timerId;
    /**
     * Earliest expiry among events dropped from memory; events at or beyond it may exist only in
     * the database.
     */
    private Date earliestEvictedEventExpire;

    public TimerEventStore(String timerId, int maxEntries) {
        this.timerId = timerId;
        this.maximumEntries = maxEntries;
        if (LOG.isDebugEnabled()) {
            LOG.debug("TimerEventStore created for " + timerId + "; max entries=" + maxEntries);
        }
    }

    public void setPersistenceProvider(EventPersistenceProvider persistenceStore) {
        this.persistentStore = persistenceStore;
    }

    /**
     * Returns the held lock so the caller can unlock it in finally. Callers take the lock before
     * their try block, so a timeout or interruption throws without unlocking a lock that was never
     * held.
     */
    private Lock acquireReadLock() throws EventStoreException {
        try {
            if (lock.readLock().tryLock(MAXIMUM_LOCK_WAIT, TimeUnit.SECONDS)) {
                return lock.readLock();
            }
            throw new EventStoreException("Failed to acquire read lock in 5 second");

        } catch (InterruptedException e) {
            throw new EventStoreException("Failed to acquire lock due to interruption", e);
        }
    }

    private Lock acquireWriteLock() throws EventStoreException {
        try {
            if (lock.writeLock().tryLock(MAXIMUM_LOCK_WAIT, TimeUnit.SECONDS)) {
                return lock.writeLock();
            }
            throw new EventStoreException("Failed to acquire write lock in 5 second");

        } catch (InterruptedException e) {
            throw new EventStoreException("Failed to acquire lock due to interruption", e);
        }
    }

    public void insertTimerEvent(TimerEvent timerEvent) throws EventStoreException {
        // The write-lock holder may also take the read lock, so the nested getTimerEvent does not
        // wait. A key that already exists, in memory or only in the database, becomes an expiry
        // update rather than a second insert.
        Lock lock = acquireWriteLock();
        try {
            TimerEvent existingEvent = getTimerEvent(timerEvent.getKey());
            if (existingEvent == null) {
                insertTimerEvent(timerEvent, false);

            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("InsertTimerEvent: TimerEvent existes: " + existingEvent + " - to be replaced by "
                            + timerEvent);
                }
                updateTimerEvent(existingEvent, timerEvent.getExpire());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * syncMode true skips the database write and is used for rows just loaded from the database.
     * The database insert runs before the cache change, so a failed insert leaves the cache
     * untouched.
     */
    private void insertTimerEvent(TimerEvent timerEvent, boolean syncMode) throws EventStoreException {
        if (!syncMode) {
            if (persistentStore != null) {
                persistentStore.insertTimerEvent(timerEvent);
            }
        }
        insertTimerEventInRegistry(timerEvent);
    }

    private void insertTimerEventInRegistry(TimerEvent timerEvent) {
        this.allEvents.put(timerEvent.getKey(), timerEvent);
        List<TimerEvent> groupEvents = eventsWithDate.get(timerEvent.getExpire());
        if (groupEvents == null) {
            groupEvents = new ArrayList<>();
            eventsWithDate.put(timerEvent.getExpire(), groupEvents);
        }
        // contains uses TimerEvent.equals, which compares keys only.
        boolean toInsert = !groupEvents.contains(timerEvent);
        if (toInsert) {
            groupEvents.add(timerEvent);
            if (persistentStore != null) {
                // Eviction applies only with a provider set, and an evicted event can still be
                // found through the database lookup in getTimerEvent. Example: with maximumEntries
                // 2 holding 10:00 and 11:00, inserting 12:00 makes three entries. The last element
                // of the latest group is 12:00 itself, so the new event leaves memory at once and
                // the eviction mark becomes 12:00.
                if (this.allEvents.size() > this.maximumEntries) {
                    // remove one to release space and record the futurest one evicted from the in-memory entry
                    List<TimerEvent> futurestEvents = eventsWithDate.lastEntry().getValue();
                    TimerEvent futurestEvent = futurestEvents.remove(futurestEvents.size() - 1);
                    if (futurestEvents.isEmpty()) {
                        eventsWithDate.remove(futurestEvent.getExpire());
                    }
                    this.allEvents.remove(futurestEvent.getKey());

                    // Keeps the minimum over all evictions, so from this expiry onward some events
                    // may be known only to the database.
                    if (earliestEvictedEventExpire == null || futurestEvent.getExpire().before(earliestEvictedEventExpire)) {
                        earliestEvictedEventExpire = futurestEvent.getExpire();
                    }
                }
            }
        }
    }

    public TimerEvent getTimerEvent(TimerEvent.Key timerEventKey) throws EventStoreException {
        Lock lock = acquireReadLock();
        try {
            TimerEvent timerEvent = allEvents.get(timerEventKey);
            // A cache miss falls back to the database, and a hit there is returned without adding
            // it to the cache.
            if (timerEvent == null) {
                if (persistentStore != null) {
                    timerEvent = persistentStore.getTimerEvent(timerEventKey);
                }
            }
            return timerEvent;
        } finally {
            lock.unlock();
        }
    }

    public SortedSet<TimerEvent> getTimerEvents(int maximumEvents, Date timeUntil) throws EventStoreException {
        Lock lock = acquireReadLock();
        try {
            SortedSet<TimerEvent> currentEvents = new TreeSet<>();
            // Walks dates in ascending order and stops at the first date after timeUntil, so
            // events due exactly at timeUntil are included. The limit can cut a date's group part
            // way, keeping the earlier events of its list.
            for (Date date : this.eventsWithDate.keySet()) {
                if (date.compareTo(timeUntil) > 0) {
                    break;
                }
                List<TimerEvent> list = this.eventsWithDate.get(date);
                if (list != null) {
                    boolean maximumReached = false;
                    for (TimerEvent event : list) {
                        currentEvents.add(event);
                        if (currentEvents.size() >= maximumEvents) {
                            maximumReached = true;
                            break;
                        }
                    }
                    if (maximumReached) {
                        break;
                    }
                }
            }
            return currentEvents;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the existing event unchanged when its expiry already equals newExpire. Otherwise the
     * event is replaced by a new TimerEvent with the same key.
     */
    public TimerEvent updateTimerevent(TimerEvent.Key timerEventKey, Date newExpire) throws EventStoreException {
        TimerEvent event = getTimerEvent(timerEventKey);
        if (event == null) {
            throw new EventStoreException("Failed to update a TimerEvent. TimerEvent not existed: " + timerEventKey);
        }

        // The expiry is compared before taking the write lock; the event is read again under the
        // lock before the update.
        if (event.getExpire().equals(newExpire)) {
            // no need to update
            return event;
        }

        Lock lock = acquireWriteLock();
        try {
            event = getTimerEvent(timerEventKey);
            if (event == null) {
                throw new EventStoreException("Failed to update a TimerEvent. TimerEvent not existed: " + timerEventKey);
            }
            event = updateTimerEvent(event, newExpire);
            return event;

        } catch (EventStoreException e) {
            // Any store failure inside the lock, including the missing-event case above, is
            // rethrown wrapped with the key. A lock timeout is thrown before the try and is not
            // wrapped.
            throw new EventStoreException("Failed to update a TimerEvent: " + timerEventKey, e);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the old registration, registers a new event with the same key and newExpire, then
     * writes the new expiry through. Reinsertion can trigger eviction, which may remove the
     * updated event itself if it is now the latest.
     */
    private TimerEvent updateTimerEvent(TimerEvent event, Date newExpire) throws EventStoreException {
        deleteSingleTimerEventFromRegistry(event.getKey());
        event = new TimerEvent(event.getKey(), newExpire);
        insertTimerEventInRegistry(event);

        if (persistentStore != null) {
            persistentStore.updateTimerEvent(event);
        }

        return event;
    }

    public void deleteTimerEvent(TimerEvent.Key timerEventKey) throws EventStoreException {
        Lock lock = acquireWriteLock();
        try {
            // The key need not be cached; a missing entry is ignored and the database delete still
            // runs.
            deleteSingleTimerEventFromRegistry(timerEventKey);

            if (persistentStore != null) {
                persistentStore.deleteTimerEvent(timerEventKey);
            }
        } finally {
            lock.unlock();
        }
    }

    private void deleteSingleTimerEventFromRegistry(TimerEvent.Key timerEventKey) {
        TimerEvent timerEvent = this.allEvents.remove(timerEventKey);
        if (timerEvent != null) {
            List<TimerEvent> groupEvents = eventsWithDate.get(timerEvent.getExpire());
            if (groupEvents != null) {
                if (groupEvents.remove(timerEvent)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("TimerEvent deleted: " + timerEvent);
                    }
                }
                if (groupEvents.isEmpty()) {
                    eventsWithDate.remove(timerEvent.getExpire());
                }
            }
        }
    }

    /**
     * Removes each event from memory by key, then deletes the whole set from the database in one
     * call.
     */
    public void deleteTimerEvents(Set<TimerEvent> timerEvents) throws EventStoreException {
        Lock lock = acquireWriteLock();
        try {
            for (TimerEvent timerEvent : timerEvents) {
                deleteSingleTimerEventFromRegistry(timerEvent.getKey());
            }

            if (persistentStore != null) {
                persistentStore.deleteTimerEvents(timerId, timerEvents);
            }
        } finally {
            lock.unlock();
        }
    }

    public void deleteAllEvents() throws EventStoreException {
        Lock lock = acquireWriteLock();
        try {
            this.allEvents.clear();
            this.eventsWithDate.clear();

            if (persistentStore != null) {
                persistentStore.deleteAllTimerEvents(timerId);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("All TimerEvents deleted in all nodes for timer: " + timerId);
            }

        } finally {
            lock.unlock();
        }
    }

    public Date getNextTimeout(int maximumEvents, Date beforeTime) throws EventStoreException {
        Lock lock = acquireReadLock();
        try {
            int count = 0;
            for (Date date : this.eventsWithDate.keySet()) {
                if (date.compareTo(beforeTime) > 0) {
                    break;
                }
                List<TimerEvent> list = this.eventsWithDate.get(date);
                if (list != null) {
                    count += list.size();
                }
                if (count >= maximumEvents) {
                    return date;
                }
            }
            return beforeTime;
        } finally {
            lock.unlock();
        }
    }

    public Date getEarliestEvictedEventExpire() {
        return earliestEvictedEventExpire;
    }

    public void syncWithPersistence() throws EventStoreException {
        // The database is read under the lock, so no concurrent change falls between read and reload.
        Lock lock = acquireWriteLock();
        try {
            // Asks for one row more than the cache can hold, which shows whether the database has
            // events beyond what fits. persistentStore is used here without a null check, so a
            // provider must be set before this is called.
            List<TimerEvent> eventsLoaded = persistentStore.getTimerEvents(timerId, this.maximumEntries + 1);

            this.allEvents.clear();
            this.eventsWithDate.clear();

            int syncCount = eventsLoaded.size();
            // Exactly maximumEntries plus one rows means at least one event stays out of memory,
            // so the extra row's expiry is recorded and that row is not cached. Fewer rows mean
            // everything fits, so the eviction mark is cleared.
            if (syncCount == this.maximumEntries + 1) {
                // there are more events in the database, use the last one to
                // record the earliest evicted event
                earliestEvictedEventExpire = eventsLoaded.get(this.maximumEntries).getExpire();
                syncCount--;

            } else {
                earliestEvictedEventExpire = null;
            }
            for (int i=0; i<syncCount; i++) {
                TimerEvent event = eventsLoaded.get(i);
                // Uses syncMode true so the rows just read are not written back. At most
                // maximumEntries events are inserted, so no eviction fires.
                insertTimerEvent(event, true);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("TimerEvent store(" + timerId + ") synchronized: " + allEvents.size() + "/"
                        + this.maximumEntries);
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean isHalfFull() throws EventStoreException {
        Lock lock = acquireReadLock();
        try {
            // Integer division rounds down: with maximumEntries 5 the threshold is 2, so two
            // cached events already count as half full.
            return this.allEvents.size() >= this.maximumEntries / 2;
        } finally {
            lock.unlock();
        }
    }
}
