package oracle.communications.ordermanagement.poller.flightrecorder;

import static org.junit.Assert.assertEquals;

import com.brivanex.oms.j2ee.example.ServerStart;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.communications.ordermanagement.monitoring.dms.SensorManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The started program with the flight recorder's setting on: the start runs its database poller
 * with the other pollers, and the poller publishes the order counts per order state, 0 for a state
 * the orders have left.
 */
public class FlightRecorderDatabasePollerTest {

  private static ServerStart server;

  @BeforeClass
  public static void startWithTheFlightRecorderOn() throws Exception {
    // These are set before the start, which reads them. The short refresh intervals let polls
    // happen well within the 30000 wait.
    System.setProperty("flightrecorder.metrics.db.Enabled", "true");
    System.setProperty("flightrecorder.metrics.db.refresh.interval.order.Initial", "100");
    System.setProperty("flightrecorder.metrics.db.refresh.interval.order.Repeating", "200");
    server = ServerStart.ensureStarted();
  }

  @Test
  public void thePollerPublishesTheOrderCountsPerState() throws Exception {
    // Two orders in state 4 give the count of 2 the loop waits for.
    server.update("INSERT INTO OM_ORDER_HEADER (ORDER_SEQ_ID, ORD_STATE_ID) VALUES (?, ?)", 9101L, 4);
    server.update("INSERT INTO OM_ORDER_HEADER (ORDER_SEQ_ID, ORD_STATE_ID) VALUES (?, ?)", 9102L, 4);

    long deadline = System.currentTimeMillis() + 30000L;
    // sensor gives -1 until first published, so "< 2" also waits for the sensor to appear.
    while (sensor("order.state.4.count") < 2 && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertEquals(2, sensor("order.state.4.count"));

    // Both orders leave state 4. The poller must then publish 0, not keep the old 2.
    server.update("UPDATE OM_ORDER_HEADER SET ORD_STATE_ID = ? WHERE ORDER_SEQ_ID IN (?, ?)", 7, 9101L, 9102L);
    deadline = System.currentTimeMillis() + 30000L;
    // "!= 0" keeps waiting on -1 too. A sensor that vanished fails the assertion.
    while (sensor("order.state.4.count") != 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertEquals("a state no order is in any more counts 0", 0, sensor("order.state.4.count"));
  }

  /** The value of a sensor of the server's sensor manager, -1 while it has none of that name. */
  private static long sensor(String name) throws Exception {
    // Read by reflection. The field name "sensors" must match SensorManager's.
    Field sensors = SensorManager.class.getDeclaredField("sensors");
    sensors.setAccessible(true);
    AtomicLong sensor = ((Map<String, AtomicLong>) sensors.get(SensorManager.getInstance())).get(name);
    return sensor == null ? -1 : sensor.get();
  }
}
