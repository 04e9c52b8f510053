package com.brivanex.oms.jsp.xmlapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.InMemoryNaming;
import com.brivanex.oms.j2ee.example.ServerStart;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The XML API job: the servlet, initialised as the web container does (its request mappings found
 * through the env-entry XMLRequestMapping), answers over HTTP: a root element it has no mapping
 * for gets HTTP 400, a mapped request in a namespace it does not accept gets an error document.
 */
public class XMLAPIServletTest {

  private final Map<String, Object> contextAttributes = new HashMap<String, Object>();
  private final StringWriter body = new StringWriter();
  private Integer error;

  @Test
  public void unknownRootElementGets400AndUnknownNamespaceAnErrorDocument() throws Exception {
    ServerStart.ensureStarted();
    InMemoryNaming.bind("java:comp/env/XMLRequestMapping", "/WEB-INF/xmlapi-requestmappings.xml");
    XMLAPIServlet servlet = new XMLAPIServlet();
    servlet.init(proxy(ServletConfig.class, (p, m, a) -> m.getName().equals("getServletContext") ? context() : null));

    servlet.doPost(request("<ListOrders.Request xmlns=\"urn:com:metasolv:oms:xmlapi:1\"/>"), response());
    assertEquals(Integer.valueOf(HttpServletResponse.SC_BAD_REQUEST), error);
    assertEquals("", body.toString());

    error = null;
    servlet.doPost(request("<GetOrder.Request xmlns=\"urn:example:other\"><OrderID>1</OrderID></GetOrder.Request>"), response());
    assertNull(error);
    assertTrue(body.toString(), body.toString().startsWith("<GetOrder.Error xmlns=\"urn:com:metasolv:oms:xmlapi:1\"><Error code="));
    assertTrue(body.toString(), body.toString().contains(">Unknown namespace:urn:example:other</Error></GetOrder.Error>"));
  }

  private ServletContext context() {
    return proxy(ServletContext.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getResource":
          return getClass().getResource("/META-INF/resources" + a[0]);
        case "getAttribute":
          return contextAttributes.get(a[0]);
        case "setAttribute":
          contextAttributes.put((String) a[0], a[1]);
          return null;
        default:
          return null;
      }
    });
  }

  /** An authenticated POST of the given document by a user in the XML API role. */
  private HttpServletRequest request(final String xml) {
    final Map<String, Object> attributes = new HashMap<String, Object>();
    return proxy(HttpServletRequest.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getRemoteUser":
          return "xmluser";
        case "getUserPrincipal":
          return (java.security.Principal) () -> "xmluser";
        case "isUserInRole":
          return "OMS_XML_API".equals(a[0]);
        case "getContentType":
          return "text/xml; charset=UTF-8";
        case "getReader":
          return new BufferedReader(new StringReader(xml));
        case "getAttribute":
          return attributes.get(a[0]);
        case "setAttribute":
          attributes.put((String) a[0], a[1]);
          return null;
        default:
          return m.getReturnType() == boolean.class ? false : null;
      }
    });
  }

  private HttpServletResponse response() {
    return proxy(HttpServletResponse.class, (p, m, a) -> {
      switch (m.getName()) {
        case "sendError":
          error = (Integer) a[0];
          return null;
        case "getWriter":
          return new PrintWriter(body, true);
        default:
          return null;
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(XMLAPIServletTest.class.getClassLoader(), new Class<?>[] {type}, handler);
  }
}
