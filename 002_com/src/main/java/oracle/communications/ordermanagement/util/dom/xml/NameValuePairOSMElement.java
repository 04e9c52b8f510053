package oracle.communications.ordermanagement.util.dom.xml;

import org.w3c.dom.Node;

/**
 * Extension of {@link NameValuePairNSElement} which is associated with the OSM specific namespace.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class NameValuePairOSMElement extends NameValuePairNSElement {
    /**
     * @param name
     *            element name
     * @param value
     *            value element associated with this element and expected as value of that element, should be usually a
     *            description element, string etc.
     * @param parent
     *            parent node in the DOM
     */
    @Deprecated
    public NameValuePairOSMElement(String name, Object value, Node parent) {
        // Fixes the namespace to the osm URI with no explicit namespace context.
        super(parent, name, AbstractOSMElement.OSM_NS_URI, value);
    }
}
