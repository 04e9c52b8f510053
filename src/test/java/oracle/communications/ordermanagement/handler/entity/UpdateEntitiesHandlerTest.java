/*
 * Checks UpdateEntities through the user session bean on the started example. A Contact is first
 * created over HTTP with an external id. An update request then names it only by that external id
 * and sets just lastName. The response has to report the created entity's id. Reading the Contact
 * back over HTTP must show the new last name and the unchanged first name. The session is opened
 * under runAs and disconnected in a finally block, so it is released even when processRequest
 * throws.
 */
package oracle.communications.ordermanagement.handler.entity;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.soap;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.metasolv.provisioning.ws.xmlbean.UpdateEntityBulkRequestType;

import oracle.communications.ordermanagement.entity.ws.UpdateEntitiesRequest;
import oracle.communications.ordermanagement.entity.ws.UpdateEntitiesResponse;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.junit.Test;

/**
 * UpdateEntities through the user session bean on the started example: a Contact created over
 * HTTP is named by its external id alone (the Contact's lookup rule finds its id), updated through
 * the Contact's update operation, and read back over HTTP with the new value.
 */
public class UpdateEntitiesHandlerTest {

  @Test
  public void aContactNamedByItsExternalIdIsUpdated() throws Exception {
    final String url = url("/wsapi");
    // The Id returned by CreateEntity is kept to compare against the update response and to read
    // the Contact back.
    String id = value(soap(url, "<ord:CreateEntity><ord:item><ord:Type>Contact</ord:Type><ord:ExternalId>contact-u</ord:ExternalId>"
        + "<ord:firstName>Carol</ord:firstName><ord:lastName>White</ord:lastName></ord:item></ord:CreateEntity>", true).body(), "Id");

    // runAs runs the lambda as that user, so the session bean sees an authenticated caller.
    UpdateEntitiesResponse response = ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      UpdateEntitiesRequest request = new UpdateEntitiesRequest(session.getUserInfo());
      // The item has no Id, only Type, ExternalId and the changed lastName, so the handler has to
      // resolve the id from the external id.
      request.setBulkRequest(UpdateEntityBulkRequestType.Factory.parse("<xml-fragment xmlns:ord=\"http://xmlns.oracle.com/"
          + "communications/ordermanagement\"><ord:item><ord:Type>Contact</ord:Type><ord:ExternalId>contact-u</ord:ExternalId>"
          + "<ord:lastName>Black</ord:lastName></ord:item></xml-fragment>"));
      try {
        return (UpdateEntitiesResponse) session.processRequest(request);
      } finally {
        BehaviorUtils.disconnectOMS(session);
      }
    });
    // The same id shows that the external id resolved to the Contact created above, not to a new
    // one.
    assertEquals(Long.parseLong(id), response.getBulkResponse().getResponseArray(0).getId());

    String contact = soap(url, "<ord:GetEntity><ord:Type>Contact</ord:Type><ord:Id>" + id + "</ord:Id></ord:GetEntity>", true).body();
    assertEquals("Black", value(contact, "lastName"));
    // firstName was not in the update, so it keeps its created value; only the fields given are
    // changed.
    assertEquals("Carol", value(contact, "firstName"));
  }
}
