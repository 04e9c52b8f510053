/*
 * Handles one screen request. It runs a CSRF check when the mapping asks for one, then runs every
 * processor mapped to the request type and records that type in the session under destinationURL.
 * When the type's mapping names a flow handler, it runs that handler and calls itself again for
 * the screen that the flow result maps to. Timing goes to one static stats collector that all
 * instances share.
 */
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

public class RequestController extends AbstractRequestController {

	private static Log log = LogFactory.getLog(RequestController.class);
	private static final ExecutionStatsCollector STATS = ExecutionStats.getCollector("request", RequestController.class);

	public RequestController() {}

	/**
	 * The mapping table is read from the servlet context attribute rmu, so it must be stored there
	 * before this call.
	 */
	public void init(ServletContext context) {
		init((Map) context.getAttribute("rmu"));
	}

	private void processRequest(HttpServletRequest request, String requestType) throws Exception {
		ExecutionStatsTimer t = STATS.startTimer(requestType);
		// CSRF validation runs before any processor. A failure to read the mapping is treated as
		// "secure".
		if(isSecureRequest(requestType)){
			CSRFGuard.validateRequest(request);
		}
		List processors = getProcessors(requestType);
		for (Iterator iterate = processors.iterator(); iterate.hasNext(); ) {
			RequestProcessor processor = (RequestProcessor) iterate.next();
			// The user's time zone goes into the I18NResources thread-local setting before each
			// processor runs.
			I18NResources.setThreadLocalTimeZone(RequestProcessorSupport.getUserPreferences(request).getTimeZone());
			if (log.isDebugEnabled()) log.debug("Start process request for " + processor.getClass().getName());
			processor.processRequest(request);
			if (log.isDebugEnabled()) log.debug("End process request for " + processor.getClass().getName());
		}
		request.getSession(true).setAttribute("destinationURL",requestType);
		URLMapping urlMapping = getURLMapping(requestType);
		if (urlMapping != null && urlMapping.useFlowHandler())
		{
			FlowHandler handler = null;
			String flowHandlerString = urlMapping.getFlowHandler();

			// The handler class is named as a string in the mapping and loaded through the context
			// class loader. A fresh instance is made on every pass, and its start, process and end
			// calls run in that order.
			handler = (FlowHandler)
					Thread.currentThread().getContextClassLoader().
					loadClass(flowHandlerString).newInstance();
			handler.doStart(request);
			String flowResult = handler.processFlow(request);
			handler.doEnd(request);
			String resultUrl = urlMapping.getResultScreen(flowResult);
			// When the result screen differs from the current type, the whole sequence repeats for
			// it, including the CSRF check and processors, so destinationURL ends up holding the
			// last type processed.
			if (!requestType.equals(resultUrl)) processRequest(request,resultUrl);
		}
		t.stop();
	}
	
	private boolean isSecureRequest(String requestType){
		boolean secure = false;
		try{
			URLMapping urlMapping = getURLMapping(requestType);
			if(urlMapping != null){
				secure = urlMapping.isSecure();
			}
		}catch(Exception e){
			log.error("Unable to determine if request type '"+requestType+"' is to be secured.", e);
			secure = true;
		}
		return secure;		
	}

	public void processRequest (HttpServletRequest request) throws Exception {
		processRequest(request,RequestHelper.getRequestType(request));
	}

}
