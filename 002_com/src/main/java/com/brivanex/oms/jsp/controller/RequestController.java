package com.brivanex.oms.jsp.controller;

import com.brivanex.oms.jsp.processor.RequestProcessor;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.jsp.util.RequestHelper;
import com.brivanex.oms.util.I18NResources;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.communications.ordermanagement.security.CSRFGuard;
import oracle.communications.ordermanagement.util.stats.ExecutionStats;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsCollector;
import oracle.communications.ordermanagement.util.stats.ExecutionStatsTimer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds all screen-related requests and applies proper
 * request processing.
 */
public class RequestController extends AbstractRequestController {

    /**
     * Reference to commons logger.
     */
    private static Log log = LogFactory.getLog(RequestController.class);

    /**
     * Timings are grouped by request type.
     */
    private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector("request", RequestController.class);

    /**
     * Take note of the location of URL mappings.
     */
    public void init(ServletContext context) {
        // The mappings come from the servlet context attribute "rmu"; if it is absent every
        // request has no processors.
        init((Map)context.getAttribute("rmu"));
    }
    
    /**
     * Process the specified HTTP request with the request processors mapped to
     * the request type, then run the flow handler of the mapping, if any, and
     * process the resulting request type.
     * @param request <HttpServletRequest>, The HTTP request for processing
     * @param requestType the request type to process
     * @exception Exception, if a system-level error occurs
     */
    private void processRequest(HttpServletRequest request, String requestType) throws Exception {

        ExecutionStatsTimer t = STATS.startTimer(requestType);
        
        // The CSRF check runs before any processor, so a rejected request changes nothing.
        if (isSecureRequest(requestType)) {
            CSRFGuard.validateRequest(request);
        }

        // Determine action to complete from content of request.
        List processors = getProcessors(requestType);

        Iterator iterate = processors.iterator();
        while (iterate.hasNext()) {
            RequestProcessor processor = (RequestProcessor) iterate.next();
            
            // store the user's time zone for request processing
            I18NResources.setThreadLocalTimeZone(RequestProcessorSupport.getUserPreferences(request).getTimeZone());
            
            if (log.isDebugEnabled()) {
                log.debug("Start process request for " +
                           processor.getClass().getName());
            }
            processor.processRequest(request);
            if (log.isDebugEnabled()) {
                log.debug("End process request for " +
                           processor.getClass().getName());
            }
        }
        // Makes sure a session exists before flow handlers and screens use it.
        request.getSession(true);
        request.setAttribute("destinationURL", requestType);
        URLMapping urlMapping = getURLMapping(requestType);

        if (urlMapping != null && urlMapping.useFlowHandler()) {
            FlowHandler handler = null;
            String flowHandlerString = urlMapping.getFlowHandler();
            // The flow handler is loaded and created fresh each time, without the cache used for
            // processors.
            handler = (FlowHandler) Thread.currentThread().getContextClassLoader()
            .loadClass(flowHandlerString).newInstance();
            handler.doStart(request);
            String flowResult = handler.processFlow(request);
            handler.doEnd(request);
            String resultUrl = urlMapping.getResultScreen(flowResult);

            // just do request processing again with new type if the request type doesn't equal resultUrl
            if (!requestType.equals(resultUrl)) {
                processRequest(request, resultUrl);
            }
        }
        // If processing throws, the timer is never stopped; a recursive call records its own
        // timing inside this one.
        t.stop();
    }

    private boolean isSecureRequest(String requestType) {
        boolean secure = false;
        try {
            URLMapping urlMapping = getURLMapping(requestType);
            if (urlMapping != null) {
                secure = urlMapping.isSecure();
            }
        } catch (Exception e) {
            log.error("Unable to determine if request type '" + requestType + "' is to be secured.", e);
            secure = true;
        }
        return secure;
    }

    /**
     * Process the specified HTTP request for the request type it carries.
     * @param request <HttpServletRequest>, The HTTP request for processing
     * @exception Exception, if a system-level error occurs
     */
    public void processRequest(HttpServletRequest request) throws Exception {
        // The request type is taken from the request itself.
        processRequest(request,RequestHelper.getRequestType(request));

    }
}
