package oracle.communications.ordermanagement.automation.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.example.ServerStart;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    String url = "http://localhost:" + ServerStart.ensureStarted().web.port() + "/OrderManagement/wsapi";
    String parent = value(soap(url, "<ord:CreateOrderBySpecification><ord:specification><ord:cartridge><ord:name>ExampleCartridge</ord:name>"
        + "<ord:version>1.0.0</ord:version></ord:cartridge><ord:type>ExampleOrder</ord:type><ord:source>ExampleParentSource</ord:source>"
        + "</ord:specification><ord:reference>parent</ord:reference><ord:data><_root><customer>Parent Co</customer>"
        + "<service>Fibre</service><quantity>4</quantity></_root></ord:data></ord:CreateOrderBySpecification>"), "Id");

    String find = "<ord:FindOrder><ord:selectBy><ord:reference>child of " + parent + "</ord:reference></ord:selectBy></ord:FindOrder>";
    String found = soap(url, find);
    for (long end = System.currentTimeMillis() + 30000; value(found, "orderCount").equals("0") && System.currentTimeMillis() < end;) {
      Thread.sleep(500);
      found = soap(url, find);
    }
    assertEquals(found, "1", value(found, "orderCount"));
    assertEquals("Parent Co", value(found, "customer"));
    assertEquals("4", value(found, "quantity"));
  }

  /** The text of the first element of the name (any prefix and attributes). */
  private static String value(String xml, String element) {
    Matcher matcher = Pattern.compile("<(?:\\w+:)?" + element + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
    assertTrue(element + " in " + xml, matcher.find());
    return matcher.group(1);
  }

  /** Posts the operation in a SOAP envelope as the example's user omsadmin and answers the body. */
  private static String soap(String url, String operation) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml")
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("omsadmin:omsadmin1".getBytes(StandardCharsets.UTF_8)))
        .POST(HttpRequest.BodyPublishers.ofString("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:ord=\"http://xmlns.oracle.com/communications/ordermanagement\"><soapenv:Body>" + operation
            + "</soapenv:Body></soapenv:Envelope>"))
        .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }
}
