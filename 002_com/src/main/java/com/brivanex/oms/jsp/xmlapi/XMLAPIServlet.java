/*
 * Serves an XML API over HTTP. Path info "/login" and "/logout" are handled directly, and any
 * other path needs an authenticated remote user, obtained through the container service's request
 * wrapper if necessary. processRequest then checks the caller's role and parses the XML document
 * from the body or a parameter. It checks the root element name against request mappings loaded
 * once in init, resolves the namespace, and hands the request to a RequestController shared
 * through the servlet context. The controller's XML_API_RESPONSE request attribute is written back
 * as the reply. Failures become HTTP error codes or XML error documents.
 */
package com.brivanex.oms.jsp.xmlapi;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.UnknownRequestException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.jsp.controller.RequestController;
import com.brivanex.oms.jsp.controller.ScreenFlowXMLDAO;
import com.brivanex.oms.logging.OMSCatalogLogger;
import com.brivanex.oms.util.Environment;
import com.brivanex.oms.util.I18NResources;
import com.brivanex.oms.util.StringUtil;
import com.brivanex.oms.util.xml.XMLHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.communications.ordermanagement.security.ControllerLocal;
import oracle.communications.ordermanagement.security.UserSessionLocal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Role checks, mapping file name and controller attribute name come from overridable methods, so a
 * subclass can change them while reusing the request flow.
 */
public class XMLAPIServlet extends HttpServlet {
	public final static String[] ALLOWED_ROLES = { "OMS_XML_API" };

	/**
	 * The first character may not be any of # " & < > ; , + = and later characters may not be ; &
	 * < > , + =, so "bob" matches, "#bob" fails, and an empty name fails because one character is
	 * required.
	 */
	private static final String VALID_USERNAME_PATTERN = "^[^#\"&<>;,+=][^;&<>,+=]*";
	private static final long serialVersionUID = 3689915050446106929L;
	private static final Log log = LogFactory.getLog(XMLAPIServlet.class);

	private final static String LOGIN = "/login";
	private final static String LOGOUT = "/logout";

	/**
	 * JNDI name read in init; its bound value is a path inside the web application, not the
	 * mappings themselves.
	 */
	protected String getRequestMappingFileName() {
		return "java:comp/env/XMLRequestMapping";
	}

	private final static String XML_REQUEST_CONTROLLER = "xml-request-controller";

	/**
	 * Mappings keyed by the root element name of a request document; set once in init and passed
	 * to the RequestController when it is first created.
	 */
	private Map urlMappings;

	public String[] getAllowedRoles() {
		return ALLOWED_ROLES;
	}

