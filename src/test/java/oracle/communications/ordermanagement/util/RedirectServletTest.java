package oracle.communications.ordermanagement.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** The older URLs' prefixes move under /OrderManagement with a 307. */
public class RedirectServletTest {

  private static Map<String, Object> redirect(String uri, String query) throws Exception {
    Map<String, Object> answer = new HashMap<>();
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
        RedirectServletTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (p, m, a) -> m.getName().equals("getRequestURI") ? uri
            : m.getName().equals("getQueryString") ? query : null);
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
        RedirectServletTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
        (p, m, a) -> {
          if (m.getName().equals("setStatus")) answer.put("status", a[0]);
          if (m.getName().equals("setHeader")) answer.put(a[0].toString(), a[1]);
          return null;
        });
    new RedirectServlet().doGet(request, response);
    return answer;
  }

  @Test
  public void oldPrefixesMoveAndKeepPathAndQuery() throws Exception {
    Map<String, Object> answer = redirect("/osm/wsapi/x", "a=1");
    assertEquals(307, answer.get("status"));
    assertEquals("/OrderManagement/wsapi/x?a=1", answer.get("Location"));
    assertEquals("/OrderManagement/orchestration/y", redirect("/osmwebui/y", null).get("Location"));
  }

  @Test
  public void unknownPathGoesToTheRoot() throws Exception {
    assertEquals("/OrderManagement", redirect("/elsewhere/z", null).get("Location"));
  }
}
