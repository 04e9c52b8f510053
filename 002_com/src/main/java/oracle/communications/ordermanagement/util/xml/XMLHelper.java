package oracle.communications.ordermanagement.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers: document builders and parsing, text and child access, copying and moving nodes,
 * and serializing nodes to text.
 * <p>
 * The Boolean parser options (namespaceAware, validating, ignoreComments) may be null, which
 * leaves the factory's own setting in place. Serialized text never carries an XML declaration.
 */
public final class XMLHelper {

  /**
   * Class name of the DocumentBuilderFactory to use; null uses the name given by the
   * DocumentBuilderFactoryNameProvider, and if that gives none, the JAXP default factory.
   */
  private static volatile String documentBuilderFactoryName;

  private XMLHelper() {
  }

  /**
   * Sets the class name of the DocumentBuilderFactory used by getDocumentBuilder; null or blank
   * falls back to the provider's name or the JAXP default.
   */
  public static void setDocumentBuilderFactoryName(final String factoryName) {
    // Surrounding blanks are trimmed: " a.b.Factory " is stored as "a.b.Factory".
    documentBuilderFactoryName = (factoryName == null || factoryName.trim().length() == 0) ? null : factoryName.trim();
  }

  /**
   * @return a namespace-aware, non-validating document builder that keeps comments
   */
  public static DocumentBuilder getDocumentBuilder() {
    return getDocumentBuilder(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
  }

  public static DocumentBuilder getDocumentBuilder(final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments) {
    return getDocumentBuilder(getFactoryName(), namespaceAware, validating, ignoreComments);
  }

  /**
   * @param factoryName class name of the DocumentBuilderFactory to use; null uses the JAXP default
   */
  public static DocumentBuilder getDocumentBuilder(final String factoryName, final Boolean namespaceAware, final Boolean validating,
                                                   final Boolean ignoreComments) {
    // A new factory per call, so option settings never carry over between callers. A named factory
    // is loaded with this class's loader; a name that cannot be loaded throws
    // FactoryConfigurationError.
    final DocumentBuilderFactory factory = factoryName == null ? DocumentBuilderFactory.newInstance()
        : DocumentBuilderFactory.newInstance(factoryName, XMLHelper.class.getClassLoader());
    if (namespaceAware != null) {
      factory.setNamespaceAware(namespaceAware.booleanValue());
    }
    if (validating != null) {
      factory.setValidating(validating.booleanValue());
    }
    if (ignoreComments != null) {
      factory.setIgnoringComments(ignoreComments.booleanValue());
    }
    try {
      return factory.newDocumentBuilder();
    } catch (final ParserConfigurationException e) {
      throw new IllegalStateException("Cannot create a document builder from factory[" + factory.getClass().getName() + "]", e);
    }
  }

  private static String getFactoryName() {
    // The field is read once into a local, so a concurrent set cannot change the value between the
    // null check and the return.
    final String name = documentBuilderFactoryName;
    if (name != null) {
      return name;
    }
    // The provider is consulted on every call while no name is set, so its answer is never cached
    // here.
    final DocumentBuilderFactoryNameProvider provider = DocumentBuilderFactoryNameProviderFactory.getDocumentBuilderFactoryNameProvider();
    if (provider != null) {
      final String providedName = provider.getDocumentBuilderFactoryName();
      if (providedName != null && providedName.trim().length() > 0) {
        return providedName.trim();
      }
    }
    return null;
  }

  /**
   * Parses namespace-aware.
   */
  public static Document parseText(final CharSequence xml) throws SAXException {
    return parseText(xml, true);
  }

  public static Document parseText(final CharSequence xml, final boolean namespaceAware) throws SAXException {
    return parseText(xml, Boolean.valueOf(namespaceAware), Boolean.FALSE, Boolean.FALSE);
  }

  public static Document parseText(final CharSequence xml, final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments)
    throws SAXException {
    return parse(new InputSource(new StringReader(xml.toString())), namespaceAware, validating, ignoreComments);
  }

  public static Document parseText(final Reader xml, final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments)
    throws SAXException {
    return parse(new InputSource(xml), namespaceAware, validating, ignoreComments);
  }

  public static Document parse(final InputStream xml, final boolean namespaceAware) throws SAXException {
    return parse(xml, Boolean.valueOf(namespaceAware), Boolean.FALSE, Boolean.FALSE);
  }

  public static Document parse(final InputStream xml, final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments)
    throws SAXException {
    return parse(new InputSource(xml), namespaceAware, validating, ignoreComments);
  }

  /**
   * An I/O failure while reading the source is reported as a SAXException carrying it.
   */
  public static Document parse(final InputSource xml, final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments)
    throws SAXException {
    try {
      return getDocumentBuilder(namespaceAware, validating, ignoreComments).parse(xml);
    } catch (final IOException e) {
      throw new SAXException("Cannot read XML: " + e.getMessage(), e);
    }
  }

  /**
   * @return false if the text cannot be parsed
   */
  public static boolean isWellFormed(final String xml) {
    // Null is rejected before parsing. Parsing is namespace-aware, so "<a:b/>" with an undeclared
    // prefix counts as not well-formed.
    if (xml == null) {
      return false;
    }
    try {
      parseText(xml);
      return true;
    } catch (final SAXException e) {
      return false;
    }
  }

  /**
   * @return a SAX source reading the given characters with a namespace-aware parser
   */
  public static SAXSource getSAXSource(final Reader reader) throws SAXException {
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    // SAXParserFactory is not namespace-aware by default, and a transformer reading this source
    // needs namespaces.
    factory.setNamespaceAware(true);
    try {
      return new SAXSource(factory.newSAXParser().getXMLReader(), new InputSource(reader));
    } catch (final ParserConfigurationException e) {
      throw new SAXException("Cannot create a SAX parser: " + e.getMessage(), e);
    }
  }

  public static TransformerFactory getTransformerFactory() {
    return TransformerFactory.newInstance();
  }

  /**
   * @return true if the node has no child element
   */
  public static boolean isLeaf(final Node test) {
    // Only child elements count; an element holding just text or comments is a leaf.
    for (Node child = test.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return the local name of the node, also for a node built without namespace support (the
   *         part of the node name after the prefix)
   */
  public static String getLocalName(final Node node) {
    final String localName = node.getLocalName();
    if (localName != null) {
      return localName;
    }
    final String nodeName = node.getNodeName();
    final int colon = nodeName.indexOf(':');
    // Example: "osm:order" gives "order", and a name without a colon is returned whole.
    return colon < 0 ? nodeName : nodeName.substring(colon + 1);
  }

  /**
   * Text of an element or document: its direct text and CDATA children joined; of any other node:
   * its value. Null for a null node.
   */
  public static String getText(final Node node) {
    if (node == null) {
      return null;
    }
    if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE
        && node.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE) {
      return node.getNodeValue();
    }
    final StringBuilder text = new StringBuilder();
    // Only direct children are read: <a>x<b>y</b>z</a> gives "xz", and an element with no text
    // gives "".
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(child.getNodeValue());
      }
    }
    return text.toString();
  }

