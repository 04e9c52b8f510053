/*
 * Builds the order view as a tree of SOAP elements, using a SOAPFactory that initDocument creates.
 * The enter and leave group callbacks track nesting depth, and createElement reads that depth.
 * Element namespaces come from the node's cartridge and view template. Complex-type nodes get
 * their prefix and namespace from the solution's NamespaceManager. Each element created at depth 0
 * is collected in results, which callers read through getResults after the walk. The format
 * methods render plain values, dateTimes and dates as text.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDataFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDateBuilder;
import org.w3c.dom.Element;

public class SOAPOrderVisitor  extends AbstractDOMOrderVisitor implements OrderVisitor  {
    Log LOG =
        LogFactory.getLog(SOAPOrderVisitor.class);
    private static final String NAMESPACE = "urn:oracle:names:ordermanagement:cartridge:";
    private static final String NAMESPACE_PREFIX = "osmc";

    /**
     * Set only by initDocument; createElement dereferences it, so initDocument must have run
     * before any element is created.
     */
    private SOAPFactory soapFactory;
    /**
     * Holds only the elements created while depth is 0, in creation order; nested elements are
     * never added here.
     */
    private final Collection<SOAPElement> results = new ArrayList<SOAPElement>();
    /**
     * Count of group nodes currently entered; 0 means createElement is building a top-level
     * element.
     */
    private long depth = 0;
    /**
     * Last computed element namespace, reused by later elements until the cartridge changes or a
     * view template supplies its own data namespace.
     */
    private String namespace;
    /**
     * Cartridge whose namespace is cached in namespace; -1 means no cartridge has been resolved
     * yet.
     */
    private long cartridgeID = -1;

    public SOAPOrderVisitor(DataFormatFactory formatFactory, Map<Long, Collection<Long>> filteredNodes,
                            Map<Long, Collection<Long>>pivotNodes, String namespaceUri) throws ParserConfigurationException {
        super(formatFactory, filteredNodes, pivotNodes,namespaceUri);
    }

    protected void initDocument() throws ParserConfigurationException {
        try {
            // Any SOAPException is rethrown as a ParserConfigurationException with the original as
            // its cause, matching the declared exception type.
            soapFactory = SOAPFactory.newInstance();
        } catch (SOAPException ex) {
            ParserConfigurationException pce = new ParserConfigurationException("Could not create SOAPFactory.");
            pce.initCause(ex);
            throw pce;
        }
    }

    public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode) {
        Action result = super.enterGroupNode(viewNode, groupNode);
        // Depth grows only when the base class accepts the group with NEXT, so a skipped group
        // does not count as a nesting level.
        if (result == Action.NEXT) {
            depth++;
        }
        return result;
    }

    public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex) {
        // Depth is decremented before the base class handles the leave.
        depth--;
        return super.leaveGroupNode(viewNode, nodeIndex);
    }

    protected Element createElement(String elementName, String orgNamespaceUri, ViewNode viewNode) {
        try {
            // At the top level, the namespace is derived from the first child node rather than
            // from this node.
            if (depth == 0) {

                // Example: cartridge mnemonic "Ord", version "1 .0" and view mnemonic "Main" give
                // "urn:oracle:names:ordermanagement:cartridge:Ord:1.0:view:Main", with whitespace
                // removed from the version and the tail XML-escaped.
                ViewNode childNode = viewNode.getChildren().get(0);
                if (childNode != null) {
                    cartridgeID = childNode.getCartridgeID();
                    CartridgeDef cartridge = MetaDataManager.getMetaData().getCartridge(cartridgeID);
                    namespace = NAMESPACE +
                            StringEscapeUtils.escapeXml(cartridge.getMnemonic() + ":" +
                                                        StringUtils.deleteWhitespace(cartridge.getVersion()) + ":view:" +
                                                        childNode.getViewTemplate().getMnemonic());
                }
            }
            //determine cartridge namespace
            //TODO: reconsider caching this to avoid metadata hits
            if (depth != 0 && viewNode.getCartridgeID() != cartridgeID) {
                // Below the top level, the namespace is rebuilt only when this node's cartridge
                // differs from the cached one. Siblings from the same cartridge therefore keep the
                // cached value.
                cartridgeID = viewNode.getCartridgeID();
                CartridgeDef cartridge = MetaDataManager.getMetaData().getCartridge(cartridgeID);
                namespace = NAMESPACE +
                        StringEscapeUtils.escapeXml(cartridge.getMnemonic() + ":" +
                                                    StringUtils.deleteWhitespace(cartridge.getVersion()) + ":view:" +
                                                    viewNode.getViewTemplate().getMnemonic());
            }
            // A data namespace declared on the view template replaces the computed namespace, and
            // it stays cached in the field for later elements.
            String viewNamespace = viewNode.getViewTemplate().getDataNamespace();
            if (viewNamespace != null) {
                namespace = viewNamespace;
            }
            ObjectHolder<SOAPElement> element = new ObjectHolder<SOAPElement>(null);

            // Nodes that are neither complex-type children nor complex-type roots get the fixed
            // "osmc" prefix with the cached namespace.
            if (!viewNode.isComplexTypeChildElement() &&
                !viewNode.isRootComplexType()) {

                element.setObject(soapFactory.createElement(elementName, NAMESPACE_PREFIX, namespace));
            } else {
                ObjectHolder<String> ePrefix = new ObjectHolder<String>(NAMESPACE_PREFIX);
                ObjectHolder<String> eNamespace = new ObjectHolder<String>(namespace);
                ObjectHolder<SolutionContext> sctx = new ObjectHolder<SolutionContext>(null);
                try {
                    // The complex-type namespace lookups run inside the node's solution context,
                    // which the finally block exits even when element creation fails.
                    sctx.setObject(SolutionContext.enterSolutionContext(viewNode.getCartridgeID()));
                    NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
                    Set<String> attrSet = new HashSet<String>();
                    // A complex-type child takes its prefix and namespace from its element
                    // context, and the declared prefix is recorded so a root declaration is not
                    // repeated.
                    if (viewNode.isComplexTypeChildElement()) {
                        String prefix =
                            namespaceMgr.getNamespacePrefixFromComplexTypeFullName(viewNode.getElementContext());
                        String namespaceUri =
                            namespaceMgr.getNamespaceFromComplexTypeFullName(viewNode.getElementContext());
                        ePrefix.setObject(prefix);
                        eNamespace.setObject(namespaceUri);
                        attrSet.add("xmlns:" + prefix);
                    }
                    element.setObject(soapFactory.createElement(elementName, ePrefix.getObject(),
                                                                eNamespace.getObject()));
                    if (viewNode.isRootComplexType()) {
                        // Example: namespace "urn:t" with type "Addr" and prefix "p" yields
                        // xmlns:p="urn:t", xsi:type="p:Addr" and type="{urn:t}Addr".
                        String prefix = namespaceMgr.getNamespacePrefix(viewNode.getComplexTypeNamespace());
                        String prefixAttr = "xmlns:" + prefix;
                        String schemaTypeValue = prefix + ":" + viewNode.getComplexTypeName();
                        String typeValue = "{" + viewNode.getComplexTypeNamespace() + "}" + viewNode.getComplexTypeName();
                        // The xmlns attribute is skipped when the child-element branch above
                        // already declared that prefix.
                        if (!attrSet.contains(prefixAttr)) {
                            element.getObject().setAttributeNS("http://www.w3.org/2000/xmlns/", prefixAttr,
                                                               viewNode.getComplexTypeNamespace());
                        }
                        element.getObject().setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                                                           schemaTypeValue);
                        element.getObject().setAttribute("type", typeValue);
                    }
                } finally {
                    SolutionContext.exitSolutionContext(sctx.getObject());
                }
            }
            if (depth == 0) {
                // Only top-level elements become results.
                results.add(element.getObject());

            }
            return element.getObject();
        } catch (SOAPException x) {
            // SOAPException is unchecked here so the visitor's callbacks need no throws clause;
            // the element name is kept in the message.
            throw new RuntimeException("Cannot create element[" + elementName + "]", x);
        }
    }

    protected Element appendChildElement(Element parentElement, Element childElement) {
        try {
            // Both arguments are cast to SOAPElement, so they must be elements produced by
            // createElement.
            return ((SOAPElement)parentElement).addChildElement((SOAPElement)childElement);
        } catch (SOAPException x) {
            throw new RuntimeException("Cannot add child[" + childElement.getNodeName() + "] to parent element[" +
                                       parentElement.getNodeName() + "]", x);
        }
    }

    protected SOAPElement addTextNode(Element parentElement, String text) {
        try {
            // The cast requires parentElement to be a SOAPElement.
            return ((SOAPElement)parentElement).addTextNode(text);

        } catch (SOAPException x) {
            throw new RuntimeException("Cannot add text node to element[" + parentElement.getNodeName() + "]", x);
        }

    }

    public Collection<SOAPElement> getResults() {
        // Returns the live collection itself, so it reflects every top-level element created so
        // far.
        return results;
    }

    protected String formatTextNode(XMLDataFormat formatter, Object value) {
        // The formatter is ignored; String.valueOf renders null as "null".
        return String.valueOf(value);
    }

    protected void formatTextNode(XMLDataFormat formatter, Object value, Appendable orderDataXML) {
        try {
            orderDataXML.append(String.valueOf(value));
        } catch (IOException e) {
            throw new RuntimeException (e);
        }
    }

    protected String formatDateTimeNode(Date value) {
        // GDate renders the instant in XML Schema dateTime text form.
        return new GDate(value).toString();
    }

    protected void formatDateTimeNode(Date value, Appendable orderDataXML) {
        try {
            orderDataXML.append(formatDateTimeNode(value));
        } catch (IOException e) {
            throw new RuntimeException (e);
        }
    }

    protected String formatDateNode(Date value) {
        GDateBuilder date = new GDateBuilder(value);
        // Clearing the time fields makes the text carry only the date part.
        date.clearTime();
        return date.toString();
    }

    protected void formatDateNode(Date value, Appendable orderDataXML) {
        try {
            orderDataXML.append(formatDateNode(value));
        } catch (IOException e) {
            throw new RuntimeException (e);
        }
    }

}
