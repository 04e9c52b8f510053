/*
 * Keeps one timer's events in node memory, indexed both by key and by expiry date, and mirrors
 * inserts, updates and deletes to an optional persistence provider. A read-write lock with a
 * bounded wait guards both indexes during lookups and changes. When a provider is set and memory
 * holds more than the maximum, the event with the latest expiry is dropped from memory only. The
 * earliest such dropped expiry is remembered, because events at or after it may then exist only in
 * the provider. syncWithPersistence reloads memory from the provider.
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

/**
 * Keep a collection of TimerEvents in node memory.
 * when maximum is reached, discard the latest events.
 * TimerEvents are synchronized with the persistence provider, if one is set.
 */
public class TimerEventStore {
 
	private static final Log LOG = LogFactory.getLog(TimerEventStore.class);
	
	/**
	 * Seconds to wait for either lock before failing with EventStoreException.
	 */
	private static final int MAXIMUM_LOCK_WAIT = 5;
	/**
	 * Reentrant, so a thread holding the write lock can also take the read lock, as
	 * insertTimerEvent does when it calls getTimerEvent.
	 */
	final private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    final private Map<TimerEvent.Key, TimerEvent> allEvents = new HashMap<TimerEvent.Key, TimerEvent>(); 
    /**
     * Sorted ascending by expiry, with each date mapping to the events that expire then. It holds
     * the same events as allEvents, and empty lists are removed so that lastEntry always has an
     * event to evict.
     */
    final private NavigableMap<Date, List<TimerEvent>> eventsWithDate = new TreeMap<Date, List<TimerEvent>>();
    /**
     * Enforced only while a persistence provider is set; without one, memory grows without limit.
     */
    final private int maximumEntries;
    private EventPersistenceProvider persistentStore;
	private final String timerId;

	/**
	 * Earliest expiry among events dropped from memory, or null after a sync that loaded no more than
	 * maximumEntries events.
	 */
	private Date earliestEvictedEventExpire;
	
