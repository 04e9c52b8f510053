/*
 * Makes a read-only DOM Document whose single child is an element view handed in through
 * setDocumentElement. The child list is swapped for a new BaseNodeList on each call and never
 * changed in place. Tag-name searches check the document element first, then add what that
 * element's own search returns. Calls that would create or import nodes throw NOT_SUPPORTED_ERR,
 * and setters throw NO_MODIFICATION_ALLOWED_ERR. Node names, sibling steps, text content and
 * namespace lookups come from AbstractNode; for example, a namespace lookup on the document is
 * passed on to the document element.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Document holding one element view as its document element. The document element is set after
 * construction, because it is usually built with this document as its parent. The document
 * creates no nodes: every create, import and adopt call fails with NOT_SUPPORTED_ERR.
 */
public class BaseDocument extends AbstractNode implements Document {

    private static final long serialVersionUID = -5712043346913707284L;

    /**
     * Stays null until setDocumentElement is called, and while it is null both tag-name searches
     * return an empty list.
     */
    private Element documentElement = null;
    /**
     * Starts as an empty list, so getChildNodes, hasChildNodes and getFirstChild work before any
     * document element is set.
     */
    private BaseNodeList children = new BaseNodeList();

    public BaseDocument() {
        // A document has no parent, so getParentNode returns null and getOwnerDocument is
        // overridden to return null.
        super(null);
    }

    /**
     * Makes the element the document element and the only child of this document, replacing any
     * element set before.
     */
    public void setDocumentElement(Element documentElement) {
        // A new list is built instead of clearing the old one, so a NodeList returned earlier by
        // getChildNodes keeps the content it had. A null element leaves the document with no
        // children.
        BaseNodeList newChildren = new BaseNodeList();
        if (documentElement != null) {
            newChildren.add(documentElement);
        }
        // The element's own parent is not set here, so its getParentNode and getOwnerDocument show
        // this document only if it was built with this document as its parent.
        this.documentElement = documentElement;
        this.children = newChildren;
    }

    @Override
    public Element getDocumentElement() {
        return documentElement;
    }

    @Override
    public NodeList getChildNodes() {
        // Because this is a BaseNodeList, AbstractNode's sibling navigation on the document
        // element takes the BaseNodeList branch rather than the isSameNode scan.
        return children;
    }

    @Override
    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    @Override
    public String getNodeValue() throws DOMException {
        return null;
    }

    @Override
    public String getLocalName() {
        // A document has no local name; getNodeName still returns "#document" because
        // AbstractNode's switch handles DOCUMENT_NODE before it reads the local name.
        return null;
    }

    /**
     * A document has no owner document.
     */
    @Override
    public Document getOwnerDocument() {
        return null;
    }

    @Override
    public DocumentType getDoctype() {
        return null;
    }

    @Override
    public DOMImplementation getImplementation() {
        return null;
    }

    /**
     * The document element itself when its tag name matches ("*" for all), then its matching
     * descendants.
     */
    @Override
    public NodeList getElementsByTagName(String tagname) {
        BaseNodeList result = new BaseNodeList();
        if (documentElement != null) {
            // A tagname that is not "*" must be non-null, because equals is called on it. For
            // example, "osm:Order" matches a document element whose tag name is "osm:Order", and
            // that element is placed first in the result.
            if ("*".equals(tagname) || tagname.equals(documentElement.getTagName())) {
                result.add(documentElement);
            }
            // DOM Element.getElementsByTagName returns descendants only, so the root is added
            // separately above and is not counted twice.
            addAll(result, documentElement.getElementsByTagName(tagname));
        }
        return result;
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        BaseNodeList result = new BaseNodeList();
        if (documentElement != null) {
            // StringUtils.equals treats two nulls as equal, so a null namespaceURI matches a
            // document element that has no namespace; "*" matches any namespace.
            boolean namespaceMatches = "*".equals(namespaceURI) || StringUtils.equals(namespaceURI, documentElement.getNamespaceURI());
            boolean nameMatches = "*".equals(localName) || StringUtils.equals(localName, documentElement.getLocalName());
            if (namespaceMatches && nameMatches) {
                result.add(documentElement);
            }
            addAll(result, documentElement.getElementsByTagNameNS(namespaceURI, localName));
        }
        return result;
    }

    /**
     * Copies the items in their order, so the result keeps the root first and then the descendants
     * in the element's order.
     */
    private static void addAll(BaseNodeList result, NodeList nodes) {
        for (int index = 0; index < nodes.getLength(); index++) {
            result.add(nodes.item(index));
        }
    }

    /**
     * No attribute of these views is an ID attribute, so no element is found by ID.
     */
    @Override
    public Element getElementById(String elementId) {
        return null;
    }

    @Override
    public Element createElement(String tagName) throws DOMException {
        // The trees here are built from element views and not through this document, so every
        // factory method below fails in the same way.
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public Text createTextNode(String data) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public Comment createComment(String data) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public CDATASection createCDATASection(String data) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public Attr createAttribute(String name) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public EntityReference createEntityReference(String name) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public Node adoptNode(Node source) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Operation not supported.");
    }

    @Override
    public String getInputEncoding() {
        return null;
    }

    @Override
    public String getXmlEncoding() {
        return null;
    }

    @Override
    public boolean getXmlStandalone() {
        return false;
    }

    @Override
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public String getXmlVersion() {
        // Fixed at "1.0"; setXmlVersion below cannot change it.
        return "1.0";
    }

    @Override
    public void setXmlVersion(String xmlVersion) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    /**
     * The views are read-only, so no operation is ever checked.
     */
    @Override
    public boolean getStrictErrorChecking() {
        return false;
    }

    @Override
    public void setStrictErrorChecking(boolean strictErrorChecking) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public String getDocumentURI() {
        return null;
    }

    @Override
    public void setDocumentURI(String documentURI) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public DOMConfiguration getDomConfig() {
        return null;
    }

    /**
     * Nothing to normalize in a read-only view.
     */
    @Override
    public void normalizeDocument() {
    }
}
