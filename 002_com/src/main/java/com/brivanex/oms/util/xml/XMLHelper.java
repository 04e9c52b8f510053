/*
 * Deprecated static facade over the replacement XML helper named in the deprecation note. Each
 * method passes its arguments unchanged to a method there and returns its result, so parsing, DOM
 * editing, serialising and pretty-printing behave exactly as the replacement does, including its
 * exceptions and null handling. The boxed Boolean flags are forwarded as given, so a null flag
 * reaches the replacement unchanged.
 */
package com.brivanex.oms.util.xml;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSSerializerFilter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @deprecated Use <code>oracle.communications.ordermanagement.util.xml.XMLHelper</code> instead.
 */
@Deprecated
public class XMLHelper {

  /**
   * This returns a builder with the replacement's default settings; the next overload lets callers
   * choose namespace awareness, validation and comment handling.
   */
  public static DocumentBuilder getDocumentBuilder() {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.getDocumentBuilder();
  }

  public static DocumentBuilder getDocumentBuilder(final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.getDocumentBuilder(namespaceAware, validating, ignoreComments);
  }

  /**
   * Parse failures surface as the SAXException thrown by the replacement.
   */
  public static Document parseText(final String xml) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.parseText(xml);
  }
  
  public static Document parseText(final String xml, final boolean namespaceAware) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.parseText(xml, namespaceAware);
  }

  /**
   * Despite its name, this overload reads a stream and forwards to the replacement's parse method,
   * not to parseText.
   */
  public static Document parseText(final InputStream xml, final boolean namespaceAware) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.parse(xml, namespaceAware);
  }

  /**
   * This stream variant with all three flags is also routed to parse rather than parseText.
   */
  public static Document parseText(final InputStream xml, final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.parse(xml, namespaceAware, validating, ignoreComments);
  }

  public static Document parseText(final String xml, final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.parseText(xml, namespaceAware, validating, ignoreComments);
  }

  /**
   * Taking an InputSource lets the caller supply a character stream, byte stream or system ID in
   * place of a String.
   */
  public static Document parse(final InputSource xml, final Boolean namespaceAware, final Boolean validating, final Boolean ignoreComments) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.parse(xml, namespaceAware, validating, ignoreComments);
  }

  /**
   * The result is a boolean and no SAXException is declared, so callers can test text this way
   * before parsing it.
   */
  public static boolean isWellFormed(final String xml) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.isWellFormed(xml);
  }

  public static boolean isLeaf(final Element test) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.isLeaf(test);
  }

  public static String getText(final Node node) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.getText(node);
  }
  
  /**
   * Both setText and addText take the text first and the node second, the reverse of the argument
   * order in most other methods here.
   */
  public static void setText(final String text, final Node node) {
    oracle.communications.ordermanagement.util.xml.XMLHelper.setText(text, node);
  }

  public static void addText(final String text, final Node node) {
    oracle.communications.ordermanagement.util.xml.XMLHelper.addText(text, node);
  }
  
  public static List<Element> getChildElements(final Element parent) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.getChildElements(parent);
  }

  public static List<Element> getChildElements(final Element parent, final String name) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.getChildElements(parent, name);
  }

  /**
   * copy, move and remove each return the Node that the replacement returns for that operation.
   */
  public static Node copy(final Node element, final Node newParent) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.copy(element, newParent);
  }

  public static Node move(final Node element, final Node newParent) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.move(element, newParent);
  }

  public static Node remove(final Node element) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.remove(element);
  }

  /**
   * The String and InputSource overloads declare SAXException because the input is parsed first;
   * the Node and NodeList overloads declare none.
   */
  public static String prettyPrintXML(final String xml) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.prettyPrintXML(xml);
  }

  /**
   * This is a separate entry point for the namespace variant; the Boolean overload below lets a
   * caller choose namespace inclusion explicitly.
   */
  public static String prettyPrintXMLNS(final String xml) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.prettyPrintXMLNS(xml);
  }

  public static String prettyPrintXML(final String xml, final Boolean includeNamespace) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.prettyPrintXML(xml, includeNamespace);
  }

  public static String prettyPrintXML(final InputSource inputsource, final Boolean includeNamespace) throws SAXException {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.prettyPrintXML(inputsource, includeNamespace);
  }
  
  public static String prettyPrintXML(final Node node) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.prettyPrintXML(node);
  }

  public static String prettyPrintXML(final Node node, final Boolean includeNamespace) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.prettyPrintXML(node, includeNamespace);
  }
    
  public static String prettyPrintXML(final NodeList nodeList) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.prettyPrintXML(nodeList);
  }

  /**
   * The asXML overloads cover Element, Document, NodeList and Node, with indentation and namespace
   * flags.
   */
  public static String asXML(final Element element) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.asXML(element);
  }

  public static String asXML(final NodeList nodeList, final boolean indent) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.asXML(nodeList, indent);
  }
  
  public static String asXML(final Document doc) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.asXML(doc);
  }
  
  public static String asXML(final Node node, final boolean indent) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.asXML(node, indent);
  }
  
  public static String asXML(final Node node, final boolean indent, final Boolean includeNamespace) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.asXML(node, indent, includeNamespace);
  }

  /**
   * An LSSerializerFilter is consulted during serialisation and can accept, reject or skip
   * individual nodes.
   */
  public static String asXML(final Node node, final LSSerializerFilter filter) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.asXML(node, filter);
  }

  public static TransformerFactory getTransformerFactory() {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.getTransformerFactory();
  }
    
  /** Generates a Java Iterable from a DOM NodeList */
  public static Iterable<Node> toIterable(final NodeList nodeList) {
    // The result lets a NodeList be used directly in an enhanced for loop.
    return oracle.communications.ordermanagement.util.xml.XMLHelper.toIterable(nodeList);
  }

  public static Document copyToNewDocument(final Node node) {
    return oracle.communications.ordermanagement.util.xml.XMLHelper.copyToNewDocument(node);
  }
}
