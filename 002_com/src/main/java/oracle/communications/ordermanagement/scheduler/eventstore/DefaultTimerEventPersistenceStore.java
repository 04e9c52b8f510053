/*
 * Stores timer events in a database by wrapping each operation in its own proxy object. Each
 * method that reaches the database follows the same shape. It builds the proxy for the call's
 * arguments and executes it. Proxy or SQL failures become an EventStoreException carrying the key
 * or timer id. In finally it closes any returned ResultSet and then the proxy, discarding close
 * errors so they never replace the real outcome. Read methods map each row by column position into
 * a TimerEvent, while write methods only close the result set. No state is kept between calls.
 */
package oracle.communications.ordermanagement.scheduler.eventstore;

import com.brivanex.oms.dataaccesslayer.ProxyException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.scheduler.TimerEvent;
import oracle.communications.ordermanagement.scheduler.eventstore.proxy.DeleteAllTimerEventsProxy;
import oracle.communications.ordermanagement.scheduler.eventstore.proxy.DeleteTimerEventProxy;
import oracle.communications.ordermanagement.scheduler.eventstore.proxy.DeleteTimerEventsProxy;
import oracle.communications.ordermanagement.scheduler.eventstore.proxy.GetTimerEventProxy;
import oracle.communications.ordermanagement.scheduler.eventstore.proxy.GetTimerEventsProxy;
import oracle.communications.ordermanagement.scheduler.eventstore.proxy.InsertTimerEventProxy;
import oracle.communications.ordermanagement.scheduler.eventstore.proxy.UpdateTimerEventProxy;

public class DefaultTimerEventPersistenceStore implements EventPersistenceProvider {

    @Override
    public void insertTimerEvent(TimerEvent event) throws EventStoreException {
        InsertTimerEventProxy proxy = new InsertTimerEventProxy(event);
        ResultSet rs = null;
        try {
            // Only ProxyException is caught here because the result set is never read. An
            // unchecked exception skips the wrapping but still reaches the finally block.
            rs = proxy.execute();
        } catch (ProxyException e) {
            throw new EventStoreException("Failed to insert event into OM_TIMER_EVENT: " + event.getKey(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                // Closing in finally releases the proxy on success and on failure. The result set
                // is closed before the proxy that produced it.
                proxy.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public Collection<TimerEvent> getAllTimerEvents(String timerId) throws EventStoreException {
        // Delegates with a maximum of 0, which is passed unchanged to the proxy that builds the
        // query.
        return getTimerEvents(timerId, 0);
    }

    @Override
    public TimerEvent getTimerEvent(TimerEvent.Key timerEventKey) throws EventStoreException {
        GetTimerEventProxy proxy = new GetTimerEventProxy(timerEventKey);
        ResultSet rs = null;
        try {
            rs = proxy.execute();
            // Only the first row is used. No row means no stored event with this key, which is
            // reported as null rather than as an exception.
            if (rs.next()) {
                // Columns 1 to 4 map to event id, timer id, order id and expiry, matching the
                // constructor's parameter order. The timestamp is used directly as the expiry
                // Date.
                return new TimerEvent(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getTimestamp(4));
            }
            return null;

        } catch (ProxyException | SQLException e) {
            throw new EventStoreException("Failed to retrieve event from OM_TIMER_EVENT: " + timerEventKey, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                proxy.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public List<TimerEvent> getTimerEvents(String timerId, int maximumEntries) throws EventStoreException {
        GetTimerEventsProxy proxy = new GetTimerEventsProxy(timerId, maximumEntries);
        ResultSet rs = null;
        try {
            // Rows are added in the order the result set returns them. An empty result yields an
            // empty list, never null.
            List<TimerEvent> events = new ArrayList<>();
            rs = proxy.execute();
            while (rs.next()) {
                TimerEvent event = new TimerEvent(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getTimestamp(4));
                events.add(event);
            }
            return events;

        } catch (ProxyException | SQLException e) {
            throw new EventStoreException("Failed to retrieve events from OM_TIMER_EVENT: " + timerId, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                proxy.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void deleteTimerEvent(TimerEvent.Key timerEventKey) throws EventStoreException {
        DeleteTimerEventProxy proxy = new DeleteTimerEventProxy(timerEventKey);
        ResultSet rs = null;
        try {
            rs = proxy.execute();
        } catch (ProxyException e) {
            throw new EventStoreException("Failed to delete timer event: " + timerEventKey, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                proxy.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void deleteTimerEvents(String timerId, Set<TimerEvent> timerEventIds) throws EventStoreException {

        // A null or empty set returns before any proxy is created, so no database call is made.
        if (timerEventIds == null || timerEventIds.isEmpty()) {
            return;
        }
        DeleteTimerEventsProxy proxy = new DeleteTimerEventsProxy(timerId, timerEventIds);
        ResultSet rs = null;
        try {
            rs = proxy.execute();
        } catch (ProxyException e) {
            throw new EventStoreException("Failed to delete timer event: size=" + timerEventIds.size(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                proxy.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void deleteAllTimerEvents(String timerId) throws EventStoreException {
        DeleteAllTimerEventsProxy proxy = new DeleteAllTimerEventsProxy(timerId);
        ResultSet rs = null;
        try {
            rs = proxy.execute();
        } catch (ProxyException e) {
            throw new EventStoreException("Failed to delete all TimerEvent for timer: " + timerId, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                proxy.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void updateTimerEvent(TimerEvent timerEvent) throws EventStoreException {
        // Writes the event's current expiry for its key. The in-memory store calls this after
        // re-registering the event under its new date.
        UpdateTimerEventProxy proxy = new UpdateTimerEventProxy(timerEvent);
        ResultSet rs = null;
        try {
            rs = proxy.execute();
        } catch (ProxyException e) {
            throw new EventStoreException("Failed to update TimerEvent expiration for timer: " + timerEvent.getKey(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                proxy.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
