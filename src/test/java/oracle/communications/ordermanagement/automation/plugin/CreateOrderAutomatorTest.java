package oracle.communications.ordermanagement.automation.plugin;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.soap;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * CreateOrderAutomator on the started example: an order started over HTTP into the process of the
 * source ExampleParentSource enters the create order task ExampleChildOrderTask, whose automator
 * (the cartridge's automation map) creates the child order that the task's XQuery makes of the
 * order's data through the web service's internal CreateOrder: an example order recognized by the
 * cartridge's rule, which FindOrder then finds with that data.
 */
public class CreateOrderAutomatorTest {

  @Test
  public void theCreateOrderTaskCreatesTheChildOrder() throws Exception {
    String url = url("/wsapi");
    // The parent's order id is read from the Id element of the create response.
    String parent = value(soap(url, "<ord:CreateOrderBySpecification><ord:specification><ord:cartridge><ord:name>ExampleCartridge</ord:name>"
        + "<ord:version>1.0.0</ord:version></ord:cartridge><ord:type>ExampleOrder</ord:type><ord:source>ExampleParentSource</ord:source>"
        + "</ord:specification><ord:reference>parent</ord:reference><ord:data><_root><customer>Parent Co</customer>"
        + "<service>Fibre</service><quantity>4</quantity></_root></ord:data></ord:CreateOrderBySpecification>", true).body(), "Id");

    // The task's XQuery gives the child the reference "child of " followed by the parent's id.
    String find = "<ord:FindOrder><ord:selectBy><ord:reference>child of " + parent + "</ord:reference></ord:selectBy></ord:FindOrder>";
    String found = soap(url, find, true).body();
    // The child is created asynchronously, so FindOrder is polled every 500 ms for up to 30 s. The
    // loop stops once the count is no longer 0.
    for (long end = System.currentTimeMillis() + 30000; value(found, "orderCount").equals("0") && System.currentTimeMillis() < end;) {
      Thread.sleep(500);
      found = soap(url, find, true).body();
    }
    // The last response is the failure message if no child appeared.
    assertEquals(found, "1", value(found, "orderCount"));
    // The child's data comes from the parent's data.
    assertEquals("Parent Co", value(found, "customer"));
    assertEquals("4", value(found, "quantity"));
  }
}
