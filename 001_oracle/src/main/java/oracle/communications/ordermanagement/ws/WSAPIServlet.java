/*
 * Handles HTTP POSTs that carry SOAP envelopes. doPost first makes sure the request has a remote
 * user and refuses it with 403 otherwise. It then parses the SOAP message, passes the envelope as
 * XML text to the session's request processor, and wraps the returned XML, or the error, in a new
 * response envelope. getMimeHeaders copies the HTTP headers so that the SOAP parser sees the
 * request's content type.
 */
package oracle.communications.ordermanagement.ws;

import com.brivanex.oms.j2ee.J2EEServiceFactory;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.logging.OMSCatalogLogger;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import oracle.communications.ordermanagement.cluster.ws.OsmWebServicesConstant;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The web-service endpoint, at OsmWebServicesConstant.WEBSERVICE_URI: takes the SOAP envelope of
 * a signed-in caller to the caller's user session bean, whose request controller hands its
 * operation to the order or entity management port, and answers with a SOAP envelope that holds
 * the operation's response, or a SOAP fault whose detail is the operation's fault.
 */
public class WSAPIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog(WSAPIServlet.class);

	/**
	 * Fault code for errors blamed on the request: no operation found, or a SOAP message that
	 * cannot be parsed.
	 */
	private static final QName CLIENT = new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Client");

	/**
	 * Fault code for processing errors, including every FaultException that an operation throws.
	 */
	private static final QName SERVER = new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server");

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// signed in as for the XML API: by the container, else through the server's request wrapper
		if (request.getRemoteUser() == null) {
			try {
				// The wrapper may yield a request whose remote user is set. A failure here is only
				// logged, and the check below then refuses the call.
				request = new J2EEServiceFactory().createJ2EEService().xmlapiRequestWrapper(request);
			} catch (Exception x) {
				LOG.warn(x.getLocalizedMessage(), x);
			}
		}
		if (request.getRemoteUser() == null) {
			OMSCatalogLogger.logRequestFromUnauthorizedHost(request.getRequestURI(), request.getRemoteHost(),
					request.getRemoteAddr(), request.getRemoteUser());
			// A request that is still anonymous gets 403 before any of its body is read.
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		SOAPMessage answer;
		try {
			MessageFactory messageFactory = MessageFactory.newInstance();
			// The answer is created before the request is parsed, so that parsing and processing
			// errors can be reported as faults inside it.
			answer = messageFactory.createMessage();
			try {
				SOAPMessage message = messageFactory.createMessage(getMimeHeaders(request), request.getInputStream());
				String result = RequestProcessorSupport.loadOMSSession(request)
						.processRequest(XMLHelper.asXML(message.getSOAPPart().getEnvelope(), false));
				// A null result is treated as a request without a web-service operation and is
				// reported as a client fault.
				if (result == null) {
					answer.getSOAPBody().addFault(CLIENT, "The request holds no web-service operation");
				} else {
					answer.getSOAPBody().addDocument(XMLHelper.parseText(result, true));
				}
			} catch (FaultException x) {
				// The fault string is the exception's description, and the fault's detail is the
				// operation's own fault element.
				SOAPFault fault = answer.getSOAPBody().addFault(SERVER, x.getDescription());
				Node detail = x.getDomNode();
				// A Document node cannot be imported, so its root element is used instead; the
				// fault classes return the document node of their XMLBeans document.
				if (detail instanceof Document) {
					detail = ((Document) detail).getDocumentElement();
				}
				// importNode copies the detail into the answer's document, because a node owned by
				// another document cannot be appended directly.
				fault.addDetail().appendChild(answer.getSOAPPart().importNode(detail, true));
			} catch (SOAPException x) {
				// String.valueOf turns a null message into the text "null".
				answer.getSOAPBody().addFault(CLIENT, String.valueOf(x.getMessage()));
			} catch (Exception x) {
				LOG.error(x.getLocalizedMessage(), x);
				answer.getSOAPBody().addFault(SERVER, String.valueOf(x.getMessage()));
			}
		} catch (SOAPException x) {
			LOG.error(x.getLocalizedMessage(), x);
			// Without a message factory no envelope can be built, so only a bare HTTP 500 is sent.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		try {
			// SOAP 1.1 over HTTP answers a fault with status 500
			if (answer.getSOAPBody().hasFault()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			response.setContentType(OsmWebServicesConstant.MIME_CONTENT_TYPE);
			answer.writeTo(response.getOutputStream());
		} catch (SOAPException x) {
			// Write failures are rethrown as IOException to fit the signature of doPost.
			throw new IOException(x);
		}
	}

	private static MimeHeaders getMimeHeaders(HttpServletRequest request) {
		MimeHeaders headers = new MimeHeaders();
		// Each value of a repeated header is added on its own, so a multi-valued header keeps all
		// of its values.
		for (String name : Collections.list(request.getHeaderNames())) {
			for (String value : Collections.list(request.getHeaders(name))) {
				headers.addHeader(name, value);
			}
		}
		return headers;
	}
}
