package com.brivanex.oms.jsp.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads a request-mapping file into URL mappings, keyed by request type. The file lists one
 * url-mapping per request type:
 * <pre>
 * &lt;request-mappings&gt;
 *   &lt;url-mapping url="GetOrder.Request" screen="..." secure="false"&gt;
 *     &lt;request-processor&gt;com.brivanex.oms.jsp.xmlapi.GetOrderProcessor&lt;/request-processor&gt;
 *     &lt;forward-url&gt;next request type in the chain&lt;/forward-url&gt;
 *     &lt;flow-handler class="..."&gt;
 *       &lt;handler-result result="..." url="..."/&gt;
 *     &lt;/flow-handler&gt;
 *   &lt;/url-mapping&gt;
 * &lt;/request-mappings&gt;
 * </pre>
 * Only url is required. A mapping uses a request processor, a forward URL or a flow handler when
 * the element is present; the screen attribute and secure (CSRF check, default false) are
 * optional.
 */
public class ScreenFlowXMLDAO {

    private static final Log LOG = LogFactory.getLog(ScreenFlowXMLDAO.class);

    private static final String URL_MAPPING = "url-mapping";
    private static final String URL = "url";
    private static final String SCREEN = "screen";
    private static final String SECURE = "secure";
    private static final String REQUEST_PROCESSOR = "request-processor";
    private static final String FORWARD_URL = "forward-url";
    private static final String FLOW_HANDLER = "flow-handler";
    private static final String FLOW_HANDLER_CLASS = "class";
    private static final String HANDLER_RESULT = "handler-result";
    private static final String RESULT = "result";

    private ScreenFlowXMLDAO() {
    }

    /**
     * Loads the request mappings from the file at the given URL.
     * @param location the URL of the request-mapping file
     * @return the mappings keyed by request type (the url of each mapping)
     */
    public static Map<String, URLMapping> loadRequestMappings(String location) {
        Map<String, URLMapping> mappings = new HashMap<String, URLMapping>();
        try {
            Document doc = XMLHelper.parse(new InputSource(location), Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
            for (Element mapping : XMLHelper.getChildElements(doc.getDocumentElement(), URL_MAPPING)) {
                URLMapping urlMapping = createURLMapping(mapping);
                // Keyed by the url attribute; a later mapping with the same url replaces the
                // earlier one.
                mappings.put(mapping.getAttribute(URL), urlMapping);
            }
        } catch (Exception x) {
            // Any failure, including one bad mapping, discards every mapping, so the caller never
            // gets a partial map.
            LOG.error("Cannot load the request mappings from [" + location + "]", x);
            throw new IllegalArgumentException("Cannot load the request mappings from [" + location + "]", x);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loaded " + mappings.size() + " request mappings from [" + location + "]");
        }
        return mappings;
    }

    private static URLMapping createURLMapping(Element mapping) {
        String url = mapping.getAttribute(URL);
        // Gives null rather than an empty string when the attribute is absent.
        String screen = mapping.hasAttribute(SCREEN) ? mapping.getAttribute(SCREEN) : null;
        // Only "true", in any letter case, gives true; a missing or other value gives false.
        boolean secure = Boolean.parseBoolean(mapping.getAttribute(SECURE));

        String requestProcessor = getChildText(mapping, REQUEST_PROCESSOR);
        String forwardURL = getChildText(mapping, FORWARD_URL);

        String flowHandler = null;
        HashMap<String, String> resultMappings = new HashMap<String, String>();
        // With several flow-handler elements, the class of the last one wins while the results of
        // all are merged, a later result name replacing an earlier one.
        for (Element handler : XMLHelper.getChildElements(mapping, FLOW_HANDLER)) {
            flowHandler = handler.getAttribute(FLOW_HANDLER_CLASS);
            for (Element result : XMLHelper.getChildElements(handler, HANDLER_RESULT)) {
                resultMappings.put(result.getAttribute(RESULT), result.getAttribute(URL));
            }
        }

        // Each flag says only whether the element was present; an empty element still sets it,
        // with "" as its text.
        return new URLMapping(url, screen,
                              requestProcessor != null, flowHandler != null,
                              requestProcessor, flowHandler, resultMappings,
                              forwardURL != null, forwardURL, secure);
    }

    /**
     * The trimmed text of the first child element of that name, or null when there is none.
     */
    private static String getChildText(Element parent, String name) {
        List<Element> children = XMLHelper.getChildElements(parent, name);
        // Only the first child of that name is read; any further ones are ignored.
        return children.isEmpty() ? null : XMLHelper.getText(children.get(0)).trim();
    }
}
