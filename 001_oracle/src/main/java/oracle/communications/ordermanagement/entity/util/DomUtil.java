package oracle.communications.ordermanagement.entity.util;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.entity.exception.impl.EntityManagerErrorCode;
import oracle.communications.ordermanagement.util.ThreadLocalMap;

import org.apache.xmlbeans.XmlObject;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Utility class for processing XML nodes
 *
 */
public final class DomUtil {

  /**
   * Namespace URI reserved for xmlns attribute declarations.
   */
  public final static String XML_NS_URI = "http://www.w3.org/2000/xmlns/";

  public final static String XML_XSI_URI =
    "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * Bound to the "osm" prefix in every compiled XPath, so expressions can write osm:Name.
   */
  public final static String OSM_NS_URI =
    "http://xmlns.oracle.com/communications/ordermanagement";

  public final static String EMPTY_NS_URI = "";

  private DomUtil() {
    super();
  }


  // Per-thread cache of compiled XPath objects, keyed by expression
  private static  Map<String, XPath> THREAD_LOCAL_XPATH_CACHE = 
        new ThreadLocalMap<String, XPath>();

  /**
   * Shared by every cached XPath; only the "osm" prefix is declared, so any other prefix in an
   * expression cannot be resolved.
   */
  private static final SimpleNamespaceContext NS_CTX;

  static {
    SimpleNamespaceContext ctx =
      new SimpleNamespaceContext();
    ctx.addNamespace("osm", OSM_NS_URI);
    NS_CTX = ctx;
  }

  /**
   * Returns one Node from the xml Node passed by parameter by processing the XPath expression
   * @param node
   * @param xpath
   * @return
   * @throws EntityManagerException
   */
  public static final Node getSingleNode(Node node, String xpath) throws EntityManagerException {
    // A Document is swapped for its document element so expressions are evaluated from the root
    // element rather than from the document node.
    Node root = node;
    if (node.getNodeType() == Node.DOCUMENT_NODE) {
      root = ((Document)node).getDocumentElement();
    }
    XPath xPath = null;
    try {
      xPath = getXPath(xpath, true);
      // Returns null when nothing matches; with several matches only the first in document order
      // is returned.
      return (Node)xPath.selectSingleNode(root);
    } catch (JaxenException ex) { 
      // Evaluation failures are reported as invalid data, with the failing expression in the
      // message.
      throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to select by path " + xpath);
    }
  
  }

  /**
   * Returns a list of Nodes from the xml Node passed by parameter by processing the XPath expression
   * @param node
   * @param xpath
   * @return
   * @throws EntityManagerException
   */
  public static final List<Node> getNodeList(Node node, String xpath) throws EntityManagerException {
    // Same root handling as getSingleNode, so both methods resolve the same expression from the
    // same starting node.
    Node root = node;
    if (node.getNodeType() == Node.DOCUMENT_NODE) {
      root = ((Document)node).getDocumentElement();
    }
    XPath xPath = null;
    try {
      xPath = getXPath(xpath, true);
      // An empty list, not null, comes back when nothing matches.
      return  xPath.selectNodes(root);
    } catch (JaxenException ex) { 
      throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to select by path " + xpath);
    }
  
  }


