package oracle.communications.ordermanagement.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.InMemoryNaming;
import com.brivanex.oms.j2ee.example.ServerStart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import oracle.communications.ordermanagement.security.UserSessionBean;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The web-service endpoint on the started program: a signed-in caller's SOAP CreateOrder whose
 * document no recognition rule matches is answered with InvalidOrderSpecificationFault as a SOAP
 * fault, through the caller's user session bean and the order management port; a caller who is
 * not signed in gets HTTP 403.
 */
public class WSAPIServletTest {

  private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
      + " xmlns:ord=\"http://xmlns.oracle.com/communications/ordermanagement\"><soapenv:Header/><soapenv:Body>"
      + "<ord:CreateOrder><order xmlns=\"urn:example:unknown\"><customer>ACME</customer></order></ord:CreateOrder>"
      + "</soapenv:Body></soapenv:Envelope>";

  private Integer status;
  private String contentType;
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();

  @Test
  public void createOrderThatNoRuleRecognizesGetsInvalidOrderSpecificationFault() throws Exception {
    ServerStart.ensureStarted();
    deployForCaller("wsuser");

    new WSAPIServlet().doPost(request("wsuser", ENVELOPE), response());

    assertEquals(Integer.valueOf(HttpServletResponse.SC_INTERNAL_SERVER_ERROR), status);
    assertTrue(contentType, contentType.startsWith("text/xml"));
    MimeHeaders headers = new MimeHeaders();
    headers.addHeader("Content-Type", contentType);
    SOAPMessage answer = MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(body.toByteArray()));
    SOAPFault fault = answer.getSOAPBody().getFault();
    assertEquals("Server", fault.getFaultCodeAsQName().getLocalPart());
    assertEquals("No order recognition rule recognizes the order", fault.getFaultString());
    Element detail = (Element) fault.getDetail().getDetailEntries().next();
    assertEquals(ProvisioningWSHelper.WS_NAMESPACE, detail.getNamespaceURI());
    assertEquals("InvalidOrderSpecificationFault", detail.getLocalName());
    assertEquals("No order recognition rule recognizes the order", detail.getTextContent().trim());
  }

  @Test
  public void callerNotSignedInGets403() throws Exception {
    new WSAPIServlet().doPost(request(null, ENVELOPE), response());

    assertEquals(Integer.valueOf(HttpServletResponse.SC_FORBIDDEN), status);
    assertNull(contentType);
  }

  /** Deploys the stateful bean as the EJB container does, with a session context of the caller. */
  private static void deployForCaller(final String user) throws Exception {
    UserSessionBean bean = new UserSessionBean();
    final Principal caller = () -> user;
    Field context = UserSessionBean.class.getDeclaredField("ejbContext");
    context.setAccessible(true);
    context.set(bean, Proxy.newProxyInstance(WSAPIServletTest.class.getClassLoader(), new Class<?>[] {SessionContext.class},
        (proxy, method, args) -> {
          if (method.getName().equals("getCallerPrincipal")) {
            return caller;
          }
          throw new UnsupportedOperationException(method.getName());
        }));
    InMemoryNaming.bind(UserSessionLocal.PORTABLE_JNDI_NAME, bean);
  }

  /** A POST of the envelope by the given signed-in user (none when null). */
  private HttpServletRequest request(final String user, String envelope) {
    final ByteArrayInputStream in = new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8));
    final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
    final HttpSession session = proxy(HttpSession.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getAttribute":
          return sessionAttributes.get(a[0]);
        case "setAttribute":
          sessionAttributes.put((String) a[0], a[1]);
          return null;
        default:
          return null;
      }
    });
    return proxy(HttpServletRequest.class, (p, m, a) -> {
      switch (m.getName()) {
        case "getRemoteUser":
          return user;
        case "getUserPrincipal":
          return user == null ? null : (Principal) () -> user;
        case "getRequestURI":
          return "/OrderManagement/wsapi";
        case "getHeaderNames":
          return Collections.enumeration(Collections.singletonList("Content-Type"));
        case "getHeaders":
          return Collections.enumeration(Collections.singletonList("text/xml; charset=utf-8"));
        case "getSession":
          return session;
        case "getInputStream":
          return new ServletInputStream() {
            @Override
            public int read() {
              return in.read();
            }

            @Override
            public boolean isFinished() {
              return in.available() == 0;
            }

            @Override
            public boolean isReady() {
              return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
            }
          };
        default:
          return m.getReturnType() == boolean.class ? false : null;
      }
    });
  }

  private HttpServletResponse response() {
    return proxy(HttpServletResponse.class, (p, m, a) -> {
      switch (m.getName()) {
        case "setStatus":
        case "sendError":
          status = (Integer) a[0];
          return null;
        case "setContentType":
          contentType = (String) a[0];
          return null;
        case "getOutputStream":
          return new ServletOutputStream() {
            @Override
            public void write(int b) {
              body.write(b);
            }

            @Override
            public boolean isReady() {
              return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
          };
        default:
          return null;
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(WSAPIServletTest.class.getClassLoader(), new Class<?>[] {type}, handler);
  }
}
