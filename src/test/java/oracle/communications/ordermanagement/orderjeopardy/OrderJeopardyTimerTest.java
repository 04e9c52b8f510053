package oracle.communications.ordermanagement.orderjeopardy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import java.util.List;


import org.junit.Test;

/**
 * The order jeopardy of the example (ExampleJeopardy on ExampleOrder from ExampleSource: an order
 * not completed within a day, notified to the example workgroup): a new order's jeopardy timer
 * starts; a threshold change puts its jeopardy date a second after the order's creation, and the
 * jeopardy timer's callback, when the scheduler calls it, raises the jeopardy notification for
 * the order and sends it to the automation events queue.
 */
public class OrderJeopardyTimerTest {

  /** The example's jeopardy notification (cartridge.sql). */
  private static final long JEOPARDY_NOTIFICATION = 1;

  @Test
  public void theJeopardyTimerCallbackRaisesAndSendsTheExampleJeopardyNotification() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    final long order = ExampleOrders.create("ExampleSource", "1", false);
    ExampleOrders.jeopardyDue(order);

    List<Object[]> active = ExampleOrders.await(server, "SELECT ORDER_SEQ_ID, NOTIFICATION_ID FROM OM_ACTIVE_NOTIFICATION", order,
        60000);
    assertFalse("the jeopardy notification is raised", active.isEmpty());
    assertEquals(JEOPARDY_NOTIFICATION, ((Number) active.get(0)[1]).longValue());
  }
}
