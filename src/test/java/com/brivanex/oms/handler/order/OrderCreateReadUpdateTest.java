package com.brivanex.oms.handler.order;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.soap;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.j2ee.example.ExampleCartridge;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.datadictionary.InvalidDataValue;
import com.brivanex.oms.model.datadictionary.XMLDateFormat;
import com.brivanex.oms.model.datadictionary.XMLDateTimeFormat;
import com.brivanex.oms.model.MetaDataManagerTest;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.base.BaseDataInstance;
import com.brivanex.oms.request.CreateOrderRequest;
import com.brivanex.oms.request.GetOrderRequest;
import com.brivanex.oms.request.QueryRequest;
import com.brivanex.oms.request.WorklistRequest;
import com.brivanex.oms.response.CreateOrderResponse;
import com.brivanex.oms.response.GetOrderResponse;
import com.brivanex.oms.response.QueryResponse;
import com.brivanex.oms.response.WorklistResponse;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.junit.Test;

/**
 * Orders are created, read and updated on the started example with its cartridge (ExampleOrder
 * from ExampleSource): over HTTP (a web-service CreateOrderBySpecification, then the XML API's
 * GetOrder and UpdateOrder, the updated order read back from the database; an order without a
 * reference answers a blank one from its first read on), and through the user
 * session bean, whose worklist and order query list the order. An order is created at its
 * creation task, task state received, order state not started; an unknown order gets the
 * order-not-found answer. A date value of the order data in neither the XML nor the schema form
 * is refused as an invalid data value. Two new children of one node in an order's data are both kept.
 */
public class OrderCreateReadUpdateTest {

  private static final String XMLAPI = "urn:com:metasolv:oms:xmlapi:1";

  @Test
  public void overHttpAnOrderIsCreatedReadAndUpdated() throws Exception {
    String created = soap(url("/wsapi"), "<ord:CreateOrderBySpecification>"
        + "<ord:specification><ord:cartridge><ord:name>ExampleCartridge</ord:name><ord:version>1.0.0</ord:version></ord:cartridge>"
        + "<ord:type>ExampleOrder</ord:type><ord:source>ExampleSource</ord:source></ord:specification>"
        + "<ord:reference>over-http</ord:reference><ord:startOrder>false</ord:startOrder><ord:data/>"
        + "</ord:CreateOrderBySpecification>", true).body();
    String id = value(created, "Id");

    String order = post(url("/XMLAPI"), getOrder(id));
    assertTrue(order, order.startsWith("<GetOrder.Response"));
    assertEquals("ExampleCreationTask", value(order, "Task"));
    assertEquals("received", value(order, "State"));
    assertEquals("open.not_running.not_started", value(order, "OrderState"));
    assertEquals("over-http", value(order, "Reference"));

    String updated = post(url("/XMLAPI"), "<UpdateOrder.Request xmlns=\"" + XMLAPI + "\"><OrderID>" + id + "</OrderID>"
        + "<OrderHistID>1</OrderHistID><NewReference>updated-over-http</NewReference><Add path=\"/customer\">Carol</Add>"
        + "</UpdateOrder.Request>");
    assertTrue(updated, updated.startsWith("<UpdateOrder.Response"));
    // the order as the database keeps it, not as this server's order cache holds it
    OrderViewAndData.removeOrderFromCache(Long.parseLong(id));
    OrderViewAndData.removeOrderHistoryCacheNode(Long.parseLong(id), 1L);
    order = post(url("/XMLAPI"), getOrder(id));
    assertEquals("Carol", value(order, "customer"));
    assertEquals("updated-over-http", value(order, "Reference"));
    // an Add before the OrderHistID has no order data to apply to: the update is refused, not dropped
    String early = post(url("/XMLAPI"), "<UpdateOrder.Request xmlns=\"" + XMLAPI + "\"><OrderID>" + id + "</OrderID>"
        + "<Add path=\"/service\">Fibre</Add><OrderHistID>1</OrderHistID></UpdateOrder.Request>");
    assertTrue(early, early.startsWith("<UpdateOrder.Error"));
    // an Add giving one node the index the order would hand out next, and one node no index
    String next = String.valueOf(OrderViewAndData.getNextOrderNodeIndex(Long.parseLong(id)) + 1);
    String mixed = post(url("/XMLAPI"), "<UpdateOrder.Request xmlns=\"" + XMLAPI + "\"><OrderID>" + id + "</OrderID>"
        + "<OrderHistID>1</OrderHistID><Add path=\"/\"><service index=\"" + next + "\">Fibre</service><quantity>2</quantity>"
        + "</Add></UpdateOrder.Request>");
    assertTrue(mixed, mixed.startsWith("<UpdateOrder.Response"));

    // a reference with an ampersand is answered escaped once
    String ampersand = value(soap(url("/wsapi"), "<ord:CreateOrderBySpecification><ord:specification><ord:cartridge>"
        + "<ord:name>ExampleCartridge</ord:name><ord:version>1.0.0</ord:version></ord:cartridge><ord:type>ExampleOrder</ord:type>"
        + "<ord:source>ExampleSource</ord:source></ord:specification><ord:reference>A&amp;B</ord:reference>"
        + "<ord:startOrder>false</ord:startOrder><ord:data/></ord:CreateOrderBySpecification>", true).body(), "Id");
    assertEquals("A&amp;B", value(post(url("/XMLAPI"), getOrder(ampersand)), "Reference"));
    // and so is it in the order as a SAX source (as automation reads it)
    GetOrderRequest sax = new GetOrderRequest(0, "omsadmin");
    sax.setOrderID(Long.parseLong(ampersand));
    sax.setOrderHistID(1);
    sax.setParameter("RESPONSE_SOURCE_CLASS", SAXSource.class.getName());
    StringWriter streamed = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(((GetOrderResponse) RequestProcessorSupport
        .processRequest(sax)).getOrderDataAndTemplate().getOrderDataAsSource(), new StreamResult(streamed));
    assertEquals("A&amp;B", value(streamed.toString(), "Reference"));

    // a started order without a reference: the first read at its manual task's history id (from the database) answers
    // the reference as the order cache keeps it
    String unreferenced = value(soap(url("/wsapi"), "<ord:CreateOrderBySpecification><ord:specification><ord:cartridge>"
        + "<ord:name>ExampleCartridge</ord:name><ord:version>1.0.0</ord:version></ord:cartridge><ord:type>ExampleOrder</ord:type>"
        + "<ord:source>ExampleSource</ord:source></ord:specification><ord:startOrder>true</ord:startOrder><ord:data/>"
        + "</ord:CreateOrderBySpecification>", true).body(), "Id");
    assertEquals(" ", value(post(url("/XMLAPI"), getOrder(unreferenced).replace("<OrderHistID>1<", "<OrderHistID>2<")),
        "Reference"));

    String notFound = post(url("/XMLAPI"), getOrder("999999"));
    assertTrue(notFound, notFound.startsWith("<GetOrder.Error xmlns=\"" + XMLAPI + "\"><Error code=\"110\" desc=\"Order not found\">"));
  }

