/*
 * Builds a DOM tree of the order as the traversal walks it, leaving document creation, element
 * creation, appending and text nodes to subclasses. enterGroupNode creates an element, appends it
 * under currentParentElement and makes it the new parent; leaveGroupNode steps back to the DOM
 * parent, so calls must come in matched enter and leave pairs. visitValueNode appends a leaf
 * element holding either formatted text or, for one type code, the value parsed as an XML
 * fragment. Every element gets index, type, fallout and lock attributes.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorReferenceNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractDOMOrderVisitor extends AbstractConverterOrderVisitor implements OrderVisitor {

    private static final Log log = LogFactory.getLog(AbstractDOMOrderVisitor.class);

    /**
     * Element that new children are appended to; only enterGroupNode and leaveGroupNode move it.
     */
    private Element currentParentElement;

    private final Set<Long> deletedNodes = new HashSet<Long>();

    private final String namespaceUri;

    public AbstractDOMOrderVisitor(final DataFormatFactory formatFactory, final Map<Long, Collection<Long>> filteredNodes,
            final Map<Long, Collection<Long>> pivotNodes, String namespaceUri) throws ParserConfigurationException {
        super(formatFactory, filteredNodes, pivotNodes);
        // Runs after the superclass constructor but before namespaceUri is assigned, so
        // getNamespaceUri() still returns null while initDocument executes.
        initDocument();
        this.namespaceUri = namespaceUri;
    }

    protected abstract void initDocument() throws ParserConfigurationException;

    protected abstract Element createElement(final String name, final String namespaceUri, final ViewNode viewNode);

    protected abstract Element appendChildElement(Element parentElement, Element childElement);

    protected abstract Element addTextNode(Element parentElement, String text);

    public static void addIndexAttr(final ViewNode viewNode, final Element dataNode, final Long nodeIndex) {
        // nodeIndex must not be null, since toString is called on it; viewNode is not read.
        dataNode.setAttribute("index", nodeIndex.toString());
    }

    public static void addFalloutAttr(final VisitorGroupNode groupNode, final Element dataNode) {
        if (groupNode.isFallout()) {
            dataNode.setAttribute("isFallout", "true");
        }
    }

    /**
     * Writes the referenced node's index only for a reference node whose referenced info is set;
     * VisitorNodeInfo implements VisitorReferenceNode, so for it only the null check decides.
     */
    public static void addReferencedAttr(final VisitorGroupNode groupNode, final Element dataNode) {
        if (groupNode instanceof VisitorReferenceNode) {
            final VisitorReferenceNode referenceNode = (VisitorReferenceNode) groupNode;
            if (referenceNode.getReferencedNodeInfo() != null)
                dataNode.setAttribute("referencedIndex", referenceNode.getReferencedNodeInfo().getNodeIndex().toString());
        }
    }

    public static void addTypeAttr(final ViewNode viewNode, final Element dataNode) {
        if (viewNode.isRootComplexType()) {
            // Builds the type in {namespace}name form: namespace ns and name Order give {ns}Order;
            // only root complex-type nodes get it.
            final StringBuilder typeAndNsValue = new StringBuilder("{");
            typeAndNsValue.append(viewNode.getComplexTypeNamespace());
            typeAndNsValue.append("}");
            typeAndNsValue.append(viewNode.getComplexTypeName());

            dataNode.setAttribute("type", typeAndNsValue.toString());
        }
    }

    protected void addLockedAttr(final ViewNode viewNode, final VisitorGroupNode valueNode, final Element element) throws DOMException {
        if (isInstanceLocked(viewNode.getNodeID(), valueNode.getNodeIndex())) {
            element.setAttribute("instanceLocked", Boolean.TRUE.toString());
        }
    }

    /**
     * Attribute order is index, type, fallout, then instanceLocked; the referenced index is added
     * separately and only for non-root groups.
     */
    protected void addNodeAttributes(final ViewNode viewNode, final VisitorGroupNode valueNode, final Element element) throws DOMException {
        addIndexAttr(viewNode, element, valueNode.getNodeIndex());
        addTypeAttr(viewNode, element);
        addFalloutAttr(valueNode, element);
        addLockedAttr(viewNode, valueNode, element);
    }

    @Override
    public Action enterGroupNode(final ViewNode viewNode, final VisitorGroupNode valueNode) {
        Element dataNode;

        // The root gets a fixed element name and is not appended anywhere here; it only becomes
        // the current parent.
        if (viewNode.isRootNode()) {
            dataNode = createElement("_root", getNamespaceUri(), viewNode);
            addNodeAttributes(viewNode, valueNode, dataNode);

            currentParentElement = dataNode;

        } else {
            dataNode = createElement(viewNode.getMnemonic(), getNamespaceUri(), viewNode);
            addNodeAttributes(viewNode, valueNode, dataNode);
            addReferencedAttr(valueNode, dataNode);

            // Appends under the current parent, then the appended element becomes the parent for
            // the group's children until leaveGroupNode.
            dataNode = appendChildElement(currentParentElement, dataNode);

            currentParentElement = dataNode;

        }

        return Action.NEXT;

    }

    @Override
    public Action leaveGroupNode(final ViewNode viewNode, final Long nodeIndex) {

        currentParentElement = (Element) currentParentElement.getParentNode();

        return Action.NEXT;
    }

    /**
     * Value elements are appended but never become the current parent, so leaf values need no
     * leave call.
     */
    @Override
    public Action visitValueNode(final ViewNode viewNode, final VisitorValueNode valueNode) {

        Element dataNode = createElement(viewNode.getMnemonic(), getNamespaceUri(), viewNode);
        addNodeAttributes(viewNode, valueNode, dataNode);

        dataNode = appendChildElement(currentParentElement, dataNode);

        if (viewNode.isType(12)) {
            if (StringUtils.isBlank(valueNode.getValue().toString())) {
                //insert empty tag with attributes
            } else {
                try {
                    Document xmlDoc = XMLHelper.parseText(valueNode.getValue().toString(), true);
        
                    // The rewrite below runs only when this flag is true and the visitor writes
                    // the namespace compared against; that namespace is then both the rename
                    // target and the enclosing default.
                    boolean propagateEnclosingNSAsDefaultNamespace = MetaDataManager.getMetaData()
                            .getParameterAsBoolean("oracle.communications.ordermanagement.xmldatatype.propagate.enclosing.namespace");
                    if ("urn:com:metasolv:oms:xmlapi:1".equals(getNamespaceUri()) && propagateEnclosingNSAsDefaultNamespace) {
                        changeXMLDataTypeNamespace(xmlDoc, xmlDoc.getDocumentElement(), getNamespaceUri(), "urn:com:metasolv:oms:xmlapi:1");
                    }
        
                    // The fragment belongs to another Document, so it is adopted or imported into
                    // the output document before appendChildElement.
                    Node adoptedNode = XMLHelper.adoptOrImportNode(currentParentElement.getOwnerDocument(), xmlDoc.getDocumentElement());
                    appendChildElement(dataNode, (Element) adoptedNode);
        
                } catch (Exception x) {
                    // Unlike the formatting helpers, a parse or append failure here is logged and
                    // reported as HALT_ERROR instead of thrown.
                    String message = "Error serializing order data to xml. path[" + viewNode.getMnemonicPath().toString() + "]" + " value[" + valueNode.getValue() + "]";
                    log.error(message, x);
                    return Action.HALT_ERROR;
                }
            }

            return Action.NEXT;
        }

        dataNode = addTextNode(dataNode,  formatValueNode(viewNode, valueNode));

        return Action.NEXT;
    }
    
    protected String getNamespaceUri() {
        return namespaceUri;
    }
    
    /**
     * Renames elements without a namespace into the visitor's namespace, descending only below
     * elements that were renamed. An element that already has a namespace, or carries an xmlns
     * attribute, is left alone and its subtree is not visited; non-element nodes are skipped.
     * Example: an element a with child b, both without namespaces or attributes and with a
     * non-empty enclosing namespace, has a renamed, then b through the recursion.
     */
    private void changeXMLDataTypeNamespace(Document doc, Node node, String namespace, String enclosingDefaultNamespace) {
        
        String newDefaultNamespace = enclosingDefaultNamespace;
        boolean namespaceChanged = false;
        if(node.getNodeType() == Node.ELEMENT_NODE) {
            String nodeNamespace = node.getNamespaceURI();
            if(nodeNamespace == null) {
                
                // An element with attributes but no xmlns attribute is renamed whatever
                // enclosingDefaultNamespace holds.
                if (node.hasAttributes()) {
                    NamedNodeMap attrs = node.getAttributes();
                    Node attribute = attrs.getNamedItem("xmlns");
                    if (attribute == null) {
                        if (log.isDebugEnabled())
                            log.debug("Changing namespace for " + node.getNodeName()+" "+getNamespaceUri());
                        
                        doc.renameNode(node, getNamespaceUri(), node.getNodeName());
                        namespaceChanged = true;
                    } else {
                        newDefaultNamespace = attribute.getNodeValue();
                        if (log.isDebugEnabled())
                            log.debug("Changing default namespace to "+newDefaultNamespace);
                    }
                } else {
                    // An element with no attributes is renamed only when the enclosing default
                    // namespace is non-empty; the call site passes a fixed non-empty namespace and
                    // the recursion hands it on unchanged.
                    if (StringUtils.isNotEmpty(enclosingDefaultNamespace)) {
                        if (log.isDebugEnabled())
                            log.debug(node.getNodeName()+" node namespace changed to "+getNamespaceUri());
                        
                        doc.renameNode(node, getNamespaceUri(), node.getNodeName());
                        namespaceChanged = true;
                    }
                }
            }
        }

        if (namespaceChanged) {
            // apply to subnodes
            NodeList list = node.getChildNodes();
            for(int i = 0; i < list.getLength(); i++) {
                changeXMLDataTypeNamespace(doc, list.item(i), namespace, newDefaultNamespace);
            }
        }    
    }
}
