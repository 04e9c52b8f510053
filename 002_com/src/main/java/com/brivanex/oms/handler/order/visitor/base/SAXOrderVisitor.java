/*
 * Turns an order view tree into SAX events by acting both as a tree visitor and as an XMLReader,
 * so the output can be consumed through a SAXSource. A first traversal reaches the root group
 * node, tags it with this visitor as user data, records it as the root and skips it. parse then
 * walks the tree again from that recorded root through JBossOrderCacheManager.visitNode. The
 * enter, leave and visit callbacks turn each node into startElement, characters and endElement
 * calls on the content handler, reusing one attribute buffer. parse can also wrap the tree in a
 * GetOrder.Response element with header, remark and compensated task elements.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.handler.order.cache.jboss.JBossOrderCacheManager;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorReferenceNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.handler.viewremark.ViewRemarkHelper;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.XMLDataFormat;
import com.brivanex.oms.model.order.CompensatedTask;
import com.brivanex.oms.model.order.Order;
import com.brivanex.oms.model.order.Remark;
import com.brivanex.oms.model.order.dom.OrderElement;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;

import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.NamespaceManager;
import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2Impl;
import org.xml.sax.ext.DefaultHandler2;

public class SAXOrderVisitor extends AbstractConverterOrderVisitor implements XMLReader {

    private static final Log LOG = LogFactory.getLog(SAXOrderVisitor.class);

    /**
     * Shared no-op handler behind the DTD handler, entity resolver and error handler until a
     * caller replaces them; none of the three is invoked in this class.
     */
    private final DefaultHandler2 defaultHandler = new DefaultHandler2();

    /**
     * Receives every SAX event; it stays null until setContentHandler is called, and while it is
     * null parse emits nothing.
     */
    private ContentHandler contentHander;
    private DTDHandler dtdHandler = defaultHandler;
    private EntityResolver entityResolver = defaultHandler;
    private ErrorHandler errorHandler = defaultHandler;
    /**
     * Features and properties are only stored and read back; no name is checked or acted on here,
     * so setting an unknown one never fails.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final Map<String, Boolean> features = new HashMap<String, Boolean>();

    /**
     * Wired to this object as its XMLReader in the constructor, so a consumer of getSAXSource()
     * that drives the source's reader ends up calling parse here.
     */
    private final SAXSource saxSource = new SAXSource();
    private final Order order;
    /**
     * When true and an order is given, parse wraps the tree in a GetOrder.Response element with
     * header, remark and compensated task elements.
     */
    private final boolean includeGetOrderRootElement;
    private CompensatedTask compensatedTask;
    private final String userName;

    /**
     * Single attribute buffer reused for every element; each enter or visit callback clears it
     * before adding the node's attributes, so the content handler has to use the values during
     * startElement.
     */
    private final Attributes2Impl nodeAttributes = new Attributes2Impl();
    /**
     * Root recorded on the first visit of the root node; parse starts its traversal from this
     * pair, so that first visit has to happen before parse.
     */
    private ViewNode rootViewNode;
    private VisitorGroupNode rootVisitorGroupNode;

    public SAXOrderVisitor(DataFormatFactory formatFactory, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes) {
        // No GetOrder.Response wrapper, user name or order, so parse emits only the traversed
        // tree.
        this(formatFactory, filteredNodes, pivotNodes, false, null, null);
    }

    public SAXOrderVisitor(DataFormatFactory formatFactory, Map<Long, Collection<Long>> filteredNodes,
                           Map<Long, Collection<Long>> pivotNodes, boolean includeGetOrderRootElement, String userName, Order order) {
        super(formatFactory, filteredNodes, pivotNodes);
        saxSource.setXMLReader(this);
        this.includeGetOrderRootElement = includeGetOrderRootElement;
        this.userName = userName;
        this.order = order;
    }

    public SAXSource getSAXSource() {
        return saxSource;
    }

    @Override
    public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode) {
        String mnemonic;
        // Set SAX specific user data and avoid going through order tree twice
        if (viewNode.isRootNode()) {
            // A root whose user data is still null is being seen for the first time: it is tagged,
            // recorded as the traversal root and skipped, so nothing is written. Any later visit,
            // such as the one parse starts, finds the user data set and writes the root as an
            // element named _root.
            if (groupNode.getUserData() == null) {
                groupNode.setUserData(this);
                setRootViewNode(viewNode);
                setRootVisitorGroupNode(groupNode);
                return Action.SKIP;
            } else {
                mnemonic = "_root";
            }
        } else {
            mnemonic = viewNode.getMnemonic();
        }
        // Reset the shared buffer so attributes of the previous element do not carry over into
        // this one.
        getNodeAttributes().clear();
        addNodeAttributes(viewNode, groupNode, getNodeAttributes());
        try {
            // Complex type elements take a namespace and prefix from the namespace manager instead
            // of the default xmlapi namespace.
            if (viewNode.isComplexTypeChildElement() || viewNode.isRootComplexType()) {
                NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
                ObjectHolder<String> nsUri = new ObjectHolder<String>("urn:com:metasolv:oms:xmlapi:1");
                ObjectHolder<String> qName = new ObjectHolder<String>(mnemonic);
                // attrSet records the namespace declaration already handled by the child-element
                // branch, so the root-complex-type branch does not add the same xmlns:prefix
                // attribute again when both apply.
                Set<String> attrSet = new HashSet<String>();
                if (viewNode.isComplexTypeChildElement()) {
                    StringBuilder qNameBuilder = new StringBuilder();
                    // The element context names the complex type; its prefix gives a qualified
                    // name such as p:mnemonic for prefix p, while the local name stays the bare
                    // mnemonic.
                    String prefix = namespaceMgr.getNamespacePrefixFromComplexTypeFullName(viewNode.getElementContext());
                    String namespaceUri = namespaceMgr.getNamespaceFromComplexTypeFullName(viewNode.getElementContext());
                    qNameBuilder.append(prefix).append(":").append(mnemonic);
                    qName.setObject(qNameBuilder.toString());
                    nsUri.setObject(namespaceUri);
                    attrSet.add("xmlns:" + prefix);
                }
                // A root complex type declares its namespace and states its type twice: as
                // xsi:type with the prefixed name and as a plain type attribute in {namespace}name
                // form. For namespace urn:a, prefix a and type name Addr this gives
                // xmlns:a="urn:a", xsi:type="a:Addr" and type="{urn:a}Addr".
                if (viewNode.isRootComplexType()) {
                    String prefix = namespaceMgr.getNamespacePrefix(viewNode.getComplexTypeNamespace());
                    String prefixAttr = "xmlns:" + prefix;
                    String schemaTypeValue = prefix + ":" + viewNode.getComplexTypeName();
                    String typeValue = "{" + viewNode.getComplexTypeNamespace() + "}" + viewNode.getComplexTypeName();
                    if (!attrSet.contains(prefixAttr)) {
                        getNodeAttributes().addAttribute(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                                prefix,
                                prefixAttr,
                                "NMTOKEN",
                                viewNode.getComplexTypeNamespace());
                    }
                    getNodeAttributes().addAttribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
                            "type",
                            "xsi:type",
                            "NMTOKEN",
                            schemaTypeValue);
                    getNodeAttributes().addAttribute("", "type", "type", "NMTOKEN", typeValue);
                }
                getContentHandler().startElement(nsUri.getObject(), mnemonic, qName.getObject(),
                        getNodeAttributes());
            } else {
                getContentHandler().startElement("urn:com:metasolv:oms:xmlapi:1", mnemonic, mnemonic, getNodeAttributes());
            }
        } catch (SAXException e) {
            LOG.error(e.getMessage(), e);
            return Action.HALT_ERROR;
        }
        return Action.NEXT;
    }

    @Override
    public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex) {
        // Names and namespaces are derived the same way as in enterGroupNode so each end tag
        // matches its start tag; a root complex type without the child-element flag keeps the
        // default namespace and an unprefixed name.
        String mnemonic = viewNode.isRootNode() ? "_root" : viewNode.getMnemonic();
        try {
            if (viewNode.isComplexTypeChildElement()) {
                NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
                StringBuilder qNameBuilder = new StringBuilder();
                String prefix = namespaceMgr.getNamespacePrefixFromComplexTypeFullName(viewNode.getElementContext());
                String namespaceUri = namespaceMgr.getNamespaceFromComplexTypeFullName(viewNode.getElementContext());
                qNameBuilder.append(prefix).append(":").append(mnemonic);
                getContentHandler().endElement(namespaceUri, mnemonic, qNameBuilder.toString());
            } else {
                getContentHandler()
                        .endElement("urn:com:metasolv:oms:xmlapi:1", mnemonic, mnemonic);
            }
        } catch (SAXException e) {
            LOG.error(e.getMessage(), e);
            return Action.HALT_ERROR;
        }
        return Action.NEXT;
    }

    @Override
    public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode) {

        // Value nodes follow the same naming rule as group nodes: complex type children are
        // qualified with the prefix from their element context, and all others use the default
        // xmlapi namespace.
        NamespaceManager namespaceMgr = ComplexTypeNamespaceResolver.getInstance().getNamespaceManager();
        ObjectHolder<String> nsUri = new ObjectHolder<String>("urn:com:metasolv:oms:xmlapi:1");
        ObjectHolder<String> qName = new ObjectHolder<String>(viewNode.getMnemonic());
        if (viewNode.isComplexTypeChildElement()) {
            StringBuilder qNameBuilder = new StringBuilder();
            String prefix = namespaceMgr.getNamespacePrefixFromComplexTypeFullName(viewNode.getElementContext());
            String namespaceUri = namespaceMgr.getNamespaceFromComplexTypeFullName(viewNode.getElementContext());
            qNameBuilder.append(prefix).append(":").append(viewNode.getMnemonic());
            qName.setObject(qNameBuilder.toString());
            nsUri.setObject(namespaceUri);
        }

        try {
            getNodeAttributes().clear();
            addNodeAttributes(viewNode, valueNode, getNodeAttributes());
            getContentHandler().startElement(nsUri.getObject(), viewNode.getMnemonic(), qName.getObject(),
                    nodeAttributes);
        } catch (SAXException e) {
            LOG.error(e.getMessage(), e);
            return Action.HALT_ERROR;
        }

        // Ordinary values are formatted and sent as character data; the XML text type is instead
        // replayed as nested SAX events, so its markup comes out as elements rather than escaped
        // text.
        if (!viewNode.isType(12)) {
            String value = formatValueNode(viewNode, valueNode);
            try {
                getContentHandler().characters(value.toCharArray(), 0, value.length());
            } catch (SAXException e) {
                LOG.error(e.getMessage(), e);
                return Action.HALT_ERROR;
            }
        } else { //XML_TEXT_TYPE
            // A null or blank XML value yields an empty element and no parse attempt.
            if (valueNode.getValue() != null && StringUtils.isNotBlank(valueNode.getValue().toString())) {
                try {
                    OrderElement.sendXMLStringAsSAXEvents(getContentHandler(), valueNode.getValue().toString());
                } catch (Exception e) {
                    // The raw XML is logged on its own line after the message, which shows which
                    // value could not be converted.
                    LOG.error("Failed to process xml value type due to [" + e.getMessage() + "] xml value:" +
                            SystemUtils.LINE_SEPARATOR + valueNode.getValue(), e);
                    return Action.HALT_ERROR;
                }
            }
        }

        try {
            getContentHandler().endElement(nsUri.getObject(), viewNode.getMnemonic(), qName.getObject());
        } catch (SAXException e) {
            LOG.error(e.getMessage(), e);
            return Action.HALT_ERROR;
        }

        return Action.NEXT;
    }

    /**
     * The node index is written as an ID-typed attribute, and the IDREF-typed referencedIndex on
     * reference nodes carries such an index.
     */
    private void addIndexAttr(ViewNode viewNode, Attributes2Impl atts, Long nodeIndex) {
        atts.addAttribute("", "index", "index", "ID", nodeIndex.toString());
    }

    private void addFalloutAttr(VisitorGroupNode groupNode, Attributes2Impl atts) {
        if (groupNode.isFallout())
            atts.addAttribute("", "isFallout", "isFallout", "NMTOKEN", "true");
    }

    /**
     * Only reference nodes whose referenced node info is resolved get referencedIndex, holding
     * that node's index.
     */
    private void addReferencedAttr(VisitorGroupNode groupNode, Attributes2Impl atts) {
        if (groupNode instanceof VisitorReferenceNode) {
            VisitorReferenceNode referenceNode = (VisitorReferenceNode) groupNode;
            if (referenceNode.getReferencedNodeInfo() != null) {
                atts.addAttribute("", "referencedIndex", "referencedIndex", "IDREF", referenceNode
                        .getReferencedNodeInfo().getNodeIndex().toString());
            }
        }
    }

    /**
     * Attributes are appended in a fixed order: index, isFallout, instanceLocked, referencedIndex.
     * The flag attributes appear only when true, and nothing is cleared here, so callers clear the
     * buffer first.
     */
    private void addNodeAttributes(ViewNode viewNode, VisitorGroupNode valueNode, Attributes2Impl att) throws DOMException {
        addIndexAttr(viewNode, att, valueNode.getNodeIndex());
        addFalloutAttr(valueNode, att);
        addLockedAttr(viewNode, valueNode, att);
        addReferencedAttr(valueNode, att);
    }

    /**
     * Protected so subclasses can change how the lock flag is derived; the check uses the node ID
     * together with the instance index.
     */
    protected void addLockedAttr(ViewNode viewNode, VisitorGroupNode valueNode, Attributes2Impl atts) {
        if (isInstanceLocked(viewNode.getNodeID(), valueNode.getNodeIndex()))
            atts.addAttribute("", "instanceLocked", "instanceLocked", "NMTOKEN", "true");

    }

    @Override
    public ContentHandler getContentHandler() {
        return contentHander;
    }

    @Override
    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    @Override
    public EntityResolver getEntityResolver() {
        return entityResolver;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        Boolean result = features.get(name);
        if (result != null) {
            return result.booleanValue();
        }
        return false;
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return properties.get(name);
    }

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        // The InputSource is ignored because the events come from the order tree; without a
        // content handler the call does nothing.
        ContentHandler contentHandler = getContentHandler();
        if (contentHandler != null) {
            contentHandler.startDocument();
            // Unprefixed elements belong to the xmlapi namespace, the same URI used by the default
            // startElement calls.
            contentHandler.startPrefixMapping("", "urn:com:metasolv:oms:xmlapi:1");

            try {
                if (includeGetOrderRootElement && getOrder() != null) {
                    // The wrapper declares the xsi prefix so the xsi:type attributes on root
                    // complex types are bound; the attribute goes into the shared buffer, which
                    // each enter or visit callback clears before use.
                    getNodeAttributes().addAttribute(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xsi", "xmlns:xsi", "NMTOKEN",
                            XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
                    contentHandler.startElement("urn:com:metasolv:oms:xmlapi:1", "GetOrder.Response",
                            "GetOrder.Response", getNodeAttributes());
                    OrderElement.sendGetOrderHeaderElements(getOrder(), contentHandler);
                }

                // Starts the second pass from the recorded root; the root now has user data, so it
                // is written as _root.
                JBossOrderCacheManager.visitNode(getRootVisitorGroupNode(), getRootViewNode(), this);

                if (includeGetOrderRootElement && getOrder() != null) {
                    // Remarks are read only when the order reports any, through a helper built
                    // from the user info for the stored user name; its resources are released in
                    // finally whether or not loading succeeds.
                    if (getOrder().getRemarkCount() > 0) {
                        Collection<Remark> remarks = new ArrayList<Remark>();
                        ViewRemarkHelper viewRemarkHelper = new ViewRemarkHelper(MetaDataManager.getMetaData().getUserInfoManager().getUserInfo(userName), MetaDataManager.getMetaData(), order.getOrderId());
                        try {
                            viewRemarkHelper.processGetRemarks(remarks, MetaDataManager.getMetaData());
                            OrderElement.sendRemarkElements(getContentHandler(), remarks);
                        } catch (ProxyException px) {
                            // The rethrown ProxyException and SQLException reach the outer catch
                            // and, like every other exception here, are wrapped in a SAXException
                            // that keeps the message and cause.
                            throw px;
                        } catch (SQLException sqlx) {
                            throw sqlx;
                        } finally {
                            try {
                                viewRemarkHelper.closeResources();
                            } catch (ProxyException e) {
                                // failures while releasing resources are ignored
                            }
                        }
                    }
                    // Included only if setCompensatedTask was called before parse.
                    if (getCompensatedTask() != null) {
                        OrderElement.sendCompensatedTaskElements(getContentHandler(), getCompensatedTask());
                    }
                    contentHandler.endElement("urn:com:metasolv:oms:xmlapi:1", "GetOrder.Response", "GetOrder.Response");
                }
            } catch (Exception e) {
                throw new SAXException(e.getMessage(), e);
            }
            // These closing events run only when the body finished without an exception.
            contentHandler.endPrefixMapping("");
            contentHandler.endDocument();
        }

    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        // The system id is ignored; the output is the same as parse with an InputSource.
        parse((InputSource) null);
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        contentHander = handler;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
        dtdHandler = handler;
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {
        entityResolver = resolver;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    @Override
    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        features.put(name, Boolean.valueOf(value));
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        properties.put(name, value);
    }

    public CompensatedTask getCompensatedTask() {
        return compensatedTask;
    }

    public void setCompensatedTask(CompensatedTask compensatedTask) {
        this.compensatedTask = compensatedTask;
    }

    protected Order getOrder() {
        return order;
    }

    protected Attributes2Impl getNodeAttributes() {
        return nodeAttributes;
    }

    protected ViewNode getRootViewNode() {
        return rootViewNode;
    }

    protected void setRootViewNode(ViewNode rootViewNode) {
        this.rootViewNode = rootViewNode;
    }

    protected VisitorGroupNode getRootVisitorGroupNode() {
        return rootVisitorGroupNode;
    }

    protected void setRootVisitorGroupNode(VisitorGroupNode rootVisitorGroupNode) {
        this.rootVisitorGroupNode = rootVisitorGroupNode;
    }

    protected String getUserName() {
        return userName;
    }

    @Override
    protected String formatTextNode(XMLDataFormat formatter, Object value) {
        // Text values pass through unformatted; String.valueOf turns a null value into the text
        // null.
        return String.valueOf(value);
    }
}
