/*
 * Sets the scheduler bean's private timerService field to a dynamic proxy that records each
 * single-action timer in pending with its due time, then registers the bean with SchedulerService;
 * after each test the service is shut down. expireDueTimers acts as the container, sleeping until
 * each pending timer is due and passing it to the bean's timeout. The test schedules a timer, lets
 * it idle, adds one event and checks it is called back once.
 */
package oracle.communications.ordermanagement.scheduler;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A generic timer over the scheduler bean, with the EJB container's timer service played by a
 * stand-in: single-action timers that the test lets expire when they are due.
 */
public class GenericTimerTest {

  /**
   * Maps each timer proxy to its absolute due time in ms; a concurrent map because timers are
   * added and removed while expireDueTimers works from a copy of its entries.
   */
  private final Map<Timer, Long> pending = new ConcurrentHashMap<Timer, Long>();
  private final SchedulerEJB bean = new SchedulerEJB();

  @Before
  public void deploy() throws Exception {
    Field field = SchedulerEJB.class.getDeclaredField("timerService");
    field.setAccessible(true);
    // Only createSingleActionTimer and getTimers are answered; any other TimerService call throws
    // UnsupportedOperationException, so scheduler code that needs more fails here.
    field.set(bean, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TimerService.class},
        (p, m, a) -> {
          if (m.getName().equals("createSingleActionTimer")) {
            Object info = ((TimerConfig) a[1]).getInfo();
            // The timer proxy answers getInfo with the config's info and cancel by removing itself
            // from pending, and has identity hashCode and equals so it works as a map key; every
            // other method returns null.
            Timer timer = (Timer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Timer.class},
                (t, tm, ta) -> tm.getName().equals("getInfo") ? info
                    : tm.getName().equals("cancel") ? pending.remove(t)
                    : tm.getName().equals("hashCode") ? System.identityHashCode(t)
                    : tm.getName().equals("equals") ? t == ta[0] : null);
            // a[0] is the duration in ms: a 200 ms timer created at time t is stored as due at t +
            // 200.
            pending.put(timer, System.currentTimeMillis() + (Long) a[0]);
            return timer;
          }
          if (m.getName().equals("getTimers")) {
            return new ArrayList<Timer>(pending.keySet());
          }
          throw new UnsupportedOperationException(m.getName());
        }));
    SchedulerService.setTimerServiceProvider(bean);
  }

  @After
  public void undeploy() {
    SchedulerService.shutdown();
  }

  /** The container expires every timer pending now, each when it is due. */
  private void expireDueTimers() throws InterruptedException {
    // A copy is iterated, so timers created during a timeout call wait for the next call.
    for (Map.Entry<Timer, Long> entry : new ArrayList<Map.Entry<Timer, Long>>(pending.entrySet())) {
      Thread.sleep(Math.max(0, entry.getValue() - System.currentTimeMillis()));
      // A null from remove means the timer was cancelled while this loop slept, so it is not
      // fired.
      if (pending.remove(entry.getKey()) != null) {
        bean.timeout(entry.getKey());
      }
    }
  }

  @Test
  public void eventAddedAfterAnIdlePeriodIsCalledBackOnce() throws Exception {
    List<TimerEvent> calledBack = new ArrayList<TimerEvent>();
    GenericTimer timer = SchedulerService.scheduleTimer("test-timer", 200, 10, false, calledBack::addAll);
    expireDueTimers();
    // The 300 ms pause exceeds the 200 passed to scheduleTimer, so the timer has idled with no
    // event before one is added.
    Thread.sleep(300);
    timer.addEvent("jeopardy", 42L, new Date());
    expireDueTimers();
    // A second round of expiry still yields one callback, showing the event is not delivered again
    // by a later timer.
    expireDueTimers();
    assertEquals(1, calledBack.size());
    assertEquals(42L, calledBack.get(0).getKey().getOrderId());
    assertEquals("jeopardy", calledBack.get(0).getKey().getEventId());
  }
}
