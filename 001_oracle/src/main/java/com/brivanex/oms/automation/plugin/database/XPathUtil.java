package com.brivanex.oms.automation.plugin.database;

import oracle.communications.ordermanagement.util.Validate;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for providing utility methods for use with XPath expressions on DOM documents.
 */
public final class XPathUtil {
    
    private static final String INDEX_ATTR = "index";
    
    /**
     * Upward path building stops below this tag, so a _root element itself never appears in a
     * built path.
     */
    private static final String ROOT_TAG = "_root";
    
    private XPathUtil() {
        // prevent instantiation
    }
    
    /**
     * Returns the XPath expression with any leading '/' character removed.  Will also trim the argument before
     * removing leading '/' character.
     * @param xPath the XPath expression to process; may be null
     * @return the XPath expression with a leading '/' character removed; 
     *      the same value as the argument if the argument does not have a leading '/' character;
     *      null if the XPath expression is null
     */
    public static String trimLeadingSlash(String xPath) {
        if (xPath == null) {
            return null;
        }
        final String trimmed = xPath.trim();
        final String path;
        if (trimmed.startsWith("/")) {
            // A lone "/" becomes the empty string, which callers such as createElementFromPath and
            // BindPath reject through Validate.notEmpty.
            if (trimmed.length() == 1) {
                path = "";
            } else {
                path = trimmed.substring(1);
            }
        } else {
            // Without a leading slash the argument is returned exactly as given, including any
            // surrounding whitespace.
            path = xPath;
        }
        return path;
    }
    
    /**
     * Compiles the expression once so it can be evaluated many times; a syntax error surfaces as
     * JaxenException.
     */
    public static XPath createXPath(String expr) throws JaxenException {
        return new NoNamespaceDOMXPath(expr);
    }
    
    /**
     * Return an XPath to the given context.  Returned XPath includes the path up to (but excluding) any "_root"
     * ancestor, including the context index attribute values, e.g.:
     * <pre>
     *     /order/target[@index='1']/customer/name[@index='99']
     * </pre> 
     * @param context the context from which to create the xpath; may not be null
     * @return an xpath to the given context, including context index attributes
     */
    static String getOMSPath(Element context) {
        return getPath(context, true);
    }
    
    /**
     * Return an XPath to the given context.  Returned XPath includes the path up to (but excluding) any "_root"
     * ancestor, excluding context index attribute values, e.g.:
     * <pre>
     *     /order/target/customer/name
     * </pre> 
     * @param context the context from which to create the xpath; may not be null
     * @return an xpath to the given context, excluding context index attributes
     */
    static String getPath(Element context) {
        return getPath(context, false);
    }
    
    /**
     * Creates the element represented by the given path in a new document.
     * @param path the xpath at which to create the Element; must not be null
     * @param value the value to be bound to the element; may be null
     * @return the newly created root element of the path
     */
    static Element createElementFromPath(String path, String value) {
        final String trimmed = trimLeadingSlash(path);
        Validate.notEmpty(trimmed, "Empty/null path [{0}] is illegal.", new Object[] {path});
        // Example: "/order/target/name" trims to "order/target/name" and splits into three names,
        // giving order > target > name with the value as text of name.
        final String[] elements = trimmed.split("/");
        Element element = null;        
        // A path such as "//" trims to "/", which splits into an empty array, so no document is
        // built and null is returned.
        if (elements.length > 0) {
            final Document doc = XMLHelper.getDocumentBuilder().newDocument();
            element = doc.createElement(elements[0]);
            Element currentElement = element;
            for (int i = 1; i < elements.length; i++) {
                final Element child = doc.createElement(elements[i]);
                currentElement.appendChild(child);
                currentElement = child;
            }
            if (value != null) {
                currentElement.appendChild(doc.createTextNode(value));
            }
        }
        return element;
    }
    
    /**
     * Determines the root context of the given document.  For a GetOrder.Response of the OMS XML API, the first
     * "_root" child of the document element is the root context; otherwise the document element is.
     * @param doc the doc for which to determine root context
     * @return the root context element
     */
    static Element getRootContext(Document doc) {
        final Element docElem = doc.getDocumentElement();
        final Element context;
        // getTagName returns the qualified name, so a prefixed document element does not match;
        // both the name and the namespace must match.
        if ("GetOrder.Response".equals(docElem.getTagName()) 
                && "urn:com:metasolv:oms:xmlapi:1".equals(docElem.getNamespaceURI())) {
            // Only the first _root child is used as the context; any later _root children are
            // ignored.
            context = XMLHelper.getChildElements(doc.getDocumentElement(), "_root").get(0);
        } else {
            context = docElem;
        }
        return context;
    }
    
    /**
     * Returns the "value" of an Element or Attribute typically returned from an XPath evaluation.  In the case of an
     * Element, the text value of the Element will be returned.  In the case of an Attribute, the attribute value will
     * be returned.  Any other class will be returned "as is".
     * @param node the node for which to get the value 
     * @return either a String or the original node object
     */
    static Object getValue(Object node) {
        final Object value;
        if (node instanceof Element) {
            Element elem = (Element) node;
            value = XMLHelper.getText(elem);
        } else if (node instanceof Attr) {
            Attr attr = (Attr) node;
            value = attr.getValue();
        } else {
            value = node;
        }
        return value;
    }
    
    /**
     * Return an XPath to the given context.  Returned XPath includes the path up to (but excluding) any "_root"
     * ancestor, optionally including the context index attribute values.
     * @param context the context from which to create the xpath; may not be null
     * @param includeContextIndex if true, any context index attributes will be included in the returned XPath
     * @return an xpath to the given context
     */
    private static String getPath(Element context, boolean includeContextIndex) {
        Validate.notNull(context, "Passed element is null.");
        Element currentContext = context;
        // The path is built leaf-first by prepending each step. Example: name under customer under
        // target yields "/target/customer/name".
        StringBuffer pathBuf = new StringBuffer();
        while (currentContext != null) {
            StringBuffer elemBuf = new StringBuffer();
            elemBuf.append("/").append(currentContext.getTagName());
            if (includeContextIndex) {
                String dmIdx = currentContext.getAttribute(INDEX_ATTR);
                if (!"".equals(dmIdx)) {
                    elemBuf.append("[@index='").append(dmIdx).append("']");
                }
            }
            pathBuf.insert(0, elemBuf.toString());
            Node parentNode = currentContext.getParentNode();
            // The walk ends at the first non-Element parent (the Document) or on reaching a _root
            // parent, whichever comes first.
            if (parentNode instanceof Element) {
                currentContext = (Element) parentNode;
                if (ROOT_TAG.equals(currentContext.getTagName())) {
                    currentContext = null;
                }
            } else {
                currentContext = null;
            }
        }
        return pathBuf.toString();
    }
}
