package com.brivanex.oms.jsp.controller;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.jsp.xmlapi.InternalRequestProcessor;
import com.brivanex.oms.model.MetaDataManager;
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
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.ws.EntityManagementWSPortImpl;
import oracle.communications.ordermanagement.ws.OrderManagementWSPortImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Finds and applies all routing of requests found in the Core
 * system. This is the authority on request handling outside of
 * entity manipulation. Also, this class understands Core WS requests and
 * is able to process them.
 */
public class CoreRequestController extends AbstractRequestController {

    /** Logger */
    private static final Log LOG = LogFactory.getLog(CoreRequestController.class);

    /** Path to the location of the internal (WS) request mappings */
    private static final String XML_PROCESSORS_LOCATION =
            "META-INF/xmlrequestmappings.xml";

    /**
     * Instance holder
     */
    private static ThreadLocal<CoreRequestController> threadLocalController = initThreadLocalController();

    static {
        // setup refresh notification
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        // Without a registry no refresh listener is added, and the mappings loaded per thread stay
        // for the thread's life.
        if (refreshListenerRegistry != null) {
            refreshListenerRegistry.addListener(new RefreshListener() {
                @Override
                public void refresh() {
                    // Swapping in a new ThreadLocal makes every thread build a fresh controller,
                    // and so reload the mappings, on its next get; controllers held by the old
                    // ThreadLocal are simply no longer reached.
                    threadLocalController = initThreadLocalController();
                }
            });
        }
    }

