package com.brivanex.oms.jsp.controller;

import com.brivanex.oms.jsp.processor.RequestProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract Request Controller class holding methods common to controllers.
 */
public abstract class AbstractRequestController {

    /** Logger */
    private static final Log LOG = LogFactory.getLog(AbstractRequestController.class);

    /**
     * Contains mappings used to find
     * the proper RequestProcessingStrategy for the
     * requested page.
     */
    protected Map urlMappings;
    
    /**
     * Take note of the location of URL mappings.
     * 
     * @param urlMappings Contains mappings used to find
     * the proper RequestProcessingStrategy for the
     * requested page.
     */
    public void init(Map urlMappings) {
        // The map is held by reference, not copied, so later changes to it are seen here; a null
        // map makes every lookup return null.
        this.urlMappings = urlMappings;
    }

    /** keeps track of request processors for module processing
     * removes the need to call ClassLoader.loadClass();
     */
    private final Map<String,Class<RequestProcessor>> requestProcessorClassMap =
            new ConcurrentHashMap<String,Class<RequestProcessor>>();

    /**
     * Finds the proper request processor(s) for the supplied URL.
     * @param url The url of the requested page
     * @return The appropriate request processor(s)
     */
    protected List getProcessors(String url) {
         RequestProcessor processor = null;
         URLMapping urlMapping = getURLMapping(url);
         List<RequestProcessor> processors = new ArrayList<RequestProcessor>();
         String requestProcessorClass = null;
         if (urlMapping != null) {
             requestProcessorClass = urlMapping.getRequestProcessor();
             if (urlMapping.useRequestProcessor()) {
                 try {
                     // The cache is keyed by class name and holds classes only; each call still
                     // builds a fresh processor instance.
                     Class<RequestProcessor> requestProcessorClassClass = requestProcessorClassMap.get(requestProcessorClass);
                     if (requestProcessorClassClass == null) {
                         // Two threads may both miss and load the same class; the second put just
                         // replaces an equal entry.
                         requestProcessorClassClass = (Class<RequestProcessor>) 
                          Thread.currentThread().getContextClassLoader()
                          .loadClass(requestProcessorClass);
                         requestProcessorClassMap.put(requestProcessorClass, requestProcessorClassClass);
                     }
                     processor = requestProcessorClassClass.newInstance();
                     processors.add(processor);
                 } catch (Exception ex) {
                     // A processor that fails to load or instantiate is logged and dropped, so the
                     // list may be empty or shorter than the mapping chain, and the forward below
                     // still runs.
                     LOG.error(ex.getMessage(), ex);
                 }
                 // Forwarding recurses with no cycle check, so mappings that forward to each other
                 // would recurse until the stack overflows. Processors come out in chain order,
                 // first the mapped one, then those of each forward.
                 if (urlMapping.useForwardURL()) {
                    processors.addAll(getProcessors(urlMapping.getForwardURL()));
                 }
             }
         }
         // Never null: an unknown URL, or a mapping with no request processor, gives an empty
         // list.
         return processors;
    }

    /**
     * Get the URLMapping for the given URL.
     * @return URLMapping for the given URL
     */
    protected URLMapping getURLMapping(String url) {
        // Unknown URLs and an uninitialised map both yield null rather than an exception.
        if (urlMappings != null && urlMappings.containsKey(url)) {
            return (URLMapping)urlMappings.get(url);
        } else {
            return null;
        }
    }
}
