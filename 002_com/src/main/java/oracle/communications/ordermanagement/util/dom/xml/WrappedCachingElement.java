/*
 * Presents an Element over another DOM node and keeps a built attribute map until a change clears
 * it. Attribute reads go through getAttributes. When the parent is an AbstractNode, that map holds
 * the element's own attributes plus namespace declarations copied from it and its element
 * ancestors. Otherwise the underlying element's map comes back without caching. Every attribute
 * setter, remover and id setter calls markCacheDirty before delegating, which also clears the
 * caches kept by WrappedCachingNode. Tag, schema-type and descendant lookups go straight to the
 * underlying element.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class WrappedCachingElement extends WrappedCachingNode implements Element {

    /**
     * Cached NamedNodeMap
     */
    private NamedNodeMap attributes = null;

    public WrappedCachingElement(Document ownerDocument, Node newParent, Node wrappedNode) {
        super(ownerDocument, newParent, wrappedNode);
    }

    /* (non-Javadoc)
     * @see oracle.communications.ordermanagement.util.dom.xml.WrappedCachingNode#markCacheDirty()
     */
    @Override
    protected void markCacheDirty() {
        // This field hides the parent's private field of the same name, so it must be cleared
        // here; the super call then clears the remaining caches.
        attributes = null;
        super.markCacheDirty();
    }

    /**
     * Collects every attribute whose prefix starts with "xmlns" from toNode, then from each
     * element ancestor, keeping any declaration already collected. The walk stops at a null or
     * non-element parent, such as the document.
     */
    private void getMissingNSDeclarations(BaseNamedNodeMap<Map<String, Attr>> nsAttributes, Node toNode) {

        NamedNodeMap attributes = toNode.getAttributes();

        if (attributes != null) {
            for (int counter = 0; counter < attributes.getLength(); counter++) {
                Attr attribute = (Attr) attributes.item(counter);
                // A null prefix, as on an unprefixed attribute, fails the first test. Since the
                // walk starts at toNode and climbs, a declaration on a nearer element wins over
                // one with the same namespace URI and local name higher up.
                if (attribute.getPrefix() != null && attribute.getPrefix().startsWith("xmlns")
                        && nsAttributes.getNamedItemNS(attribute.getNamespaceURI(), attribute.getLocalName()) == null) {
                    nsAttributes.setNamedItemNS(attribute);
                }
            }
        }

        // Each call climbs one parent, so the recursion depth equals the number of element
        // ancestors.
        if (toNode.getParentNode() != null && toNode.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
            getMissingNSDeclarations(nsAttributes, toNode.getParentNode());
        }
    }

    /**
     * Builds a fresh map on each call; getAttributes decides when to call it and keeps the result.
     */
    private BaseNamedNodeMap<Map<String, Attr>> getWrappedAttributes(Node actualNode) {
        BaseNamedNodeMap<Map<String, Attr>> nsAttributes = new BaseNamedNodeMap<Map<String, Attr>>(new HashMap<String, Attr>());

        NamedNodeMap toAttributes = actualNode.getAttributes();
        if (toAttributes != null) {
            for (int counter = 0; counter < toAttributes.getLength(); counter++) {
                Attr attribute = (Attr) toAttributes.item(counter);
                // XMLNS_ATTRIBUTE is "xmlns", so every attribute without that prefix, including
                // unprefixed ones, is added by namespace URI and local name.
                if (!StringUtils.equals(attribute.getPrefix(), XMLConstants.XMLNS_ATTRIBUTE)) {
                    nsAttributes.setNamedItemNS(attribute);
                } else if (StringUtils.isEmpty(attribute.getNamespaceURI())) {
                    nsAttributes.setNamedItem(attribute);
                }
            }
        }

        // Example with a namespace-aware parser: for b with xmlns:p="u" under a with xmlns:p="v"
        // xmlns:q="w", the first pass skips b's xmlns:p because it carries the XMLNS namespace.
        // This walk then adds b's xmlns:p, skips a's xmlns:p as already present, and adds a's
        // xmlns:q.
        getMissingNSDeclarations(nsAttributes, actualNode);

        return nsAttributes;
    }

    /**
     * @return wrapped element
     */
    private Element getActualElement() {
        return (Element) getActualNode();
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.Element#hasAttributes()
     */
    @Override
    public boolean hasAttributes() {
        // There may be attributes if and only if getAttributes().getLength() > 0
        // There's no point in caching a boolean if we force getAttributes() every time
        return getAttributes().getLength() > 0;
    }

    /**
     * @return NamedNodeMap containing all attributes
     */
    @Override
    public NamedNodeMap getAttributes() {
        if (attributes == null) {
            // Without an AbstractNode parent the underlying map is returned as is, so no ancestor
            // declarations are merged and this check runs again on every call.
            if (!(getParentNode() instanceof AbstractNode)) {
                return getActualElement().getAttributes();
            }

            // Kept until markCacheDirty sets the field back to null.
            attributes = getWrappedAttributes(getActualNode());
        }

        return attributes;
    }

    /**
     * Reads from the map getAttributes returns, so under an AbstractNode parent it can also reach
     * declarations copied from ancestors.
     */
    @Override
    public Attr getAttributeNode(String name) {
        return (Attr) getAttributes().getNamedItem(name);
    }

    @Override
    public boolean hasAttribute(String name) {
        return getAttributeNode(name) != null;
    }

    @Override
    public String getAttribute(String name) {
        // A missing attribute yields "", as does one whose value is empty; use hasAttribute to
        // tell the two apart.
        Attr attr = getAttributeNode(name);
        if (attr == null) {
            return "";
        }
        return attr.getNodeValue();
    }

    @Override
    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        // Same "" result for a missing attribute as getAttribute, looked up by namespace URI and
        // local name.
        Attr attr = getAttributeNodeNS(namespaceURI, localName);
        if (attr == null) {
            return "";
        }
        return attr.getNodeValue();
    }

    @Override
    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        return getAttributeNodeNS(namespaceURI, localName) != null;
    }

    @Override
    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        return (Attr) getAttributes().getNamedItemNS(namespaceURI, localName);
    }

    @Override
    public NodeList getElementsByTagName(String name) {
        // The list comes from the underlying element, so it holds unwrapped nodes, not
        // WrappedCachingElement instances.
        return getActualElement().getElementsByTagName(name);
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
        return getActualElement().getElementsByTagNameNS(namespaceURI, localName);
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return getActualElement().getSchemaTypeInfo();
    }

    @Override
    public String getTagName() {
        return getActualElement().getTagName();
    }

    @Override
    public void removeAttribute(String name) throws DOMException {
        // The cache is cleared before delegating, so if the call throws a DOMException the next
        // read still rebuilds from the underlying element.
        markCacheDirty();
        getActualElement().removeAttribute(name);
    }

    @Override
    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        markCacheDirty();
        getActualElement().removeAttributeNS(namespaceURI, localName);
    }

    @Override
    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        markCacheDirty();
        return getActualElement().removeAttributeNode(oldAttr);
    }

    @Override
    public void setAttribute(String name, String value) throws DOMException {
        markCacheDirty();
        getActualElement().setAttribute(name, value);
    }

    @Override
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
        markCacheDirty();
        getActualElement().setAttributeNS(namespaceURI, qualifiedName, value);
    }

    @Override
    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        markCacheDirty();
        return getActualElement().setAttributeNode(newAttr);
    }

    @Override
    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        markCacheDirty();
        return getActualElement().setAttributeNodeNS(newAttr);
    }

    @Override
    public void setIdAttribute(String name, boolean isId) throws DOMException {
        // The id setters clear the caches too, although they do not add or remove attributes.
        markCacheDirty();
        getActualElement().setIdAttribute(name, isId);
    }

    @Override
    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
        markCacheDirty();
        getActualElement().setIdAttributeNS(namespaceURI, localName, isId);
    }

    @Override
    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        markCacheDirty();
        getActualElement().setIdAttributeNode(idAttr, isId);
    }
}