    public TimerEventStore(String timerId, final int maxEntries) {
		super();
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
	 * Returns the read lock already held, for the caller to release in a finally block; a timeout
	 * or an interruption becomes EventStoreException, with nothing locked.
	 */
	private Lock aquireReadLock() throws EventStoreException {
		try {
			if (!lock.readLock().tryLock(MAXIMUM_LOCK_WAIT, TimeUnit.SECONDS)) {
				throw new EventStoreException("Failed to acquire read lock in " + MAXIMUM_LOCK_WAIT + " second");
			}							
		} catch (InterruptedException e) {
			throw new EventStoreException("Failed to acquire lock due to interruption", e);
		}
		return lock.readLock();
	}

	private Lock acquireWriteLock() throws EventStoreException {
		try {
			if (!lock.writeLock().tryLock(MAXIMUM_LOCK_WAIT, TimeUnit.SECONDS)) {
				throw new EventStoreException("Failed to acquire write lock in " + MAXIMUM_LOCK_WAIT + " second");
			}
		} catch (InterruptedException e) {
			throw new EventStoreException("Failed to acquire lock due to interruption", e);
		}
		return lock.writeLock();
	}

	/**
	 * A key already found in memory or in the provider is treated as an update of its expiry, so
	 * inserting the same key twice does not add a second entry.
	 */
	public void insertTimerEvent(TimerEvent timerEvent) throws EventStoreException {
		Lock lock = acquireWriteLock();
		try {
			TimerEvent existingEvent = getTimerEvent(timerEvent.getKey());
			if (existingEvent == null) {
				insertTimerEvent(timerEvent, false);
			} else { // already existed
				if(LOG.isDebugEnabled()) {
					LOG.debug("InsertTimerEvent: TimerEvent existes: " + existingEvent + " - to be replaced by " + timerEvent);
				}
				updateTimerEvent(existingEvent, timerEvent.getExpire());
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * When syncMode is true the provider write is skipped, because the events were just read from
	 * that provider.
	 */
	private void insertTimerEvent(TimerEvent timerEvent, boolean syncMode) throws EventStoreException {
		if (!syncMode && persistentStore != null) {
			persistentStore.insertTimerEvent(timerEvent);
		}
		insertTimerEventInRegistry(timerEvent);
	}
	
	private void insertTimerEventInRegistry(TimerEvent timerEvent) {
		allEvents.put(timerEvent.getKey(), timerEvent);
		List<TimerEvent> groupEvents = eventsWithDate.get(timerEvent.getExpire());
		if (groupEvents == null) {
			groupEvents = new ArrayList<TimerEvent>();
			eventsWithDate.put(timerEvent.getExpire(), groupEvents);
		}
		// this check shall not be necessary
		boolean toInsert = !groupEvents.contains(timerEvent);
		if (toInsert) {
			groupEvents.add(timerEvent);
			// Example with maximum 2 and events expiring at 10:00 and 11:00: inserting one at
			// 10:30 makes three events. The last 11:00 event is dropped from both indexes, and
			// 11:00 becomes the earliest evicted expiry unless an earlier one is already recorded.
			// The new event itself is dropped when its expiry is the latest.
			if (persistentStore != null && allEvents.size() > maximumEntries) {
				List<TimerEvent> futurestEvents = eventsWithDate.lastEntry().getValue();
				// evict one TimerEvent of the latest expire
				TimerEvent futurestEvent = futurestEvents.remove(futurestEvents.size() - 1); 
				if (futurestEvents.isEmpty()) {
					eventsWithDate.remove(futurestEvent.getExpire());
				}
				allEvents.remove(futurestEvent.getKey());
				if (earliestEvictedEventExpire == null || futurestEvent.getExpire().before(earliestEvictedEventExpire)) {
					earliestEvictedEventExpire = futurestEvent.getExpire();
				}
			}
		}
	}

	public TimerEvent getTimerEvent(TimerEvent.Key timerEventKey) throws EventStoreException {		
		Lock lock = aquireReadLock();
		try {
			TimerEvent timerEvent = allEvents.get(timerEventKey);
			// An event found only in the provider is returned but not added to memory.
			if (timerEvent == null && persistentStore != null) {
				// not in memory, fall back to the persistent store
				timerEvent = persistentStore.getTimerEvent(timerEventKey);
			}		
			return timerEvent;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Collect in-memory events expiring no later than timeUntil, up to maximumEvents.
	 * @param maximumEvents
	 * @param timeUntil
	 * @return
	 * @throws EventStoreException
	 */
	public SortedSet<TimerEvent> getTimerEvents(int maximumEvents, Date timeUntil) throws EventStoreException {		
		Lock lock = aquireReadLock();
		try {
			SortedSet<TimerEvent> currentEvents = new TreeSet<TimerEvent>();
			boolean maximumReached = false;
			// Dates are walked in ascending order, and the walk stops at the first date after
			// timeUntil or, mid-list if needed, once maximumEvents is reached. The result follows
			// TimerEvent's own ordering. With maximumEvents of 0 or less, one event is still
			// returned if any is due.
			for (Date date: eventsWithDate.keySet()) {
				if (date.compareTo(timeUntil) <= 0) {
					List<TimerEvent> list = eventsWithDate.get(date);
					if (list != null) {
						for(TimerEvent event: list) {
							currentEvents.add(event);
							if(currentEvents.size() >= maximumEvents) {
								maximumReached = true;
								break;
							}
						}
						if (maximumReached) {
							break;
						}
					}
				} else {
					break;
				}
			}
			return currentEvents;
		} finally {
			lock.unlock();
		}
	}
	
	public TimerEvent updateTimerevent(TimerEvent.Key timerEventKey, Date newExpire) throws EventStoreException {
		TimerEvent event = getTimerEvent(timerEventKey);
		if(event == null) {
			throw new EventStoreException("Failed to update a TimerEvent. TimerEvent not existed: " +  timerEventKey);
		}

		// When the expiry is unchanged, the existing event is returned with no write to memory or
		// the provider.
		if (event.getExpire().equals(newExpire)) {
			return event;
		}
		
		Lock lock = acquireWriteLock();
		try {
			return updateTimerEvent(event, newExpire);
		} catch (EventStoreException e) {
			throw new EventStoreException("Failed to update a TimerEvent: " +  timerEventKey, e);
		}
		finally {
			lock.unlock();
		}
	}
	
	private TimerEvent updateTimerEvent(TimerEvent event, Date newExpire) throws EventStoreException {
		// Memory is changed first. An event that was only in the provider is simply added to
		// memory here, which can trigger an eviction.
		deleteSingleTimerEventFromRegistry(event.getKey());	
		// update in memory ahead of the persistent store, so allEvents contains the latest one asap.
		TimerEvent newEvent = new TimerEvent(event.getKey(), newExpire);
		insertTimerEventInRegistry(newEvent);

		if (persistentStore != null) {
			persistentStore.updateTimerEvent(newEvent);
		}
		return newEvent;
	}
	
	public void deleteTimerEvent(TimerEvent.Key timerEventKey) throws EventStoreException {
		Lock lock = acquireWriteLock();
		try {
			// Memory is cleared first, so the event leaves memory even if the provider call then
			// throws.
			deleteSingleTimerEventFromRegistry(timerEventKey);
			if (persistentStore != null) {
				persistentStore.deleteTimerEvent(timerEventKey);
			}
		} finally {
			lock.unlock();
		}
	}
	
	private void deleteSingleTimerEventFromRegistry(TimerEvent.Key timerEventKey) {
		TimerEvent timerEvent = allEvents.remove(timerEventKey); 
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

	public void deleteTimerEvents(Set<TimerEvent> timerEvents) throws EventStoreException {
		Lock lock = acquireWriteLock();
		try {
			for (TimerEvent timerEvent : timerEvents) {
				deleteSingleTimerEventFromRegistry(timerEvent.getKey());
			}
			if (persistentStore != null) {
				// Provider deletes happen in one batched call for this timer id, after all the
				// in-memory removals.
				persistentStore.deleteTimerEvents(timerId, timerEvents);
			}
		} finally {
			lock.unlock();
		}
	}
	
	public void deleteAllEvents() throws EventStoreException {
		Lock lock = acquireWriteLock();
		try {
			// earliestEvictedEventExpire is not reset here; it changes only on eviction or sync.
			allEvents.clear();
			eventsWithDate.clear();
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
		Lock lock = aquireReadLock();
		try {
			int count = 0;
			// Returns the expiry at which the running count of due events first reaches
			// maximumEvents, or else beforeTime. Example: 2 events at 10:00, 3 at 10:05,
			// maximumEvents 4 and beforeTime 10:10 give counts 2 then 5, so 10:05 is returned.
			for (Date date: eventsWithDate.keySet()) {
				if (date.compareTo(beforeTime) <= 0) {
					List<TimerEvent> list = eventsWithDate.get(date);
					if (list != null) {
						count += list.size();
						if (count >= maximumEvents) {
							return date;
						}
					}
				} else {
					break;
				}
			}
			return beforeTime; // less events than number of limit
		} finally {
			lock.unlock();
		}
	}
	
	public Date getEarliestEvictedEventExpire() {
		return earliestEvictedEventExpire;
	}

	public void syncWithPersistence() throws EventStoreException {
		// load maximumEntries + 1 - have some idea to define whether it is full.
		List<TimerEvent> eventsLoaded = persistentStore.getTimerEvents(timerId, maximumEntries + 1);
		Lock lock = acquireWriteLock();
		try {
			allEvents.clear();
			eventsWithDate.clear();

			int syncCount = eventsLoaded.size();
			// Example with maximum 100: if 101 events load, the 101st one's expiry is recorded as
			// evicted and only the first 100 are inserted; 100 or fewer clear the marker.
			if (syncCount == maximumEntries + 1) { // data in memory will be shrunk
				earliestEvictedEventExpire = eventsLoaded.get(maximumEntries).getExpire();
				syncCount--; //at most maximumEntries entries are copied from the persistent store into memory
			} else {
				earliestEvictedEventExpire = null;
			}
			
			for (int i = 0; i < syncCount; i++) { //the first maximumEntries[0..maximumEntries-1] loaded entries are copied
				// At most maximumEntries are inserted into the cleared indexes, so the eviction in
				// the registry insert never fires during a sync.
				insertTimerEvent(eventsLoaded.get(i), true); //true to suppress persistent store updates
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("TimerEvent store(" + timerId + ") synchronized: " + allEvents.size() + "/" + maximumEntries);
			}
			
		} finally {
			lock.unlock();
		}
	}

	public boolean isHalfFull()  throws EventStoreException {
		Lock lock = aquireReadLock();
		try {
			// Integer division: a maximum of 5 gives a threshold of 2, and a maximum of 0 or 1
			// gives 0, so the check is then always true.
			return allEvents.size() >= ((maximumEntries) / 2);
		} finally {
			lock.unlock();
		}
	}
}
