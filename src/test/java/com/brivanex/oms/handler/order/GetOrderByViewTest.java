package com.brivanex.oms.handler.order;

import static com.brivanex.oms.handler.order.OrderCreateReadUpdateTest.post;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;

import org.junit.Test;

/**
 * An order of the example cartridge that is no longer in the order cache is read by its view
 * (ExampleView) with the XML API's GetOrder: the order is read from the database at no task,
 * in the task state n/a, and answers its data and order state.
 */
public class GetOrderByViewTest {

  @Test
  public void anOrderNoLongerCachedIsReadByItsView() throws Exception {
    ServerStart.ensureStarted();
    long id = ExampleOrders.create("ExampleSource", "2", false);
    // Dropped from the order cache, so the GetOrder below has to read the order from the database.
    OrderViewAndData.removeOrderFromCache(id);

    // Posted over HTTP as omsadmin; the request names the order and the view but no OrderHistID,
    // so the order is read at no task.
    String order = post(url("/XMLAPI"), "<GetOrder.Request"
        + " xmlns=\"urn:com:metasolv:oms:xmlapi:1\"><OrderID>" + id + "</OrderID><View>ExampleView</View></GetOrder.Request>");
    assertTrue(order, order.startsWith("<GetOrder.Response"));
    assertEquals("open.not_running.not_started", value(order, "OrderState"));
    assertEquals("Alice", value(order, "customer"));
    assertEquals("2", value(order, "quantity"));
  }
}
