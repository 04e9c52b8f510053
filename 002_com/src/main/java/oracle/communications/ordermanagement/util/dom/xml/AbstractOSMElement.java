/*
 * Models a read-only element in the OSM namespace: its prefix is "osm", its node name is "osm:"
 * joined to the local name given at construction, and it reports a single attribute, the xmlns:osm
 * declaration bound to OSM_NS_URI. getAttributes, getAttributeNode, getAttribute and hasAttribute
 * all answer from that one declaration, so they agree with each other.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import org.apache.commons.collections4.map.SingletonMap;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@SuppressWarnings("deprecation")
public abstract class AbstractOSMElement extends AbstractElement {
    
    public static final String OSM_NS_PREFIX = "osm";
    
    public static final String OSM_NS_URI = "http://xmlns.oracle.com/communications/ordermanagement/model";
    
    private static final String OSM_NS_ATTR = "xmlns:" + OSM_NS_PREFIX;
    
    private final Attr osmAttr = new BaseAttr(this, OSM_NS_PREFIX, "http://www.w3.org/2000/xmlns/", "xmlns", OSM_NS_URI);
    
    private final NamedNodeMap attributes = new com.brivanex.oms.model.order.dom.BaseNamedNodeMap(new SingletonMap<String, Node>(OSM_NS_ATTR, osmAttr));
    
    private final String nodeName;
    private final String localName;
    
    public AbstractOSMElement(Node parentNode, String localName) {
        super(parentNode);
        this.localName = localName;
        // The name is fixed once here; for example a local name of "order" gives the node name
        // "osm:order".
        this.nodeName = getPrefix() + ":" + this.localName;
    }
    
    @Override
    public String getLocalName() {
        return localName;
    }
    
    @Override
    public String getNamespaceURI() {
        return OSM_NS_URI;
    }
    
    @Override
    public String getNodeName() {
        return nodeName;
    }
    
    @Override
    public String getPrefix() {
        return OSM_NS_PREFIX;
    }
    
    @Override
    public NamedNodeMap getAttributes() {
        return attributes;
    }
    
    @Override
    public Attr getAttributeNode(String name) {
        // Only the namespace declaration is known; every other name yields null rather than an
        // empty string.
        if(OSM_NS_ATTR.equals(name)) {
            return osmAttr;
        }
        return null;
    }
    
    @Override
    public boolean hasAttributes() {
        // True because the namespace declaration attribute is always present.
        return true;
    }
    
    @Override
    public boolean hasAttribute(String name) {
        return OSM_NS_ATTR.equals(name);
    }
    
    @Override
    public String getAttribute(String name) {
        if(OSM_NS_ATTR.equals(name)) {
            return OSM_NS_URI;
        }
        return null;
    }
}
