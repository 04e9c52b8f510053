package oracle.communications.ordermanagement.util.dom.xml;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * Read-only attribute of an element. The value is given as any object and kept as its string
 * form, so Long.valueOf(5) gives "5" and Boolean.TRUE gives "true".
 */
public class BaseAttr extends AbstractNode implements Attr {

    private static final long serialVersionUID = -1306545294826520591L;

    private final Element ownerElement;
    private final String localName;
    private final String namespaceUri;
    private final String prefix;
    private final String value;

    /**
     * Attribute given by its qualified name. A name "p:local" is split into prefix and local
     * name; the namespace is known only for the reserved prefixes, so "xmlns:xsi" and "xmlns" are
     * namespace declarations and any other prefix leaves the namespace null.
     */
    public BaseAttr(Element ownerElement, String name, Object value) {
        // An attribute has no parent node; it is tied to its element only through ownerElement.
        super(null);
        this.ownerElement = ownerElement;
        int colon = name.indexOf(':');
        // colon > 0 keeps a name that starts with ':' whole, as the local name. Example:
        // "xsi:type" gives prefix "xsi", local name "type" and a null namespace.
        if (colon > 0) {
            this.prefix = name.substring(0, colon);
            this.localName = name.substring(colon + 1);
            if (XMLConstants.XMLNS_ATTRIBUTE.equals(this.prefix)) {
                this.namespaceUri = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
            } else if (XMLConstants.XML_NS_PREFIX.equals(this.prefix)) {
                this.namespaceUri = XMLConstants.XML_NS_URI;
            } else {
                this.namespaceUri = null;
            }
        } else {
            this.prefix = null;
            this.localName = name;
            // Among unprefixed names, only "xmlns", the default declaration, gets a namespace.
            this.namespaceUri = XMLConstants.XMLNS_ATTRIBUTE.equals(name) ? XMLConstants.XMLNS_ATTRIBUTE_NS_URI : null;
        }
        // A null value stays null rather than becoming the text "null".
        this.value = value != null ? value.toString() : null;
    }

    /**
     * Attribute given by local name, namespace and prefix, for example local name "osm", namespace
     * http://www.w3.org/2000/xmlns/ and prefix "xmlns" for the declaration xmlns:osm.
     */
    public BaseAttr(Element ownerElement, String localName, String namespaceUri, String prefix, Object value) {
        super(null);
        this.ownerElement = ownerElement;
        this.localName = localName;
        this.namespaceUri = namespaceUri;
        this.prefix = prefix;
        this.value = value != null ? value.toString() : null;
    }

    @Override
    public String getName() {
        // This is the qualified name, such as "xmlns:osm", or the local name alone when there is
        // no prefix.
        return getNodeName();
    }

    @Override
    public boolean getSpecified() {
        // Every attribute counts as explicitly given, never defaulted.
        return true;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public Element getOwnerElement() {
        return ownerElement;
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    @Override
    public boolean isId() {
        return false;
    }

    @Override
    public String getNodeValue() throws DOMException {
        return value;
    }

    @Override
    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    @Override
    public String getLocalName() {
        return localName;
    }

    @Override
    public String getNamespaceURI() {
        return namespaceUri;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    /**
     * An attribute has no parent node; its document is the one of its owner element.
     */
    @Override
    public Document getOwnerDocument() {
        return ownerElement != null ? ownerElement.getOwnerDocument() : null;
    }

    @Override
    public String getTextContent() throws DOMException {
        // Returns the value directly. The base class would join child text, and since an attribute
        // here has no children that would give "".
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "null".
        return getNodeName() + "=\"" + value + "\"";
    }
}
