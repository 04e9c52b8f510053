/*
 * Runs pieces of the web client's query screen outside a servlet container, on dynamic proxies
 * built by attributes. The first test gives a RequestController a proxied servlet context holding
 * one /query mapping and a proxied request whose session is another proxy. It then reads the
 * attributes the query processor left on the request. The found helper builds and runs a
 * one-filter query as omsadmin and returns the order IDs it finds; the last test hands
 * RequestHelper only servlet include attributes.
 */
package com.brivanex.oms.jsp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.behavior.BehaviorUtils;
import com.brivanex.oms.j2ee.example.ExampleCartridge;
import com.brivanex.oms.j2ee.example.ExampleOrders;
import com.brivanex.oms.j2ee.example.ServerStart;
import com.brivanex.oms.jsp.processor.QueryProcessor;
import com.brivanex.oms.jsp.util.Keys;
import com.brivanex.oms.jsp.util.RequestHelper;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.request.QueryRequest;
import com.brivanex.oms.response.QueryResponse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.security.UserSessionLocal;
import oracle.communications.ordermanagement.userinfo.QueryFilter;

import org.junit.Test;

/**
 * The web client's query screen flow with a front of its own, as the web client's servlet would
 * be: the request controller takes its URL mappings from the servlet context, runs /query through
 * the query processor, and the mapping names the screen the front shows next.
 */
public class QueryScreenFlowTest {

  @Test
  public void theQueryRequestPreparesTheQueryResultsScreen() throws Exception {
    ServerStart.ensureStarted();
    Map<String, URLMapping> mappings = new HashMap<String, URLMapping>();
    // Only /query is mapped, to the queryResults screen with QueryProcessor named by class; the
    // proxied request's path info is always /query, so this mapping is the one used.
    mappings.put("/query", new URLMapping("/query", "queryResults", true, false, QueryProcessor.class.getName(), null,
        null, false, null, false));
    RequestController controller = new RequestController();
    // The context proxy answers getAttribute("rmu") with the mappings map; the session proxy is
    // handed to the request proxy, which returns it from getSession.
    controller.init(attributes(ServletContext.class, Collections.<String, Object>singletonMap("rmu", mappings), null));
    HttpServletRequest request = attributes(HttpServletRequest.class, new HashMap<String, Object>(),
        attributes(HttpSession.class, new HashMap<String, Object>(), null));

    controller.processRequest(request);

    // destinationURL holds the key of the chosen mapping, so looking it up gives that mapping's
    // screen.
    assertEquals("queryResults", mappings.get(request.getAttribute("destinationURL")).getScreen());
    assertNotNull(request.getAttribute("query"));
    assertEquals("Please select or save a query", request.getAttribute("preferenceName"));
    // the screen offers every column it shows
    assertTrue(((List<?>) request.getAttribute("availableHeaders")).containsAll((List<?>) request.getAttribute("selectedHeaders")));
    // a sort slot the user left empty sorts on nothing
    assertNull(request.getAttribute(Keys.PREF_SORT_HEADERS[2]));
    // Index 2 is the third sort slot; with no header in it, its order reads (None).
    assertEquals("(None)", request.getAttribute(Keys.PREF_SORT_ORDERS[2]));
  }

  @Test
  public void aSavedQueryFieldWithOnlyItsFromValueFindsTheOrdersFromThatValueUp() throws Exception {
    ServerStart.ensureStarted();
    // Quantities 7, 300 and 400 sit below, at and above the bound of 300; these orders are created
    // outside runAs.
    final long below = ExampleOrders.create("ExampleSource", "7", false);
    final long at = ExampleOrders.create("ExampleSource", "300", false);
    final long above = ExampleOrders.create("ExampleSource", "400", false);
    // runAs hands back the lambda's result, here the /quantity header, after the session is
    // disconnected inside.
    Header quantity = ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      Header header = session.getUserInfo().getFlexibleHeader(MnemonicPath.buildFromString("/quantity"), ExampleCartridge.ID);
      BehaviorUtils.disconnectOMS(session);
      return header;
    });
    // 300 and 400 must be found and 7 not, so the bound of 300 is inclusive.
    List<Long> found = found(new QueryFilter(quantity, "300", "300", null, null));
    // Orders from other tests may match too; only these three are checked, with the found IDs as
    // the failure message.
    assertTrue(found.toString(), found.contains(at) && found.contains(above) && !found.contains(below));
    // a date field from a day to come finds no order yet
    assertEquals(Collections.emptyList(), found(new QueryFilter(FixedHeader.getFixedHeader(FixedHeaderDataType.ORDER_CREATION_DATE),
        "2100.01.01.00:00:00", "2100", null, null)));
  }

  /** The orders that omsadmin's query with this one filter finds. */
  private static List<Long> found(QueryFilter filter) throws Exception {
    return ServerStart.runAs("omsadmin", () -> {
      UserSessionLocal session = BehaviorUtils.getOMSSession();
      // The query spans the non-entity cartridges and takes omsadmin's query preferences along
      // with the single filter.
      Query query = session.getUserInfo().newQuery(new ArrayList<CartridgeDef>(MetaDataManager.getMetaData().getNonEntityCartridges()),
          Collections.singletonList(filter), session.getPreferences().getQueryPreferences(), true);
      QueryRequest search = new QueryRequest("omsadmin", 0, query);
      search.setPreferences(session.getPreferences());
      List<Long> ids = new ArrayList<Long>();
      // This query goes through the session's processRequest rather than a controller bean.
      for (Row row : ((QueryResponse) session.processRequest(search)).getTable().getRows()) {
        ids.add(row.getOrderID());
      }
      BehaviorUtils.disconnectOMS(session);
      return ids;
    });
  }

  @Test
  public void anIncludedRequestIsOfTheIncludedPathsType() throws Exception {
    Map<String, Object> included = new HashMap<String, Object>();
    // These are the attributes a servlet container sets on an included request; the helper is
    // expected to take the type from the include path info rather than the outer path /query.
    included.put("javax.servlet.include.request_uri", "/oms/queryResults");
    included.put("javax.servlet.include.path_info", "/queryResults");
    // the outer request's path info is /query
    assertEquals("/queryResults", RequestHelper.getRequestType(attributes(HttpServletRequest.class, included, null)));
  }

  /**
   * The front's servlet context, request (user "clerk" asking for /query) or session: an object
   * that keeps its attributes in the given map.
   */
  private static <T> T attributes(Class<T> type, final Map<String, Object> attributes, final HttpSession session) {
    // Every proxy answers the same fixed set of methods by name, whatever interface it implements,
    // and throws UnsupportedOperationException naming any other method, so any further call from
    // the tested code fails at once.
    return type.cast(Proxy.newProxyInstance(QueryScreenFlowTest.class.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getAttribute":
              // A missing attribute yields null from the map.
              return attributes.get(args[0]);
            case "setAttribute":
              attributes.put((String) args[0], args[1]);
              return null;
            case "removeAttribute":
              attributes.remove(args[0]);
              return null;
            case "getSession":
              // For the context and session proxies, session is null, so getSession returns null
              // there.
              return session;
            case "getRemoteUser":
              return "clerk";
            case "getPathInfo":
              return "/query";
            case "getLocale":
              return Locale.ENGLISH;
            case "getParameter":
              // There are no request parameters, so every getParameter is null.
              return null;
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        }));
  }
}
