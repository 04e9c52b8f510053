package oracle.communications.ordermanagement.scheduler;

import java.util.SortedSet;

/**
 * Timer callback to notify expired event.
 */
public interface GenericTimerCallback {

    /**
     * Callback interface to inform event timeout.
     * 
     * @param events A sorted set with TimerEvent objects.
     */
    public void timeout(SortedSet<TimerEvent> events);

}
