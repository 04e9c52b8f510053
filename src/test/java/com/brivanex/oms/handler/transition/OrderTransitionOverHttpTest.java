package com.brivanex.oms.handler.transition;

import static com.brivanex.oms.handler.order.OrderCreateReadUpdateTest.post;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.communications.ordermanagement.ws.WSAPIServletTest;

import org.junit.Test;

/**
 * Orders are worked over HTTP on the started example with its cartridge: an order started through
 * the web service (CreateOrderBySpecification) waits at the manual task ExampleManualTask, as the
 * XML API's GetOrder shows; the web service's FailOrder fails it, which GetOrder shows, and an
 * order of ExampleAutomationSource, whose failure raises its order milestone event; FailOrder of an
 * unknown order is answered with OrderNotFoundFault.
 */
public class OrderTransitionOverHttpTest {

  private static final String XMLAPI = "urn:com:metasolv:oms:xmlapi:1";

  @Test
  public void aStartedOrderIsFailed() throws Exception {
    // startOrder is true, so the order enters its process at once; the answer's Id is the new
    // order id used by every later call.
    String id = value(soap("<ord:CreateOrderBySpecification><ord:specification><ord:cartridge><ord:name>ExampleCartridge</ord:name>"
        + "<ord:version>1.0.0</ord:version></ord:cartridge><ord:type>ExampleOrder</ord:type><ord:source>ExampleSource</ord:source>"
        + "</ord:specification><ord:reference>worked-over-http</ord:reference><ord:startOrder>true</ord:startOrder><ord:data/>"
        + "</ord:CreateOrderBySpecification>"), "Id");
    // the started order entered its first task under the history id after its creation task's (1)
    String order = xmlapi(getOrder(id, "2"));
    // History id 2 is the first task after creation (history id 1), so these checks read that task
    // and the order as a whole.
    assertEquals("ExampleManualTask", value(order, "Task"));
    assertEquals("open.running.in_progress", value(order, "OrderState"));
    assertEquals("received", value(order, "State"));

    // FailOrder answers with the id of the order it failed.
    assertEquals(id, value(soap("<ord:FailOrder><ord:orderId>" + id + "</ord:orderId><ord:reason>no service</ord:reason>"
        + "</ord:FailOrder>"), "orderId"));
    // The same history id is read again: failing changes the order's state, and the task is still
    // found under id 2.
    assertEquals("open.not_running.failed", value(xmlapi(getOrder(id, "2")), "OrderState"));

    // an order of ExampleAutomationSource, whose state changes raise its registered order milestone event
    String notified = value(soap("<ord:CreateOrderBySpecification><ord:specification><ord:cartridge><ord:name>ExampleCartridge"
        + "</ord:name><ord:version>1.0.0</ord:version></ord:cartridge><ord:type>ExampleOrder</ord:type><ord:source>"
        + "ExampleAutomationSource</ord:source></ord:specification><ord:startOrder>true</ord:startOrder><ord:data/>"
        + "</ord:CreateOrderBySpecification>"), "Id");
    // FailOrder is also answered without a reason element; failing this order raises its milestone
    // event.
    assertEquals(notified, value(soap("<ord:FailOrder><ord:orderId>" + notified + "</ord:orderId></ord:FailOrder>"), "orderId"));

    // The answer to an unknown id is a fault body, so it is checked by the fault's name, not read
    // as a value.
    String fault = soap("<ord:FailOrder><ord:orderId>999999</ord:orderId></ord:FailOrder>");
    assertTrue(fault, fault.contains("OrderNotFoundFault"));
  }

  private static String getOrder(String id, String histId) {
    // Accept is false, so the task is only read and not accepted; this is why its State stays
    // received.
    return "<GetOrder.Request xmlns=\"" + XMLAPI + "\"><OrderID>" + id + "</OrderID><OrderHistID>" + histId + "</OrderHistID>"
        + "<Accept>false</Accept></GetOrder.Request>";
  }

  private static String xmlapi(String request) throws Exception {
    return post(url("/XMLAPI"), request);
  }

  private static String soap(String operation) throws Exception {
    // Returns the response body whether it is a result or a fault.
    return WSAPIServletTest.soap(url("/wsapi"), operation, true).body();
  }
}