	/**
	 * True when the user holds any listed role; a null role array lifts the restriction, while an
	 * empty array denies everyone.
	 */
	public boolean isUserInAllowedRole(HttpServletRequest request) {
		boolean result = false;

		String[] roles = getAllowedRoles();

		if (roles != null) {
			for (String role : roles) {
				if (request.isUserInRole(role)) {
					result = true;
					break;
				}
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Resolves the mapping path through JNDI and the servlet context, then loads the mappings;
	 * naming or URL failures make the servlet unavailable.
	 */
	public void init() throws UnavailableException {
		ServletContext servletContext = getServletContext();

		String requestMappingsURL = null;

		InitialContext ic = null;
		try {
			ic = new InitialContext();
			String requestMapping = (String) ic
					.lookup(getRequestMappingFileName());
			requestMappingsURL = servletContext.getResource(requestMapping)
					.toString();
		} catch (MalformedURLException me) {
			OMSCatalogLogger.logRequestMappingUnavailable(me);
			throw new UnavailableException(me.getMessage());
		} catch (NamingException ne) {
			OMSCatalogLogger.logRequestMappingUnavailable(ne);
			throw new UnavailableException(ne.getMessage());
		} finally {
			if (ic != null) {
				try {
					ic.close();
				} catch (NamingException ex) {
					log.warn(ex.getLocalizedMessage(), ex);
				}
			}
		}

		// The class lock with the null check keeps the mappings from being loaded twice.
		synchronized (XMLAPIServlet.class) {
			if (urlMappings == null) {
				urlMappings = ScreenFlowXMLDAO.loadRequestMappings(requestMappingsURL);
			}
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doProcess(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doProcess(request, response);
	}

	private void doProcess(HttpServletRequest request,HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("HTTP request is going to be processed in OMS XMLAPI Servlet.");
		}

		try {
			// The encoding must be set before parameters or the body reader are first used, or it
			// has no effect on them.
			request.setCharacterEncoding("UTF8");
		} catch (UnsupportedEncodingException e) {
		}

		// Matching is case-insensitive, so "/LOGIN" also reaches doLogin.
		String action = request.getPathInfo();

		if (LOGIN.equalsIgnoreCase(action)) {
			doLogin(request, response);
		} else if (LOGOUT.equalsIgnoreCase(action)) {
			doLogout(request, response);
		} else {

			// With no remote user yet, the container service may return a wrapped request that
			// carries one, so the login state is checked again on the result.
			if (!isLoggedIn(request)) {
				try {
					request = new J2EEServiceFactory().createJ2EEService()
							.xmlapiRequestWrapper(request);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}

			if (isLoggedIn(request)) {
				processRequest(request, response);
			} else {
				OMSCatalogLogger.logRequestFromUnauthorizedHost(request
						.getRequestURI(), request.getRemoteHost(), request
						.getRemoteAddr(), request.getRemoteUser());
				sendHttpError(response, HttpServletResponse.SC_FORBIDDEN);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("HTTP request is processed in OMS XMLAPI Servlet.");
		}
	}

	private void processRequest(HttpServletRequest request,
			HttpServletResponse response) {
		logging("processRequest()");

		// The role check runs before any XML is read, so an unauthorised caller gets 403 without
		// the body being parsed.
		if (!isUserInAllowedRole(request)) {
			log.error(I18NResources.formatErrorMessage(
					"security.not_authorized", new String[] {
									request.getUserPrincipal().getName(),
									Arrays.toString(getAllowedRoles()),
									request.getRemoteHost(),
									request.getRemoteAddr() }, Locale
									.getDefault()));
			sendHttpError(response, HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// A null document means no XML was supplied or it could not be read or parsed, and both
		// are answered with 403.
		Document doc = createDocument(request);
		if (doc == null) {
			sendHttpError(response, HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Processing request for user["
					+ request.getUserPrincipal().getName() + "] request[\n"
					+ XMLHelper.prettyPrintXML(doc) + "\n]");
		}

		// The node name, including any prefix, must be a mapping key exactly as written, or the
		// reply is 400.
		String requestType = doc.getDocumentElement().getNodeName();

		if (!urlMappings.containsKey(requestType)) {
			sendHttpError(response, HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// These attributes are what the controller reads; sendErrorResponse also reads
		// xml-request-type to name the failed command.
		request.setAttribute("xml-document", doc);

		request.setAttribute("xml-request-type", requestType);

		String namespace = getDocumentNamespace(doc);

		if (namespace == null) {
			namespace = doc.getDocumentElement().getNamespaceURI();
			// On an unrecognised namespace the root element's own URI is stored for reference and
			// an XML error is returned instead of an HTTP code.
			request.setAttribute("xml-namespace", namespace);
			sendErrorResponse(request, response, new UnknownRequestException(
					"Unknown namespace:" + namespace));
			return;
		}

		request.setAttribute("xml-namespace", namespace);

		RequestController controller = getRequestController();

		try {
			// Any Throwable from the controller, errors included, is turned into an XML
			// internal-error reply.
			controller.processRequest(request);
		} catch (Throwable ex) {
			OMSCatalogLogger.logXMLAPIProcessorError(ex);
			sendErrorResponse(request, response, new InternalErrorException(
					"Unexpected error", ex));
			return;
		}

		// The controller reports its output only through this request attribute; a missing value
		// is treated as an internal error.
		String result = (String) request.getAttribute("XML_API_RESPONSE");

		if (result == null) {
			sendErrorResponse(request, response, new InternalErrorException(
					"No response for request " + requestType));
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Processing request for user["
					+ request.getUserPrincipal().getName() + "] response[\n"
					+ result + "\n]");
		}

		sendResponse(response, result);
	}

	/**
	 * The controller lives in the servlet context under getRequestControllerAttribute, so one
	 * instance serves all requests once created.
	 */
	private RequestController getRequestController() {
		ServletContext servletContext = getServletContext();

		RequestController controller = (RequestController) servletContext
				.getAttribute(getRequestControllerAttribute());

		if (controller == null) {
			controller = new RequestController();
			controller.init(urlMappings);
			servletContext.setAttribute(getRequestControllerAttribute(),
					controller);
		}

		return controller;
	}

	/**
	 * Overriding this keeps a subclass's controller separate from this servlet's controller in the
	 * shared context.
	 */
	protected String getRequestControllerAttribute() {
		return XML_REQUEST_CONTROLLER;
	}

	/**
	 * Sets a UTF-8 XML content type, writes the text and closes the writer; a failed getWriter
	 * only leaves a trace message.
	 */
	private void sendResponse(HttpServletResponse response, String doc) {
		PrintWriter writer = null;
		logging("sendResponse()");
		try {
			response.setContentType("text/xml; charset=UTF-8");
			writer = response.getWriter();
			writer.println(doc);
		} catch (java.io.IOException ex) {
			logging("sendResponse() : Could not open connection for sending response");
			return;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * An IOException from sendError is ignored, so callers continue as if the error were sent.
	 */
	private void sendHttpError(HttpServletResponse response, int httpCode) {
		try {
			response.sendError(httpCode);
		} catch (java.io.IOException ex) {
		}
	}

	/**
	 * Builds the error document from the exception's code, description and message, always
	 * declaring the default API namespace.
	 */
	private void sendErrorResponse(HttpServletRequest request,
			HttpServletResponse response, OMSException ex) {
		String command = (String) request.getAttribute("xml-request-type");

		String doc = XMLProcessorUtil.createErrorMsg(command, String
				.valueOf(ex.getErrorCode()), ex.getErrorDescription(), ex
				.getMessage(), "xmlns=\"urn:com:metasolv:oms:xmlapi:1\"");

		sendResponse(response, doc);
	}

	private void doLogin(HttpServletRequest request,
			HttpServletResponse response) {
		String user = null;

		try {
			// A null user means the login service rejected the request; the session is dropped and
			// 403 returned.
			user = new J2EEServiceFactory().createJ2EEService().xmlapiLogin(
					request, response, this);

			if (user == null) {
				request.getSession().invalidate();
				sendHttpError(response, HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		} catch (Exception x) {
			log.error("fail to get J2EEService");
			request.getSession().invalidate();
			sendHttpError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		OMSCatalogLogger.logXMLLoginSuccess(request.getRemoteHost(), request
				.getRemoteAddr(), user);

		PrintWriter out = null;
		try {
			out = response.getWriter();
			response.setContentType("text/html");
			// The build version goes out both as a header and in the page body.
			response.addHeader("OMSBuildVersion", Environment
					.getBuildVersion());
			out.println("<html>");
			out.println("<body>");

			// The name is echoed only when it passes the pattern, and even then is HTML-encoded.
			if (validate(user)) {
				out.println("Login for " + StringUtil.encodeForHTML(user)
						+ " successful.</p>");
			} else {
				out.println("User name contains invalid special characters.</p>");
			}
			out.println("Oracle Order and Service Management - Version "
					+ Environment.getBuildVersion());
			out.println("</body>");
			out.println("</html>");
		} catch (java.io.IOException ex) {
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private boolean validate(String userName) {
		return userName.matches(VALID_USERNAME_PATTERN);
	}

	private void doLogout(HttpServletRequest request,
			HttpServletResponse response) {
		// The session is obtained before the user check because it is invalidated in either case.
		HttpSession session = request.getSession();
		String username = request.getRemoteUser();

		// Only an authenticated caller has its session EJB removed, its controller attribute
		// cleared and the service logout called; anonymous callers just lose the session.
		if (username != null) {
			UserSessionLocal sessionEJB = (UserSessionLocal) session
					.getAttribute("omssession");

			if (sessionEJB != null) {
				session.removeAttribute("omssession");
				try {
					// The attribute is removed before the EJB so the session never holds a removed
					// bean; a removal failure is logged and logout goes on.
					sessionEJB.remove();
				} catch (Exception ex) {
					OMSCatalogLogger.logEJBRemoveException(username, ex);
				}
			}

			ControllerLocal controllerEJB = (ControllerLocal) session
					.getAttribute("omscontroller");

			if (controllerEJB != null) {
				session.removeAttribute("omscontroller");
			}

			try {
				new J2EEServiceFactory().createJ2EEService().xmlapiLogout(
						request);
			} catch (Exception x) {
				log.error("fail to logout");
			}
			OMSCatalogLogger.logLogout(username, request.getRemoteHost(),
					request.getRemoteAddr());
		}

		session.invalidate();

		response.setContentType("text/html");
		PrintWriter out = null;

		try {
			out = response.getWriter();
		} catch (java.io.IOException ex) {
			log.warn(ex.getLocalizedMessage(), ex);
			return;
		}

		out.println("<html>");
		out.println("<body>");
		out.println("logout done.");
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Being logged in means only that the container reports a remote user for this request.
	 */
	private boolean isLoggedIn(HttpServletRequest request) {
		return (request.getRemoteUser() != null);
	}

	private void logging(String msg) {
		OMSCatalogLogger.logXMLAPIServletTrace(msg);
	}

	/**
	 * Returns the parsed document or null; null is returned when no XML source is present or when
	 * reading or parsing fails.
	 */
	protected Document createDocument(HttpServletRequest request) {

		Document theXMLDoc = null;
		Reader reader = null;

		try {
			// Check whether the 'Content-Type' header is "text/xml".
			// if yes, read the xml doc from http body.
			// otherwise, get the xml doc from xmlDoc request parameter.
			InputSource inputSource = null;
			String contentType = request.getContentType();
			// A "text/xml" content type, with or without a charset suffix, selects the raw body;
			// any other type falls back to the request parameters.
			if (contentType != null && contentType.startsWith("text/xml")) {
				inputSource = new InputSource(reader = request.getReader());
			} else {
				String xmlparam = request.getParameter("xmlDoc");
				if (xmlparam == null) {
					xmlparam = request.getParameter("xmlDocAdmin");
					if (xmlparam == null) {
						return null;
					}
					// xmlDocAdmin carries only a request name, which is wrapped as an empty
					// element, e.g. "GetOrder.Request" becomes "<GetOrder.Request/>".
					xmlparam = "<" + xmlparam + "/>";
				}
				inputSource = new InputSource(
						reader = new StringReader(xmlparam));
			}

			theXMLDoc = XMLHelper.parse(inputSource, Boolean.TRUE, Boolean.FALSE,
					Boolean.TRUE);

			return theXMLDoc;

		} catch (IOException ex) {

			OMSCatalogLogger.logErrorReadingXML(ex);

			return null;

		} catch (SAXException ex) {

			OMSCatalogLogger.logErrorReadingXML(ex);

			return null;

		} finally {

			// clean up resources.
			if (reader != null) {
				try {
					reader.close();
				} catch (java.io.IOException ex1) {
					log.warn(ex1.getLocalizedMessage(), ex1);
				}
				reader = null;
			}

		}

	}

	/**
	 * Maps the root element's namespace URI to an xmlns declaration string; a null or empty URI
	 * yields the same default declaration used by sendErrorResponse, two other known URIs yield
	 * their own declarations, and any other URI yields null.
	 */
	public static String getDocumentNamespace(Document theXMLSource) {
		Element root = theXMLSource.getDocumentElement();
		String namespaceURI = root.getNamespaceURI();

		if (namespaceURI != null
				&& !namespaceURI.equals("urn:com:metasolv:oms:xmlapi:1")
				&& !namespaceURI.equals(""))
			if (namespaceURI != null
					&& !namespaceURI.equals("urn:architel-com:oms:xmlapi_1")
					&& !namespaceURI.equals(""))
				if (namespaceURI.equals("urn:com:nortelnetworks:oms:xmlapi:1")) {
					return "xmlns=\"urn:com:nortelnetworks:oms:xmlapi:1\"";
				} else
					return null;
			else
				return "xmlns=\"urn:architel-com:oms:xmlapi_1\"";
		else {
			return "xmlns=\"urn:com:metasolv:oms:xmlapi:1\"";
		}
	}
}