    /**
     * Initializes the thread local controller
     */
    private static ThreadLocal<CoreRequestController> initThreadLocalController() {
        return new ThreadLocal<CoreRequestController>()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            protected synchronized CoreRequestController initialValue(){
                if(LOG.isDebugEnabled()){
                    LOG.debug("creating new thread local CoreRequestController");
                }
                CoreRequestController result = new CoreRequestController();

                // Mappings are read from the file on each thread's first use, not shared between
                // threads.
                result.init(loadXMLMappingInfo());
                return result;
            }
        };
    }
    /**
     * Load information about URL mappings
     */
    private static Map<String,URLMapping> loadXMLMappingInfo(){
        // If the resource is not on the context class loader, getResource returns null and
        // toString throws, so the controller cannot be created.
        URL xmlMappingURL = Thread.currentThread().getContextClassLoader().getResource(XML_PROCESSORS_LOCATION);
        return ScreenFlowXMLDAO.loadRequestMappings(xmlMappingURL.toString());
    }


    /**
     * Returns the controller of the current thread.
     */
    public static CoreRequestController getRequestController() {

        return threadLocalController.get();
    }

    /**
     * Instances are only created through getRequestController.
     */
    private CoreRequestController() {
    }


    /**
     * <p>Processes a WS request coming from the API.</p>
     * @param xmlRequest A Document in the XML request format
     * @param userInfo The User Information for this session
     */
    public String processRequest(Document xmlRequest, UserInfo userInfo)
    throws Exception {
    	// Not forced local and no new transaction.
    	return processRequest(xmlRequest, userInfo, false, false);
    }
    
    
    /**
     * <p>Processes a WS request coming from the API.</p>
     * @param xmlRequest A Document in the XML request format
     * @param userInfo The User Information for this session
     * @param requireNewTransaction whether the WS request is processed in a new transaction
     */
    public String processRequest(Document xmlRequest, UserInfo userInfo, boolean requireNewTransaction)
    throws Exception {
    	// forceLocalProcess is fixed to false here.
    	return processRequest(xmlRequest, userInfo, false, requireNewTransaction);
    }

    /**
     * <p>Processes a WS request coming from the API. Mapped request types are handed
     * to their internal request processors; otherwise order management and SOAP
     * requests are processed as WS requests.</p>
     * @param xmlRequest A Document in the XML request format
     * @param userInfo The User Information for this session
     * @param forceLocalProcess processes the request as a internal request
     * @param requireNewTransaction whether the WS request is processed in a new transaction
     */
    public String processRequest(Document xmlRequest, UserInfo userInfo,
                                 boolean forceLocalProcess, boolean requireNewTransaction) throws Exception {
        List<InternalRequestProcessor> processors = null;
        String requestType = xmlRequest.getDocumentElement().getLocalName();
        String response = null;
        // The local name is used as the mapping key; unlike the Source variant there is no
        // tag-name fallback, so a document built without namespace awareness may give a null key
        // and find no mapping.
        processors = getProcessors(requestType);

        if (CollectionUtils.isNotEmpty(processors)) {
            // Every processor in the chain runs, but only the last one's response is returned.
            for (InternalRequestProcessor processor : processors) {
                response = processor.processRequest(xmlRequest, userInfo, forceLocalProcess);
            }
        } else if ("http://xmlns.oracle.com/communications/ordermanagement".equals(xmlRequest.getDocumentElement().getNamespaceURI()) ||
                   "http://schemas.xmlsoap.org/soap/envelope/".equals(xmlRequest.getDocumentElement().getNamespaceURI())) {
            // Order management operations are tried before entity management ones.
            Node operationNode = OrderManagementWSPortImpl.getOperationNode(xmlRequest);
            if (operationNode != null) {
                // forceLocalProcess is not passed on to the WS ports; false is always sent.
                response = OrderManagementWSPortImpl.processWSRequest(operationNode, userInfo, false, requireNewTransaction);
            } else {
                operationNode = EntityManagementWSPortImpl.getOperationNode(xmlRequest);
                if (operationNode != null) {
                    response = EntityManagementWSPortImpl.processWSRequest(operationNode, userInfo, false, requireNewTransaction);
                } else {
                    // With no match the method returns null rather than failing; a document in any
                    // other namespace returns null with no warning.
                    LOG.warn("No processors found for request[" + requestType +
                                        "] from user[" + userInfo.getName() +
                                        "]");
                }
            }
        }

        return response;
    }

    /**
     * <p>Processes a internal request coming from the screen flow processing.</p>
     * @param request A screen flow request to process
     * @param userInfo The User Information for this session
     * @return the request response in the XML format
     */
    public String processRequest(Request request, UserInfo userInfo) throws Exception {
        List<InternalRequestProcessor> processors = getProcessors(request.getRequestName());
        String response = null;

        if (CollectionUtils.isNotEmpty(processors)) {
            for (InternalRequestProcessor processor : processors) {
                // As with the WS path, the last processor's response wins.
                response = processor.processRequestXMLResponse(request, userInfo);
            }
        } else {
            // An unmapped request gives null here, while processRequestSourceResponse throws
            // instead.
            LOG.warn("No processors found for request[" + request.getRequestName() + "] from user[" + userInfo.getName() + "]");
        }

        return response;
    }

    /**
     * <p>Processes a internal request coming from the screen flow processing.</p>
     *
     * @param request A screen flow request to process
     * @param userId The user id used to retrieve the user information data for this session
     * @param requestParameters Used to add custom parameters to the requests
     * @return the request response as a Source
     */
    public Source processRequestSourceResponse(Request request, String userId,
                                               Map<String, Object> requestParameters) throws Exception {
        UserInfo userInfo = MetaDataManager.getMetaData().getUserInfoManager().
                getUserInfo(userId);

        // The user info is looked up by id and the overload below does the work.
        return processRequestSourceResponse(request, userInfo, requestParameters);
    }

    /**
     * <p>Processes a internal request coming from the screen flow processing.</p>
     * @param request A screen flow request to process
     * @param userInfo The User Information for this session
     * @param requestParameters Used to add custom parameters to the requests
     * @return the request response as a Source
     */
    public Source processRequestSourceResponse(Request request, UserInfo userInfo,
                                               Map<String, Object> requestParameters) throws Exception {
        List<InternalRequestProcessor> processors = null;
        Source response = null;

        // Add all custom parameter to request
        if (MapUtils.isNotEmpty(requestParameters)) {
            // The request must be a BaseRequest, or the cast throws ClassCastException; parameters
            // are set before the processors run so they can read them.
            for (String paramName : requestParameters.keySet()) {
                Object paramValue = requestParameters.get(paramName);
                ((BaseRequest) request).setParameter(paramName, paramValue);
            }
        }

        processors = getProcessors(request.getRequestName());

        if (CollectionUtils.isNotEmpty(processors)) {
            for (InternalRequestProcessor processor : processors) {
                response = processor.processRequestSourceResponse(request, userInfo);
            }
        } else {
            // Unlike the String variant, a missing mapping is an error here.
            throw new OMSException("No processors found for request[" + request.getRequestName() + "] from user[" + userInfo.getName() + "]");
        }

        return response;
    }

    /**
     * <p>Processes a WS request coming from the API. It will be processed only if it's a internal
     * (Screen flow) request.</p>
     * @param xmlRequest A Document in the XML request format
     * @param userId The user id used to retrieve the user information data for this session
     * @param requestParameters Used to add custom parameters to the requests
     * @return the request response as a Source
     */
    public Source processRequestSourceResponse(Document xmlRequest, String userId,
                                               Map<String, Object> requestParameters) throws Exception {
        UserInfo userInfo = MetaDataManager.getMetaData().getUserInfoManager().
                getUserInfo(userId);

        return processRequestSourceResponse(xmlRequest, userInfo, requestParameters);
    }

    /**
     * <p>Processes a WS request coming from the API. It will be processed only if it's a internal
     * (Screen flow) request.</p>
     * @param xmlRequest A Document in the XML request format
     * @param userInfo The User Information for this session
     * @param requestParameters Used to add custom parameters to the requests
     * @return the request response as a Source
     */
    public Source processRequestSourceResponse(Document xmlRequest, UserInfo userInfo,
                                               Map<String, Object> requestParameters) throws Exception {
        List<InternalRequestProcessor> processors = null;
        String requestType = xmlRequest.getDocumentElement().getLocalName();
        Source response = null;

        // Fall back to the tag name when the document element reports no local name
        if (requestType == null) {
            // Documents parsed without namespace awareness report a null local name, so the tag
            // name, possibly prefixed, becomes the key.
            requestType = xmlRequest.getDocumentElement().getTagName();
        }

        processors = getProcessors(requestType);

        if (CollectionUtils.isNotEmpty(processors)) {
            for (InternalRequestProcessor processor : processors) {
                response = processor.processRequestSourceResponse(xmlRequest, userInfo, requestParameters);
            }
        } else if ("http://xmlns.oracle.com/communications/ordermanagement".equals(xmlRequest.getDocumentElement().getNamespaceURI()) ||
                   "http://schemas.xmlsoap.org/soap/envelope/".equals(xmlRequest.getDocumentElement().getNamespaceURI())) {
            String wsResponse = null;

            Node operationNode = OrderManagementWSPortImpl.getOperationNode(xmlRequest);
            if (operationNode != null) {
                // This path never asks for a new transaction.
                wsResponse = OrderManagementWSPortImpl.processWSRequest(operationNode, userInfo, false, false);
            } else {
                operationNode = EntityManagementWSPortImpl.getOperationNode(xmlRequest);
                if (operationNode != null) {
                    wsResponse = EntityManagementWSPortImpl.processWSRequest(operationNode, userInfo, false, false);
                } else {
                    LOG.warn("No processors found for request[" + requestType +
                                        "] from user[" + userInfo.getName() +
                                        "]");
                }
            }

            // A null or empty WS response leaves the result null rather than an empty Source.
            if (wsResponse != null && !wsResponse.equals("")) {
                Reader reader = new StringReader(wsResponse);

                response = new StreamSource(reader);
            }
        }

        return response;
    }
}
