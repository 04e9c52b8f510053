package oracle.communications.ordermanagement.orderjeopardy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import java.util.List;

import javax.jms.ObjectMessage;

import oracle.communications.ordermanagement.eventengine.OrderJeopardyNotification;

import org.junit.Test;

/**
 * The order jeopardy of the example (ExampleJeopardy on ExampleOrder from ExampleSource: an order
 * not completed within a day, notified to the example workgroup): a new order's jeopardy timer
 * starts; a threshold change puts its jeopardy date a second after the order's creation, and the
 * jeopardy timer's callback, when the scheduler calls it, raises the jeopardy notification for the
 * order and sends it to the automation events queue, where a consumer of that notification (ahead
 * of the automation message bean) receives it.
 */
public class OrderJeopardyTimerTest {

  /** The example's jeopardy notification (cartridge.sql). */
  private static final long JEOPARDY_NOTIFICATION = 1;

  @Test
  public void theJeopardyTimerCallbackRaisesAndSendsTheExampleJeopardyNotification() throws Exception {
    ServerStart server = ServerStart.ensureStarted();
    long order = ExampleOrders.create("ExampleSource", "1", false);

    // The message comes from the automation events queue. It is null if none arrived, hence the
    // check below.
    ObjectMessage message = (ObjectMessage) ExampleOrders.jeopardyNotified(order);

    assertNotNull("the jeopardy notification is sent", message);
    OrderJeopardyNotification notification = (OrderJeopardyNotification) message.getObject();
    // The notification is for this order, with the example's jeopardy notification id.
    assertEquals(order, notification.getOrderId());
    assertEquals(JEOPARDY_NOTIFICATION, notification.getNotificationID());
    // The active notification row shows the notification was raised and stored, not only sent.
    List<Object[]> active = ExampleOrders.rows(server, "SELECT ORDER_SEQ_ID, NOTIFICATION_ID, NOTIFICATION_HIST_SEQ_ID"
        + " FROM OM_ACTIVE_NOTIFICATION", order);
    assertFalse("the jeopardy notification is raised for the order", active.isEmpty());
    // The sent notification and the stored row share one history id.
    assertEquals(notification.getNotificationHistID(), ((Number) active.get(0)[2]).longValue());
  }
}
