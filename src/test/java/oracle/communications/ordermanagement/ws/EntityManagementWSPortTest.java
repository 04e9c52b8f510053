package oracle.communications.ordermanagement.ws;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.soap;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.StringReader;

import oracle.communications.ordermanagement.entity.EntityService;
import oracle.communications.ordermanagement.entity.EntityServiceFactory;
import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.util.DomUtil;

import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The entity management port of the web-service endpoint over HTTP on the started example: a
 * Contact of the example's entity cartridge CommercialEntities is created (as an order of its
 * order type Contact, active in its first version), read by its id and found by its external id;
 * the address service behind it keys an address by all its fields, and the account service
 * expands a relation into an account response.
 */
public class EntityManagementWSPortTest {

  @Test
  public void aContactIsCreatedReadAndFound() throws Exception {
    String url = url("/wsapi");
    String created = soap(url, "<ord:CreateEntity><ord:item><ord:Type>Contact</ord:Type><ord:ExternalId>contact-1</ord:ExternalId>"
        + "<ord:firstName>Alice</ord:firstName><ord:lastName>Smith</ord:lastName><ord:email>alice@example.com</ord:email>"
        + "</ord:item></ord:CreateEntity>", true).body();
    String id = value(created, "Id");
    assertEquals("ACTIVE", value(created, "State"));
    assertEquals("1", value(created, "Version"));

    String contact = soap(url, "<ord:GetEntity><ord:Type>Contact</ord:Type><ord:Id>" + id + "</ord:Id></ord:GetEntity>", true).body();
    assertEquals("contact-1", value(contact, "ExternalId"));
    assertEquals("ACTIVE", value(contact, "State"));
    assertEquals("Smith", value(contact, "lastName"));

    String found = soap(url, "<ord:FindEntity><ord:Type>Contact</ord:Type><ord:selectBy><ord:externalId>contact-1</ord:externalId>"
        + "</ord:selectBy></ord:FindEntity>", true).body();
    assertEquals("1", value(found, "entityCount"));
    assertEquals(id, value(found, "Id"));
    assertEquals("alice@example.com", value(found, "email"));
  }

  @Test
  public void addressesInDifferentCitiesHaveDifferentLookupKeys() throws Exception {
    EntityService addresses = EntityServiceFactory.getEntityService(EntityType.ADDRESS, null, null);
    assertNotEquals(addresses.getLookupKey(item("<ord:AddressGeneric><ord:lineOne>1 Main St</ord:lineOne><ord:city>Springfield</ord:city>"
        + "</ord:AddressGeneric>")), addresses.getLookupKey(item("<ord:AddressGeneric><ord:lineOne>1 Main St</ord:lineOne>"
        + "<ord:city>Shelbyville</ord:city></ord:AddressGeneric>")));
  }

  @Test
  public void anAccountResponseWithoutAccountNumberGetsTheExpandedRelation() throws Exception {
    Node account = item("<ord:Id>1</ord:Id>");
    EntityServiceFactory.getEntityService(EntityType.ACCOUNT, null, null).postResponseAction(account,
        item("<ord:city>Springfield</ord:city>"), "address", "Address");
    assertEquals("address", account.getLastChild().getLocalName());
    assertEquals("Springfield", account.getLastChild().getTextContent());
  }

  private static Node item(String fields) throws Exception {
    return DomUtil.getDocumentBuilder(true).parse(new InputSource(new StringReader("<ord:item xmlns:ord=\"" + DomUtil.OSM_NS_URI + "\">"
        + fields + "</ord:item>"))).getDocumentElement();
  }
}
