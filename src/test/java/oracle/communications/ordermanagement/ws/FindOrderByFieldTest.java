package oracle.communications.ordermanagement.ws;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.soap;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * FindOrder over HTTP on the started example selects by a field: the path of a query field of the
 * example's workgroup (customer), looked up among the order cartridges when the field names none,
 * finds the order with that value and not another order.
 */
public class FindOrderByFieldTest {

  @Test
  public void findsTheOrderWithTheFieldsValue() throws Exception {
    String url = url("/wsapi");
    String[] ids = new String[2];
    String[] customers = {"Initech", "Umbrella"};
    for (int i = 0; i < ids.length; i++) {
      ids[i] = value(soap(url, "<ord:CreateOrder><order xmlns=\"urn:example:order\"><reference>by field</reference><customer>"
          + customers[i] + "</customer><service>Fibre</service><quantity>1</quantity></order></ord:CreateOrder>", true).body(), "Id");
    }

    String found = soap(url, "<ord:FindOrder><ord:selectBy><ord:field><ord:path>/customer</ord:path><ord:equalTo>umbrella</ord:equalTo>"
        + "</ord:field></ord:selectBy></ord:FindOrder>", true).body();
    assertEquals("1", value(found, "orderCount"));
    assertEquals(ids[1], value(found, "Id"));
    assertEquals("Umbrella", value(found, "customer"));
  }
}