  /**
   * Replaces the direct text and CDATA children of an element by one text node (none for null
   * text); sets the value of any other node.
   */
  public static void setText(final String text, final Node node) {
    if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE) {
      node.setNodeValue(text);
      return;
    }
    Node child = node.getFirstChild();
    while (child != null) {
      // The next sibling is taken before removal, since a removed child no longer has one.
      // Comments and child elements stay in place.
      final Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        node.removeChild(child);
      }
      child = next;
    }
    addText(text, node);
  }

  /**
   * Appends a text node to the node; null text adds nothing.
   */
  public static void addText(final String text, final Node node) {
    if (text == null) {
      return;
    }
    // A document node has no owner document, so it creates the text node itself.
    final Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    node.appendChild(doc.createTextNode(text));
  }

  /**
   * @return the direct child elements of the parent, in document order
   */
  public static List<Element> getChildElements(final Element parent) {
    final List<Element> children = new ArrayList<Element>();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        children.add((Element) child);
      }
    }
    return children;
  }

  /**
   * @return the direct child elements of the parent whose local name is the given name
   */
  public static List<Element> getChildElements(final Element parent, final String name) {
    final List<Element> children = new ArrayList<Element>();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Matched by local name in any namespace, so both "osm:item" and "item" match "item".
      if (child.getNodeType() == Node.ELEMENT_NODE && getLocalName(child).equals(name)) {
        children.add((Element) child);
      }
    }
    return children;
  }

  /**
   * Appends a deep copy of the node to the new parent, importing it into the parent's document.
   *
   * @return the appended copy
   */
  public static Node copy(final Node element, final Node newParent) {
    final Document doc = getDocument(newParent);
    // Both branches copy deeply and leave the source node unchanged.
    final Node copy = doc == element.getOwnerDocument() ? element.cloneNode(true) : doc.importNode(element, true);
    return newParent.appendChild(copy);
  }

  /**
   * Detaches the node and appends it to the new parent, adopting it into the parent's document.
   *
   * @return the node as appended (an imported copy when it cannot be adopted)
   */
  public static Node move(final Node element, final Node newParent) {
    // Detaching first means the original also leaves its old parent when only an imported copy can
    // be appended.
    remove(element);
    return newParent.appendChild(adoptOrImportNode(getDocument(newParent), element));
  }

  /**
   * Detaches the node from its parent.
   *
   * @return the node
   */
  public static Node remove(final Node element) {
    final Node parent = element.getParentNode();
    // A node without a parent is returned unchanged.
    if (parent != null) {
      parent.removeChild(element);
    }
    return element;
  }

  /**
   * Moves the node into the document; when the document cannot adopt it (for example a node of
   * another DOM implementation), a deep copy is imported instead.
   *
   * @return the adopted node or the imported copy
   */
  public static Node adoptOrImportNode(final Document doc, final Node node) {
    if (node.getOwnerDocument() == doc) {
      // A node already in the document keeps its place and parent.
      return node;
    }
    Node result = null;
    try {
      result = doc.adoptNode(node);
    } catch (final RuntimeException e) {
      // a DOMException, or the RuntimeException of a DOM that does not implement adoptNode
      result = null;
    }
    // adoptNode returns null when it cannot adopt, as well as failing with an exception, so both
    // cases fall back to importing.
    if (result == null) {
      result = doc.importNode(node, true);
    }
    return result;
  }

  /**
   * @return a new document whose root is a deep copy of the node (of its root element when the
   *         node is a document)
   */
  public static Document copyToNewDocument(final Node node) {
    final Node source = node.getNodeType() == Node.DOCUMENT_NODE ? ((Document) node).getDocumentElement() : node;
    final Document doc = getDocumentBuilder().newDocument();
    // A node a document cannot hold as a child, such as a text or attribute node, fails on this
    // append with a DOMException.
    doc.appendChild(doc.importNode(source, true));
    return doc;
  }

  /**
   * Makes a DOM NodeList usable in an enhanced for loop.
   */
  public static Iterable<Node> toIterable(final NodeList nodeList) {
    return new Iterable<Node>() {
      @Override
      public Iterator<Node> iterator() {
        return new Iterator<Node>() {
          private int index = 0;

          @Override
          public boolean hasNext() {
            // A null list iterates as empty. The length is read on each step, so a live list that
            // shrinks during iteration ends early instead of failing.
            return nodeList != null && index < nodeList.getLength();
          }

          @Override
          public Node next() {
            if (!hasNext()) {
              throw new NoSuchElementException();
            }
            return nodeList.item(index++);
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  public static String prettyPrintXML(final String xml) throws SAXException {
    // Parsed without namespace support, and the serializer is also told not to fix up namespaces.
    return prettyPrintXML(xml, Boolean.FALSE);
  }

  /**
   * Pretty prints the text parsed with namespace support.
   */
  public static String prettyPrintXMLNS(final String xml) throws SAXException {
    return prettyPrintXML(xml, Boolean.TRUE);
  }

  public static String prettyPrintXML(final String xml, final Boolean includeNamespace) throws SAXException {
    return prettyPrintXML(new InputSource(new StringReader(xml)), includeNamespace);
  }

  public static String prettyPrintXML(final InputSource inputsource, final Boolean includeNamespace) throws SAXException {
    // includeNamespace is used twice: once as the parser's namespace awareness and once as the
    // serializer's namespaces parameter.
    final Document doc = parse(inputsource, includeNamespace, Boolean.FALSE, Boolean.FALSE);
    return prettyPrintXML(doc, includeNamespace);
  }

  public static String prettyPrintXML(final Node node) {
    return asXML(node, true);
  }

  public static String prettyPrintXML(final Node node, final Boolean includeNamespace) {
    return asXML(node, true, includeNamespace);
  }

  public static String prettyPrintXML(final NodeList nodeList) {
    return asXML(nodeList, true);
  }

  public static String asXML(final Element element) {
    return asXML(element, false);
  }

  public static String asXML(final Document doc) {
    return asXML(doc, false);
  }

  /**
   * @return the nodes of the list serialized one after the other
   */
  public static String asXML(final NodeList nodeList, final boolean indent) {
    final StringBuilder xml = new StringBuilder();
    for (int i = 0; i < nodeList.getLength(); i++) {
      // Nodes are joined without a separator: <a/> and <b/> give "<a/><b/>".
      xml.append(asXML(nodeList.item(i), indent));
    }
    return xml.toString();
  }

  /**
   * @return the nodes serialized one after the other
   */
  public static String asXML(final Collection<? extends Node> nodes, final boolean indent) {
    final StringBuilder xml = new StringBuilder();
    for (final Node node : nodes) {
      xml.append(asXML(node, indent));
    }
    return xml.toString();
  }

  public static String asXML(final Node node, final boolean indent) {
    return asXML(node, indent, null);
  }

  /**
   * @param includeNamespace whether the serializer declares the namespaces the node uses (namespace
   *          fixup); null keeps the serializer default, which declares them
   */
  public static String asXML(final Node node, final boolean indent, final Boolean includeNamespace) {
    return serialize(node, indent, includeNamespace, null);
  }

  /**
   * @param filter decides which nodes are written
   */
  public static String asXML(final Node node, final LSSerializerFilter filter) {
    return serialize(node, false, null, filter);
  }

  private static String serialize(final Node node, final boolean indent, final Boolean includeNamespace, final LSSerializerFilter filter) {
    // A null node gives null rather than an empty string.
    if (node == null) {
      return null;
    }
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      // the text itself, as the XQuery and XPath sources read from the text of model elements need
      // it (the DOM serializer writes no text node)
      return node.getNodeValue();
    }
    if (node instanceof NodeOverNodeInfo) {
      // Saxon's read-only DOM wrappers are written by Saxon, as the DOM serializer cannot read them
      final Properties properties = new Properties();
      properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      properties.setProperty(OutputKeys.INDENT, indent ? "yes" : "no");
      final StringWriter xml = new StringWriter();
      try {
        QueryResult.serialize(((NodeOverNodeInfo) node).getUnderlyingNodeInfo(), new StreamResult(xml), properties);
      } catch (final XPathException e) {
        // Reported as an LSException, the same unchecked type the DOM serializer uses for write
        // failures.
        throw new LSException(LSException.SERIALIZE_ERR, e.getMessage());
      }
      return xml.toString();
    }
    // The serializer comes from a builder of the configured factory, so it matches the configured
    // DOM implementation.
    final DOMImplementationLS ls = (DOMImplementationLS) getDocumentBuilder().getDOMImplementation().getFeature("LS", "3.0");
    final LSSerializer serializer = ls.createLSSerializer();
    final DOMConfiguration config = serializer.getDomConfig();
    // Every result starts directly with the node, so results can be concatenated or embedded.
    config.setParameter("xml-declaration", Boolean.FALSE);
    // Pretty printing and the namespaces parameter are optional in DOM LS, and setting an
    // unsupported value throws, so support is checked first.
    if (indent && config.canSetParameter("format-pretty-print", Boolean.TRUE)) {
      config.setParameter("format-pretty-print", Boolean.TRUE);
    }
    if (includeNamespace != null && config.canSetParameter("namespaces", includeNamespace)) {
      config.setParameter("namespaces", includeNamespace);
    }
    if (filter != null) {
      serializer.setFilter(filter);
    }
    return serializer.writeToString(node);
  }

  private static Document getDocument(final Node node) {
    // A document node has no owner document, so it is returned itself.
    return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
  }
}
