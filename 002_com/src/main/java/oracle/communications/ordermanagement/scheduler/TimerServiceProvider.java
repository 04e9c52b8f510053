/*
 * Declares what a timer service offers: creating timers, optionally with an expire time, looking
 * them up by id or all at once, and cancelling one, one by id, or all.
 */
package oracle.communications.ordermanagement.scheduler;

import java.util.Collection;

public interface TimerServiceProvider {

    void createTimer(GenericTimerSupport timer) throws SchedulerException;

    void createTimer(GenericTimerSupport timer, long expireTime) throws SchedulerException;

    GenericTimerSupport getRegisteredTimer(String timerId);

    Collection<GenericTimerSupport> getAllRegisteredTimers();

    boolean cancelTimer(Object timer);

    void cancelTimerById(String timerId) throws SchedulerException;

    void cancelAllTimers();
}
