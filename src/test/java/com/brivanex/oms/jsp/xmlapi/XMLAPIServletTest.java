package com.brivanex.oms.jsp.xmlapi;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * The XML API servlet in the started example's web module, over HTTP: its request mappings are
 * found through the env-entry XMLRequestMapping; a user signs in with HTTP Basic or at
 * /XMLAPI/login and must be in the role OMS_XML_API.
 */
public class XMLAPIServletTest {

  /**
   * The signed-in answer to this request is a GetOrder.Error document, as asserted below, and it
   * still comes with status 200.
   */
  private static final String GET_ORDER = "<GetOrder.Request xmlns=\"urn:com:metasolv:oms:xmlapi:1\"><OrderID>999</OrderID>"
      + "<OrderHistID>1</OrderHistID><Accept>false</Accept></GetOrder.Request>";

  /**
   * The cookie manager keeps the session cookie from /login, so later posts without credentials
   * are signed in through it. JUnit makes a new instance for each test, so a sign-in does not
   * carry over into another test.
   */
  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @Test
  public void aSignedInUserGetsAnAnswerDocumentAndAnUnknownRootElement400() throws Exception {
    HttpResponse<String> answer = post("", GET_ORDER, "omsadmin:omsadmin1");
    assertEquals(200, answer.statusCode());
    assertTrue(answer.body(), answer.body().startsWith("<GetOrder.Error xmlns=\"urn:com:metasolv:oms:xmlapi:1\"><Error code="));

    // A well-formed request whose root element has no mapping gets status 400, not an error
    // document.
    assertEquals(400, post("", "<ListOrders.Request xmlns=\"urn:com:metasolv:oms:xmlapi:1\"/>", "omsadmin:omsadmin1").statusCode());

    // A known root element in a foreign namespace still gets an error document in the API's own
    // namespace, and it names the namespace it rejected.
    answer = post("", "<GetOrder.Request xmlns=\"urn:example:other\"><OrderID>1</OrderID></GetOrder.Request>", "omsadmin:omsadmin1");
    assertTrue(answer.body(), answer.body().startsWith("<GetOrder.Error xmlns=\"urn:com:metasolv:oms:xmlapi:1\"><Error code="));
    assertTrue(answer.body(), answer.body().contains(">Unknown namespace:urn:example:other</Error></GetOrder.Error>"));
  }

  @Test
  public void requestsWithoutASignedInUserInTheRoleAreRefused() throws Exception {
    assertEquals("no sign-in", 403, post("", GET_ORDER, null).statusCode());
    assertEquals("a wrong password", 403, post("", GET_ORDER, "omsadmin:wrong").statusCode());
    assertEquals("a user not in the role", 403, post("", GET_ORDER, "oms-automation:oms-automation1").statusCode());
    // Signing in at /login checks the role as well as the password.
    assertEquals("a user not in the role signs in", 403, post("/login", "username=oms-automation&password=oms-automation1", null).statusCode());
    // Basic credentials without a colon carry no password, so they are refused just like no
    // sign-in at all.
    assertEquals("credentials without a colon", 403, post("/login", "", "omsadmin").statusCode());

    HttpResponse<String> login = post("/login", "username=omsadmin&password=omsadmin1", null);
    assertEquals(200, login.statusCode());
    assertTrue(login.body(), login.body().contains("Login for omsadmin successful."));
    // No credentials are sent here: the session cookie from the login above signs this request in.
    assertTrue(post("", GET_ORDER, null).body().startsWith("<GetOrder.Error"));
    assertEquals(200, post("/logout", "", null).statusCode());
    // After logout the same cookie no longer signs a request in.
    assertEquals("signed out", 403, post("", GET_ORDER, null).statusCode());
  }

  /** Posts XML (a body that starts with '<') or form parameters, with HTTP Basic credentials user:password if given. */
  private HttpResponse<String> post(String path, String body, String credentials) throws Exception {
    // A body starting with '<' is sent as text/xml; any other body, including the empty one, is
    // sent as a form.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url("/XMLAPI" + path)))
        .header("Content-Type", body.startsWith("<") ? "text/xml" : "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body));
    if (credentials != null) {
      // HTTP Basic expects the UTF-8 bytes of user:password, Base64 encoded.
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
