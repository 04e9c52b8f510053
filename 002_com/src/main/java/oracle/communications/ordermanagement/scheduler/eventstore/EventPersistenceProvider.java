/*
 * Defines the persistent side of a timer event store: insert, update, lookup and deletion of timer
 * events. Events are addressed either by a single event key or by the timer id that owns a group
 * of events. Each operation reports failure as EventStoreException.
 */
package oracle.communications.ordermanagement.scheduler.eventstore;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.scheduler.TimerEvent;

public interface EventPersistenceProvider {

    void insertTimerEvent(TimerEvent event) throws EventStoreException;

    void updateTimerEvent(TimerEvent timerEvent) throws EventStoreException;

    TimerEvent getTimerEvent(TimerEvent.Key timerEventKey) throws EventStoreException;

    List<TimerEvent> getTimerEvents(String timerId, int maximumEntries) throws EventStoreException;

    Collection<TimerEvent> getAllTimerEvents(String timerId) throws EventStoreException;

    void deleteTimerEvent(TimerEvent.Key timerEventKey) throws EventStoreException;

    void deleteTimerEvents(String timerId, Set<TimerEvent> timerEvents) throws EventStoreException;

    void deleteAllTimerEvents(String timerId) throws EventStoreException;

}
