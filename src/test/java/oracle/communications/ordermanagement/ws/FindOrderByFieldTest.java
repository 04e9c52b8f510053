package oracle.communications.ordermanagement.ws;

import static oracle.communications.ordermanagement.ws.WSAPIServletTest.soap;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.url;
import static oracle.communications.ordermanagement.ws.WSAPIServletTest.value;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * FindOrder over HTTP on the started example selects by a field: the path of a query field of the
 * example's workgroup (customer), looked up among the order cartridges when the field names none,
 * finds the order with that value and not another order; with several fields, the orders that
 * have each field's value (a number field's too, in a list of values) or one from it; a page of
 * them from an offset, with the total; in another cartridge, none by the example's fields.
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

  @Test
  public void selectsByEachFieldAndPages() throws Exception {
    String url = url("/wsapi");
    String[][] orders = {{"Hooli", "120"}, {"Hooli", "400"}, {"Hooli", "7"}};
    List<String> ids = new ArrayList<String>();
    for (String[] order : orders) {
      ids.add(value(soap(url, "<ord:CreateOrder><order xmlns=\"urn:example:order\"><reference>by fields</reference><customer>"
          + order[0] + "</customer><service>Fibre</service><quantity>" + order[1] + "</quantity></order></ord:CreateOrder>", true)
          .body(), "Id"));
    }
    String hooli = "<ord:field><ord:path>/customer</ord:path><ord:equalTo>Hooli</ord:equalTo></ord:field>";
    String quantity = "<ord:field><ord:path>/quantity</ord:path>";

    assertEquals(ids.subList(0, 1), ids(find(url, hooli + quantity + "<ord:equalTo>120</ord:equalTo></ord:field>")));
    assertEquals(ids.subList(0, 2), ids(find(url, hooli + quantity
        + "<ord:inList><ord:value>120</ord:value><ord:value>400</ord:value></ord:inList></ord:field>")));
    assertEquals(ids.subList(1, 2), ids(find(url, "<ord:field><ord:path>/customer</ord:path><ord:from>hooli</ord:from></ord:field>"
        + quantity + "<ord:from>300</ord:from></ord:field>")));
    String page = find(url, hooli + "<ord:offsetOrder>1</ord:offsetOrder><ord:maxOrders>2</ord:maxOrders>"
        + "<ord:returnTotalOrders>true</ord:returnTotalOrders>");
    assertEquals(ids.subList(1, 3), ids(page));
    assertEquals("3", value(page, "totalOrders"));
  }

  @Test
  public void findsNoOrderOfAnotherCartridgeByTheExamplesFields() throws Exception {
    String url = url("/wsapi");
    String id = value(soap(url, "<ord:CreateOrder><order xmlns=\"urn:example:order\"><reference>in its cartridge</reference>"
        + "<customer>Wayne</customer><service>Fibre</service><quantity>3</quantity></order></ord:CreateOrder>", true).body(), "Id");
    String example = "<ord:cartridge><ord:name>ExampleCartridge</ord:name><ord:version>1.0.0</ord:version></ord:cartridge>";
    String fields = "<ord:field><ord:path>/customer</ord:path>" + example + "<ord:equalTo>Wayne</ord:equalTo></ord:field>"
        + "<ord:field><ord:path>/quantity</ord:path>" + example + "<ord:equalTo>3</ord:equalTo></ord:field>";

    assertEquals(Collections.singletonList(id), ids(find(url, example + fields)));
    assertEquals("0", value(find(url, "<ord:cartridge><ord:name>CommercialEntities</ord:name><ord:version>1.0.0</ord:version>"
        + "</ord:cartridge>" + fields), "orderCount"));
  }

  /** The answer of a FindOrder that selects by the selectBy's content, orders by order id. */
  private static String find(String url, String selectBy) throws Exception {
    return soap(url, "<ord:FindOrder><ord:selectBy>" + selectBy + "</ord:selectBy><ord:orderBy><ord:orderField>"
        + "<ord:header>order_id</ord:header><ord:sortBy>ascending</ord:sortBy></ord:orderField></ord:orderBy></ord:FindOrder>", true)
        .body();
  }

  private static List<String> ids(String found) {
    List<String> ids = new ArrayList<String>();
    for (Matcher id = Pattern.compile("<(?:\\w+:)?Id>([^<]*)<").matcher(found); id.find();) {
      ids.add(id.group(1));
    }
    return ids;
  }
}
