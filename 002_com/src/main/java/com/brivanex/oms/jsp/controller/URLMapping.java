package com.brivanex.oms.jsp.controller;

import java.util.HashMap;

/**
 * Represents an URL mapping. AN URL mapping handles strategies for request processing and flow processing.
 */
public class URLMapping {

    // ---------------- internal ----------------
    private final String url;
    private final boolean useRequestHandler;
    private final boolean useFlowHandler;
    private final String flowHandler;
    private final String requestHandler;
    /**
     * Not copied, so the caller's map is shared with this mapping.
     */
    private final HashMap<String,String> resultMappings;
    private final String screen;
    
    // request mapping forward to specified URL
    private final boolean useForwardURL;
    private final String forwardURL;
    
    private final boolean secure;
    

    /**
     * Construct a URL mapping.
     * @param screen
     * @param useRequestHandler does it uses a request handler
     * @param useFlowHandler does it uses a flow handler
     * @param requestHandler the request handler class name, null if it doesn't use a request handler
     * @param flowHandler the flow handler class name, null if it doesn't use a flow handler
     * @param resultMappings contains mapping data when executing a flow handler, object empty or null if no mapping available
     */
    public URLMapping(String url,
                      String screen,
                      boolean useRequestHandler, 
                      boolean useFlowHandler, 
                      String requestHandler, 
                      String flowHandler, 
                      HashMap<String,String> resultMappings,
                      boolean useForwardURL,
                      String forwardURL,
                      boolean secure) {
        this.url = url;
        this.flowHandler = flowHandler;
        this.requestHandler = requestHandler;
        this.useRequestHandler = useRequestHandler;
        this.useFlowHandler = useFlowHandler;
        this.resultMappings = resultMappings;
        this.screen = screen;
        this.useForwardURL = useForwardURL;
        this.forwardURL = forwardURL;
        this.secure = secure;
    }
    
    public boolean useForwardURL() {
        return useForwardURL;
    }

    /**
     * Does it uses a flow handler.
     * @return true if the flow needs to be handled
     */
    public boolean useFlowHandler() {
        return useFlowHandler;
    }

    /**
     * Does it uses a request handler.
     * @return true if the request needs to be handled
     */
    public boolean useRequestProcessor() {
        return useRequestHandler;
    }

    /**
     * Return a request handler string, or <code>null</code> if it doesn't use one
     * @return the request handler name or null
     */
    public String getRequestProcessor() {
        return requestHandler;
    }

    /**
     * Return a flow handler string, or <code>null</code> if it doesn't use one
     * @return the flow handler name or null
     */
    public String getFlowHandler() {
        return flowHandler;
    }
    
    /**
     * Return the request handler forwarding URL
     * @return the forward URL or null
     */
    public String getForwardURL() {
        return forwardURL;
    }
    

    /**
     * Return the Screen name associated with URL
     * @return Screen name or null
     */
    public String getScreen() {
        return screen;
    }

    /**
     * Return the result screen for the given key.
     * @param key
     * @return result flow screen
     */
    public String getResultScreen(String key) {
        // Null mappings and unknown keys both give null.
        if (resultMappings != null) {
            return resultMappings.get(key);
        } else {
            return null;
        }
    }

    /**
     * Return the result mappings object.
     * @return result mappings
     */
    public HashMap<String,String> getResultMappings() {
        return resultMappings;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * secure and screen are left out of this text.
     */
    @Override
    public String toString() {
        return "[URLMapping: " +
               "url=" + url +
               ", useRequestHandler=" + useRequestHandler +
               ", useFlowHandler=" + useFlowHandler +
               ", requestHandler=" + requestHandler +
               ", flowHandler=" + flowHandler +
               ", useForwardURL=" + useForwardURL +
               ", forwardURL=" + forwardURL +
               ", resultMappings=" + resultMappings + "]";
    }

}