  @Test
  public void twoNewChildrenOfOneNodeAreBothKept() throws Exception {
    ViewNode root = MetaDataManagerTest.exampleViewRoot();
    DataInstance data = new BaseDataInstance(root, 0L, 0L, false);
    BaseDataInstance.createDataInstance(root.findChild("customer"), data);
    BaseDataInstance.createDataInstance(root.findChild("customer"), data);

    assertEquals(2, data.findChildren("customer").size());
  }

  @Test
  public void throughTheUserSessionAnOrderIsCreatedAndTheWorklistAndTheOrderQueryListIt() throws Exception {
    ServerStart.ensureStarted();
    ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      CreateOrderRequest request = new CreateOrderRequest(1, "omsadmin", "ExampleSource", "ExampleOrder", "through-session");
      request.setCartridgeID(ExampleCartridge.ID);
      long id = ((CreateOrderResponse) session.processRequest(request)).getOrderID();

      WorklistRequest worklist = new WorklistRequest("omsadmin", 1);
      worklist.setPreferences(session.getPreferences());
      assertTrue(orderIds(((WorklistResponse) session.processRequest(worklist)).getTable()).contains(id));

      Query query = session.getUserInfo().createQuery(session.getUserInfo().getCartridges());
      query.setSingleRowPerOrder(true);
      QueryRequest queryRequest = new QueryRequest("omsadmin", 1, query);
      queryRequest.setPreferences(session.getPreferences());
      assertTrue(orderIds(((QueryResponse) session.processRequest(queryRequest)).getTable()).contains(id));
      BehaviorUtils.disconnectOMS(session);
      return null;
    });
  }

  @Test
  public void aDateValueInNeitherTheXmlNorTheSchemaFormIsAnInvalidDataValue() {
    for (XMLDateFormat format : new XMLDateFormat[] { new XMLDateFormat(), new XMLDateTimeFormat() }) {
      try {
        format.parseDate("31/12/2026");
        fail(format + " parsed 31/12/2026");
      } catch (InvalidDataValue expected) {
        assertEquals("Invalid date or date/time value[31/12/2026].", expected.getMessage());
      }
    }
  }

  private static Set<Long> orderIds(OMSTable table) {
    Set<Long> ids = new HashSet<Long>();
    for (Object row : table.getRows()) {
      ids.add(((Row) row).getOrderID());
    }
    return ids;
  }

  private static String getOrder(String id) {
    return "<GetOrder.Request xmlns=\"" + XMLAPI + "\"><OrderID>" + id + "</OrderID><OrderHistID>1</OrderHistID>"
        + "<Accept>false</Accept></GetOrder.Request>";
  }

  /** Posts the XML as the example's user omsadmin and answers the body of the answer. */
  public static String post(String url, String xml) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml")
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("omsadmin:omsadmin1".getBytes(StandardCharsets.UTF_8)))
        .POST(HttpRequest.BodyPublishers.ofString(xml)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }
}
