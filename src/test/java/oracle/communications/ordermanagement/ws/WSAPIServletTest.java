package oracle.communications.ordermanagement.ws;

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
 * The order management port of the web-service endpoint over HTTP on the started example: a
 * CreateOrder whose document the example's recognition rule recognizes creates an order with the
 * document's data, which GetOrder returns (in the user's view of the order), UpdateOrder changes
 * and FindOrder finds; a document that no rule recognizes gets InvalidOrderSpecificationFault as
 * a SOAP fault, and so does one that the rule's validation refuses; a caller who is not signed in
 * gets HTTP 403.
 */
public class WSAPIServletTest {

  @Test
  public void anOrderIsCreatedByRecognitionReadUpdatedAndFound() throws Exception {
    HttpResponse<String> created = soap(url("/wsapi"), "<ord:CreateOrder>" + order("recognized", "Alice", "2") + "</ord:CreateOrder>", true);
    assertEquals(created.body(), 200, created.statusCode());
    String id = value(created.body(), "Id");

    String order = soap(url("/wsapi"), "<ord:GetOrder><ord:orderId>" + id + "</ord:orderId></ord:GetOrder>", true).body();
    assertEquals("recognized", value(order, "reference"));
    assertEquals("Alice", value(order, "customer"));
    assertEquals("2", value(order, "quantity"));

    String updated = soap(url("/wsapi"), "<ord:UpdateOrder><ord:orderId>" + id + "</ord:orderId><ord:view>ExampleView</ord:view>"
        + "<ord:responseView>ExampleView</ord:responseView><ord:updatedNodes><_root><customer>Bob</customer></_root>"
        + "</ord:updatedNodes></ord:UpdateOrder>", true).body();
    assertEquals(id, value(updated, "orderId"));
    assertEquals("Bob", value(updated, "customer"));

    String found = soap(url("/wsapi"), "<ord:FindOrder><ord:selectBy><ord:reference>recognized</ord:reference></ord:selectBy></ord:FindOrder>", true)
        .body();
    assertEquals("1", value(found, "orderCount"));
    assertEquals(id, value(found, "Id"));
    assertEquals("Bob", value(found, "customer"));
  }

  @Test
  public void aDocumentNoRuleRecognizesOrTheRuleRefusesGetsInvalidOrderSpecificationFault() throws Exception {
    HttpResponse<String> unknown = soap(url("/wsapi"), "<ord:CreateOrder><order xmlns=\"urn:example:unknown\"><customer>ACME</customer></order>"
        + "</ord:CreateOrder>", true);
    assertEquals(500, unknown.statusCode());
    assertEquals("No order recognition rule recognizes the order", value(unknown.body(), "faultstring"));
    assertTrue(unknown.body(), unknown.body().contains("<detail><InvalidOrderSpecificationFault"));

    HttpResponse<String> refused = soap(url("/wsapi"), "<ord:CreateOrder>" + order("refused", "ACME", "two") + "</ord:CreateOrder>", true);
    assertEquals(500, refused.statusCode());
    assertEquals("quantity is not a number", value(refused.body(), "faultstring"));
    assertTrue(refused.body(), refused.body().contains("<detail><InvalidOrderSpecificationFault"));
  }

  @Test
  public void aCallerNotSignedInGets403() throws Exception {
    assertEquals(403, soap(url("/wsapi"), "<ord:GetOrder><ord:orderId>1</ord:orderId></ord:GetOrder>", false).statusCode());
  }

  private static String order(String reference, String customer, String quantity) {
    return "<order xmlns=\"urn:example:order\"><reference>" + reference + "</reference><customer>" + customer + "</customer>"
        + "<service>Fibre</service><quantity>" + quantity + "</quantity></order>";
  }

  /** The URL of the path in the started example's web module /OrderManagement. */
  public static String url(String path) throws Exception {
    return "http://localhost:" + ServerStart.ensureStarted().web.port() + "/OrderManagement" + path;
  }

  /** The text of the first element of the name (any prefix and attributes). */
  public static String value(String xml, String element) {
    Matcher matcher = Pattern.compile("<(?:\\w+:)?" + element + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
    assertTrue(element + " in " + xml, matcher.find());
    return matcher.group(1);
  }

  /** Posts the operation in a SOAP envelope to the URL, as the example's user omsadmin when signed in. */
  public static HttpResponse<String> soap(String url, String operation, boolean signedIn) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml")
        .POST(HttpRequest.BodyPublishers.ofString("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:ord=\"" + ProvisioningWSHelper.WS_NAMESPACE + "\"><soapenv:Body>" + operation + "</soapenv:Body></soapenv:Envelope>"));
    if (signedIn) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("omsadmin:omsadmin1".getBytes(StandardCharsets.UTF_8)));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
