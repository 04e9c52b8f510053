package com.brivanex.oms.jsp.controller;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.xmlapi.InternalRequestProcessor;
import com.brivanex.oms.model.MetaDataManager;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import com.brivanex.oms.request.BaseRequest;
import com.brivanex.oms.request.Request;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.ws.EntityManagementWSPortImpl;
import oracle.communications.ordermanagement.ws.OrderManagementWSPortImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A request controller that abstracts common functionality between the OMS XML API and OMS Web Services API.
 */
public class CoreRequestController extends AbstractRequestController {

	private static final Log LOG = LogFactory.getLog(CoreRequestController.class);	
	private static final String XML_PROCESSORS_LOCATION = "META-INF/xmlrequestmappings.xml";

	/**
	 * Each thread gets its own controller, built lazily on its first call to getRequestController.
	 * The field is reassigned on refresh and is not volatile, so a thread can keep using the old
	 * ThreadLocal until it sees the new one.
	 */
	private static ThreadLocal<CoreRequestController> threadLocalController = initThreadLocalController();

	static {
		// The registry may be null, and then no refresh listener is added. Controllers already
		// built keep their mappings until the thread ends.
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null) {
			refreshListenerRegistry.addListener(new RefreshListener() {
				// Replacing the ThreadLocal drops every cached controller at once. Each thread
				// then reloads the mapping file on its next call.
				public void refresh() {
					// re-initialize the request controller
					threadLocalController = initThreadLocalController();
				}
			});
		}
	}

	private static ThreadLocal<CoreRequestController> initThreadLocalController() {
		return new ThreadLocal<CoreRequestController>() {
				// The lock is on this ThreadLocal instance, so threads build their controllers one
				// at a time and the mapping file is parsed once per thread.
				protected synchronized CoreRequestController initialValue() {
					if (LOG.isDebugEnabled()) {
						LOG.debug("creating new thread local CoreRequestController");
					}
					CoreRequestController result = new CoreRequestController();
					result.init(loadXMLMappingInfo());
					return result;
				}
			};
	}

	/**
	 * The mappings are read through the context class loader of the calling thread. If the
	 * resource is absent, getResource returns null and toString throws a NullPointerException.
	 */
	private static Map<String, URLMapping> loadXMLMappingInfo() {
		URL xmlMappingURL =
			Thread.currentThread().getContextClassLoader().getResource(XML_PROCESSORS_LOCATION);
		return ScreenFlowXMLDAO.loadRequestMappings(xmlMappingURL.toString());
	}

	public static CoreRequestController getRequestController() {
		return threadLocalController.get();
	}

	/**
	 * The constructor is private, so instances come only from the thread-local factory, which
	 * always calls init with the loaded mappings.
	 */
	private CoreRequestController() {
		super();
	}

	/**
	 * Process an XML request for the specified user.
	 * @param xmlRequest The XML request to be processed.
	 * @param userInfo The user for which the request is processed.
	 * @return The XML response of the request as a String. The root XML node of
	 * the response will be the result of appending the 'Response' suffix to the
	 * root XML node of the request. If no result, return null.
	 * @throws Exception
	 */
	public String processRequest(Document xmlRequest,
								 UserInfo userInfo)
		throws Exception {

		// This overload always runs without forcing a local processor and without a new
		// transaction.
		return processRequest(xmlRequest, userInfo, false, false);
	}
	
	/**
	 * Process an XML request for the specified user.
	 * @param xmlRequest The XML request to be processed.
	 * @param userInfo The user for which the request is processed.
	 * @param requireNewTransaction start new transaction
	 * @return The XML response of the request as a String. The root XML node of
	 * the response will be the result of appending the 'Response' suffix to the
	 * root XML node of the request. If no result, return null.
	 * @throws Exception
	 */
	public String processRequest(Document xmlRequest,
			UserInfo userInfo, boolean requireNewTransaction)
	throws Exception {
		// forceLocalProcess is always false here, and requireNewTransaction is passed through
		// unchanged.
		return processRequest(xmlRequest, userInfo, false, requireNewTransaction);
	}

	/**
	 * Process an XML request for the specified user.
	 * @param xmlRequest The XML request to be processed.
	 * @param userInfo The user for which the request is processed.
	 * @param forceLocalProcess Indicates whether the request should be processed by a local processor.
	 * @param requireNewTransaction start new transaction
	 * @return The XML response of the request as a String. The root XML node of
	 * the response will be the result of appending the 'Response' suffix to the
	 * root XML node of the request. If no result, return null.
	 * @throws Exception
	 */
	public String processRequest(Document xmlRequest,
								 UserInfo userInfo,
								 boolean forceLocalProcess,
								 boolean requireNewTransaction)
		throws Exception {

		// A document that no processor maps and that is in neither namespace below returns null
		// and logs nothing.
		String response = null;
		// The processor lookup uses the local name of the root element, so the namespace prefix
		// has no effect on it.
		String requestType = xmlRequest.getDocumentElement().getLocalName();
		List<InternalRequestProcessor> processors = getProcessors(requestType);
		if (CollectionUtils.isNotEmpty(processors)) {
			// Every mapped processor runs in list order, and only the last one's response is
			// returned.
			for (InternalRequestProcessor processor : processors) {
				response = processor.processRequest(xmlRequest, userInfo, forceLocalProcess);
			}
		} else {
			// Without a mapped processor, only documents in the order management namespace or in a
			// SOAP envelope go on to the web-service ports.
			if ("http://xmlns.oracle.com/communications/ordermanagement".equals(xmlRequest.getDocumentElement().getNamespaceURI()) ||
					"http://schemas.xmlsoap.org/soap/envelope/".equals(xmlRequest.getDocumentElement().getNamespaceURI())) {
				// The order management port is tried first. The entity management port is tried
				// only when the order port finds no operation node.
				Node operationNode = OrderManagementWSPortImpl.getOperationNode(xmlRequest);
				if (operationNode != null) {
					// The transaction flag is passed on, but forceLocalProcess is not. The port
					// call always receives false in its place.
					response = OrderManagementWSPortImpl.processWSRequest(operationNode, userInfo, false, requireNewTransaction);
				} else {
					operationNode = EntityManagementWSPortImpl.getOperationNode(xmlRequest);
					if (operationNode != null) {
						response = EntityManagementWSPortImpl.processWSRequest(operationNode, userInfo, false, requireNewTransaction);
					} else {
						LOG.warn("No processors found for request[" + requestType + "] from user[" + userInfo.getName() + "]");
					}
				}				
			}
		}
		return response;
	}

	/**
	 * Process a request for the specified user.
	 * @param request The request to be processed.
	 * @param userInfo The user for which the request is processed.
	 * @return The XML response of the request as a String. The root XML node of
	 * the response will be the result of appending the 'Response' suffix to the
	 * root XML node of the request. If no result, return null.
	 * @throws Exception
	 */
	public String processRequest(Request request,
								 UserInfo userInfo)
		throws Exception {

		String response = null;
		// This method does the same dispatch as the Document form, except it has no web-service
		// fallback. When no processor matches, it logs and returns null.
		List<InternalRequestProcessor> processors = getProcessors(request.getRequestName());
		if (CollectionUtils.isNotEmpty(processors)) {
			for (InternalRequestProcessor processor : processors) {
				response = processor.processRequestXMLResponse(request, userInfo);
			}			
		} else {
			LOG.warn("No processors found for request[" + request.getRequestName() +
					 "] from user[" + userInfo.getName() + "]");
		}
		return response;
	}
	
	/**
	 * Get response document by using Request Name as an argument
	 * 
	 * @param request    Request directly
	 * @param userId
	 * @param requestParameters    Request parameters
	 * 
	 * @return Response document
	 * 
	 * @throws Exception
	 */
	public Source processRequestSourceResponse(Request request, String userId, Map<String, Object> requestParameters)	throws Exception {
		return processRequestSourceResponse(request,
				MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userId),requestParameters);
	}

	/**
	 * Process a request for the specified user.
	 * @param request The request to be processed.
	 * @param userInfo The user for which the request is processed.
	 * @return A source object which represents the response of the request. 
	 * If no result, return null.
	 * @throws Exception
	 */
	public Source processRequestSourceResponse(Request request,
			UserInfo userInfo, Map<String, Object> requestParameters)
	throws Exception {

		Source response = null;
		// The parameters are copied onto the request before the processors run, and an existing
		// parameter with the same name is overwritten. The cast fails for any Request that is not
		// a BaseRequest.
		if(MapUtils.isNotEmpty(requestParameters)){
			for(String paramName: requestParameters.keySet()){
				Object paramValue = requestParameters.get(paramName);
				((BaseRequest)request).setParameter(paramName, paramValue);
			}
		}
		List<InternalRequestProcessor> processors = getProcessors(request.getRequestName());
		if (CollectionUtils.isNotEmpty(processors)) {
			for (InternalRequestProcessor processor : processors) {
				response = processor.processRequestSourceResponse(request, userInfo);
			}			
		} else {
			// This form throws an exception when no processor matches, where the String-returning
			// form only logs.
			throw new OMSException("No processors found for request[" + request.getRequestName() +
					 "] from user[" + userInfo.getName() + "]");
		}
		return response;
	}	
	
	/**
	 * Get response source by using Request Name as an argument
	 * 
	 * @param xmlRequest    request
	 * @param userId
	 * @param requestParameters    Request parameters
	 * 
	 * @return Response source
	 * 
	 * @throws Exception
	 */
	public Source processRequestSourceResponse(Document xmlRequest, String userId, Map<String, Object> requestParameters)	throws Exception {
		// The userId is resolved to a UserInfo before delegating. Any lookup failure comes from
		// the user info manager.
		return processRequestSourceResponse(xmlRequest,
				MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userId),requestParameters);
	}

	/**
	 * Process an XML request for the specified user.
	 * @param xmlRequest The XML request to be processed.
	 * @param userInfo The user for which the request is processed.
	 * @param requestParameters Map of parameters for the request.
	 * @return A source object which represents the response of the request. 
	 * If no result, return null.
	 * @throws Exception
	 */
	public Source processRequestSourceResponse(Document xmlRequest,
			UserInfo userInfo, Map<String, Object> requestParameters)
	throws Exception {

		Source response = null;
		String requestType = xmlRequest.getDocumentElement().getLocalName();
		List<InternalRequestProcessor> processors = getProcessors(requestType);
		if (CollectionUtils.isNotEmpty(processors)) {
			for (InternalRequestProcessor processor : processors) {
				response = processor.processRequestSourceResponse(xmlRequest, userInfo, requestParameters);
			}
		} else {
			// The fallback does not take requestParameters into account, and it always runs
			// without a new transaction.
			if ("http://xmlns.oracle.com/communications/ordermanagement".equals(xmlRequest.getDocumentElement().getNamespaceURI()) ||
					"http://schemas.xmlsoap.org/soap/envelope/".equals(xmlRequest.getDocumentElement().getNamespaceURI())) {
				String wsResponse = null;
				Node operationNode = OrderManagementWSPortImpl.getOperationNode(xmlRequest);
				if (operationNode != null) {
					wsResponse = OrderManagementWSPortImpl.processWSRequest(operationNode, userInfo, false, false);
				} else {
					operationNode = EntityManagementWSPortImpl.getOperationNode(xmlRequest);
					if (operationNode != null) {
						wsResponse = EntityManagementWSPortImpl.processWSRequest(operationNode, userInfo, false, false);
					} else {
						LOG.warn("No processors found for request[" + requestType + "] from user[" + userInfo.getName() + "]");
					}
				}
				// A null or empty web-service response leaves the result null rather than an empty
				// StreamSource.
				if (wsResponse != null && !wsResponse.equals("")) {
					Reader reader = new StringReader(wsResponse);
					response = new StreamSource(reader);
				}
			}
		}
		return response;
	}	
}