  /**
   * Returns an XPath object from the xpath expression. It is checked if the XPath object already exists in the
   * cache. If the object doesn't exist in the cache it is created, and when cacheXPath is true it is stored
   * in the cache for later inquiries.
   * @param xpath
   * @param cacheXPath
   * @return
   * @throws EntityManagerException
   */
  public static final XPath getXPath(String xpath, boolean cacheXPath) throws EntityManagerException {
    // The cache is per thread, so a compiled XPath is only reused by the thread that built it.
    // With cacheXPath false, a new expression is compiled on every call, but an entry already
    // cached is still returned.
    try {
      XPath xPath = THREAD_LOCAL_XPATH_CACHE.get(xpath);
      if (xPath == null) {
        xPath = new DOMXPath(xpath);
        // Set before caching, so every cached entry resolves the "osm" prefix.
        xPath.setNamespaceContext(NS_CTX);
        if (cacheXPath) {
          THREAD_LOCAL_XPATH_CACHE.put(xpath, xPath);
        }
      }
      return xPath;
    } catch (JaxenException ex) {
      // Only syntax errors reach here; the message names the expression that failed to compile.
      throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", 
        "Failed to initate vpath " + xpath);
    }
  
  }

  /**
   * Re-parses the bean's XML into a new namespace-aware DOM, so changes to the result do not touch
   * the bean. Any parse or I/O error is reported as invalid data.
   */
  public static final <T extends XmlObject> Document getNewDocumentNode(T type) throws EntityManagerException {
    DocumentBuilder builder = getDocumentBuilder(true);
    Document out = null;
    try {
      out =
          builder.parse(type.newInputStream());
    } catch (Exception ex) {
      throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(), "", "Failed to parse document");
    }
    return out;
  
  }

  /**
   * Deep-imports the node into a new Document, making it the document element, and returns that
   * copy. The copy is independent of the source tree. The node must be an element, since it
   * becomes the root.
   */
  public static final Node copyEntityNode(Node entity) throws EntityManagerException {

    DocumentBuilder builder = getDocumentBuilder(true);
    Document newDoc = builder.newDocument();
    Node copied = newDoc.importNode(entity, true);
    newDoc.appendChild(copied);
    return newDoc.getDocumentElement();
  }


  /**
   * A new factory is created on every call, so builders are never shared between threads.
   */
  public static final DocumentBuilder getDocumentBuilder(boolean namespaceAware) throws EntityManagerException {
    DocumentBuilderFactory documentBuilderFactory =
      DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setNamespaceAware(namespaceAware);
    try {
      // Do not resolve external entities
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      return documentBuilderFactory.newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      throw new EntityManagerException(EntityManagerErrorCode.GENERIC_ERROR.getErrCode(), "", "Failed to initiate new document builder");
    }
  
  }

  /**
   * Moves every element of the subtree into the given namespace and sets the given prefix on it.
   * @param node
   * @param prefix
   * @param namespace
   */
  public static final void renameNamespaceRecursive(Node node,
                                                    String prefix,
                                                    String namespace) {
    // Only elements are renamed; text, comment and other child nodes are only walked. The local
    // name is kept and only the namespace and prefix change.
    Document document = node.getOwnerDocument();
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      // renameNode may return a different node than the one passed in; the following setPrefix and
      // child walk use the returned node.
      node = document.renameNode(node, namespace, node.getNodeName());
      node.setPrefix(prefix);
    }
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      DomUtil.renameNamespaceRecursive(list.item(i), prefix, namespace);
    }
  
  }


  /**
   * Matches by tag name as written, prefix included, anywhere below the element.
   */
  public static final void removeNode(Element element, String localName)  {   
    NodeList nodeList = element.getElementsByTagName(localName);
    if (nodeList != null && nodeList.getLength() > 0) {
      // The list is live and shrinks as each node is removed, so the index stays at 0 and item 0
      // is always the next match.
      for (int i = 0; i < nodeList.getLength(); i--, i++) {        
        Node oldChild = nodeList.item(i);
        oldChild.getParentNode().removeChild(oldChild);
      }    
    }
  
  }
  
  /**
   * Removes all the occurrences of a node with the local name passed by parameter
   * @param type
   * @param localName
   */
  public static final <T extends XmlObject> void removeNode(T type,
                                                           String localName)  {   
    // Only direct children of the document element are checked, whichever node inside the document
    // the bean points to.
    Element doc = type.getDomNode().getOwnerDocument().getDocumentElement();
    NodeList nodeList = doc.getChildNodes();
    if (nodeList != null && nodeList.getLength() > 0) {
      for (int i = 0; i < nodeList.getLength(); i++) {        
        Node oldChild = nodeList.item(i);
        // Compared by qualified node name and ignoring case, so "osm:Foo" does not match "Foo".
        if (oldChild != null && oldChild.getNodeName().equalsIgnoreCase(localName)) {
          oldChild.getParentNode().removeChild(oldChild);
          // The child list is live, so removing a node moves the next one into slot i; stepping
          // back keeps it from being skipped.
          i--;
        }
      }    
    }    
  
  }

    
  /**
   * Returns the tag name from the XPath passed by parameter. An example of Tagname is osm:com_metas_rs_Service and 
   * example of xpath lokks like this: /osm:com_metas_rs_CustomFieldData/osm:com_metas_rs_ServiceId.
   * It uses the convention that the local name of the tagname is after the last "/"
   * @param path
   * @return
   */

  public static final String getTagNameFromPath (String path) {
    // For "/osm:A/osm:B" this gives "osm:B". A path without "/" is returned unchanged, since
    // lastIndexOf gives -1.
    return path.substring(path.lastIndexOf("/") + 1);
  
  }
  
  /**
   * Returns the loal name from the Tagname passed by parameter. 
   * The tagname should have an prefix using the following pattern prefix:LocalName
   * @param tagName
   * @return
   */
  public static final String getLoalNameFromTagName (String tagName) {
    if (tagName.contains(":")) {
      // For "osm:B" this gives "B". Only the text after the last colon is kept.
      return tagName.substring(tagName.lastIndexOf(":") + 1); 
    } else {
      return tagName;
    }
  
  }

  /**
   * Evaluates an Xpath expression for the Node passed as parameter
   * @param node
   * @param xpath
   * @return
   * @throws EntityManagerException
   */
  public static Object evaluateXpathExpression(Node node, String xpath) throws EntityManagerException {    
    XPath xPath = getXPath(xpath, true);
    Object result = null;
    try {
      // The result type depends on the expression: a node list, string, number or boolean.
      result = xPath.evaluate(node);
    } catch (JaxenException ex) {
      throw new EntityManagerException(EntityManagerErrorCode.INVALID_DATA_ERROR.getErrCode(),  "", "Failed to evaluate path " + xpath);
    }
    return result;  
  }
  
  /**
   * Remove the specified attribute from the XML subtree. No exception is thrown
   * In any case
   * @param element
   * @param attributeName
   */
  public static void removeAttribute (Element element, String attributeName) {
    // Children are handled before the element itself; only element children are followed. An
    // attribute that is absent is skipped without error.
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element childElement = (Element)node;
        removeAttribute(childElement, attributeName);
      }
    }
    if (element.hasAttribute(attributeName)) {
      element.removeAttribute(attributeName);
    }
  
  }


  /**
   * @param localname
   * @return
   */
  public static String getNamespaceUnawareXpath (String localname) {
    // The local name is inserted unquoted, so a name containing an apostrophe breaks the
    // expression. Only root elements match.
    return "/*[local-name() = '" + localname + "']"; // namespace independent expression 
  
  }

  /**
   * Converts a path of plain element names, for example "./parentAccount/id", into a namespace
   * independent expression, "./*[local-name() = 'parentAccount']/*[local-name() = 'id']". Steps
   * that are not plain names (".", "..", "*", attributes, predicates, functions) stay as they are.
   *
   * @param xpath the path of element names
   * @return the namespace independent expression
   */
  public static String convert2NamespaceUnaware (String xpath) {
    String[] steps = xpath.split("/", -1);
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < steps.length; i++) {
      if (i > 0) {
        result.append('/');
      }
      String step = steps[i];
      if (step.matches("[\\w.-]+") && !step.equals(".") && !step.equals("..")) {
        result.append("*[local-name() = '").append(step).append("']");
      } else {
        result.append(step);
      }
    }
    return result.toString();
  }
}
