/*
 * Answers every GET and POST with a 307 redirect that maps old path prefixes onto matching
 * /OrderManagement paths, keeping the rest of the path and the query string. doProcess gets the
 * target from getDestinationURI and only sets the status and the Location header, with no body.
 */
package oracle.communications.ordermanagement.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private static final String OMS_PREFIX = "/oms";

  private static final String OSMWEBUI_PREFIX = "/osmwebui";

  private static final String WSAPI_PREFIX = "/osm/wsapi";

  private static final String DIAG_WS_PREFIX = "/osm_diag/wsapi";

  private static final String OM_PREFIX = "/OrderManagement";

  private static final String OM_ORCH_PREFIX = "/OrderManagement/orchestration";

  private static final String OM_WS_PREFIX = "/OrderManagement/wsapi";

  private static final String OM_DIAG_WS_PREFIX = "/OrderManagement/diagnostic/wsapi";

  /**
   * A 307 rather than a 302, so a POST is repeated as a POST with its body.
   */
  private static final int HTTP_TEMP_REDIRECT = 307;
    
  private static final String HTTP_LOCATION_HEADER = "Location";

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doProcess(request, response);
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doProcess(request, response);
  }

  private void doProcess(HttpServletRequest request, HttpServletResponse response) {
    String destination = getDestinationURI(request);

    response.setStatus(HTTP_TEMP_REDIRECT);

    response.setHeader(HTTP_LOCATION_HEADER, destination);

  }

  /**
   * Prefixes are tried in order and the first match wins; only the matched part is swapped. For
   * example, "/oms/login" becomes "/OrderManagement/login", and "/osm/wsapi/orders" becomes
   * "/OrderManagement/wsapi/orders". The test is a plain string prefix, not a path segment.
   */
  private String getDestinationURI(HttpServletRequest request) {
    String requestURI = request.getRequestURI();
    String destinationURI;

    // Note: if a destination URI is not found, then redirect to /OrderManagement

    if (requestURI.startsWith(OMS_PREFIX)) {
      destinationURI = OM_PREFIX + requestURI.substring(OMS_PREFIX.length());
    } else if (requestURI.startsWith(OSMWEBUI_PREFIX)) {
      destinationURI = OM_ORCH_PREFIX + requestURI.substring(OSMWEBUI_PREFIX.length());
    } else if (requestURI.startsWith(WSAPI_PREFIX)) {
      destinationURI = OM_WS_PREFIX + requestURI.substring(WSAPI_PREFIX.length());
    } else if (requestURI.startsWith(DIAG_WS_PREFIX)) {
      destinationURI = OM_DIAG_WS_PREFIX + requestURI.substring(DIAG_WS_PREFIX.length());
    } else {
      // Any other path goes to the bare prefix, and the rest of that path is dropped.
      destinationURI = OM_PREFIX;
    }

    // Append the query string in case it exists
    if (request.getQueryString() == null) {
      return destinationURI;
    } else {
      // getQueryString excludes the "?", so it is added back. For example, "/osmwebui/x?id=5" goes
      // to "/OrderManagement/orchestration/x?id=5".
      return destinationURI + "?" + request.getQueryString();
    }

  }
}
