package oracle.communications.ordermanagement.automation.deploy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * DOM helpers of the automation deploy tools: reading the automation map and EJB descriptors,
 * building descriptor elements and writing descriptors to files. Failures end the build with a
 * BuildException.
 */
public final class XMLHelper {

    private XMLHelper() {
    }

    /**
     * Parses the XML file at the given path.
     */
    public static Document createDocumentFromFile(String fileName) {
        try {
            // A new factory is created with default settings, which is not namespace aware. Parsed
            // elements therefore have no local name, and getName falls back to the node name.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
        } catch (Exception ex) {
            throw new BuildException("Cannot create XML document from file [" + fileName + "]: " + ex.getMessage(), ex);
        }
    }

    /**
     * Parses the XML read from the stream.
     */
    public static Document createDocumentFromFile(InputStream inputStream) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (Exception ex) {
            throw new BuildException("Cannot create XML document from stream: " + ex.getMessage(), ex);
        }
    }

    /**
     * @return a new element holding the given text
     */
    public static Element createElement(Document doc, String name, String text) {
        Element element = doc.createElement(name);
        if (text != null) {
            element.appendChild(doc.createTextNode(text));
        }
        return element;
    }

    /**
     * @return a new element carrying one attribute
     */
    public static Element createElement(Document doc, String name, String attributeName, String attributeValue) {
        Element element = doc.createElement(name);
        // The attribute is set without a namespace, which is how the descriptor root's default
        // namespace declaration is added.
        element.setAttribute(attributeName, attributeValue);
        return element;
    }

    /**
     * @return the first element of the document with the given tag name, or null
     */
    public static Node getFirstNodeByName(Document doc, String name) {
        // item(0) on an empty list gives null.
        return doc.getElementsByTagName(name).item(0);
    }

    /**
     * @return all elements of the document with the given tag name, in document order
     */
    public static NodeList getNodesByName(Document doc, String name) {
        return doc.getElementsByTagName(name);
    }

    /**
     * @return the first direct child of the parent with the given name, or null
     */
    public static Node getFirstChildNodeByName(Node parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Unlike getElementChildNode, this accepts any node type, including text and comment
            // nodes.
            if (name.equals(getName(child))) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the first direct child element of the parent with the given name, or null
     */
    public static Node getElementChildNode(Node parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(getName(child))) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the text of the node without surrounding white space, or null for a null node
     */
    public static String getParameterAsText(Node node) {
        if (node == null) {
            return null;
        }
        // Attributes and text nodes return their own value, trimmed.
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            String value = node.getNodeValue();
            return value == null ? null : value.trim();
        }
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct text and CDATA children count. For example, <a> x <b>y</b> </a> gives
            // "x".
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        // An element without text gives an empty string, not null.
        return text.toString().trim();
    }

    /**
     * Replaces the text of the node with the given text.
     */
    public static void setParameterAsText(Node node, String text) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            node.setNodeValue(text);
            return;
        }
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is saved before removal, because a removed node no longer links to
            // its former siblings.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                node.removeChild(child);
            }
            child = next;
        }
        // A null text leaves the element with no text at all.
        if (text != null) {
            node.appendChild(node.getOwnerDocument().createTextNode(text));
        }
    }

    /**
     * Prints the descriptor to standard output.
     */
    public static void printEJBDD(Document doc) {
        System.out.println(toXml(doc));
    }

    /**
     * Writes the document, with its document type declaration, to the file.
     */
    public static void domToXml(Document doc, String fileName) {
        try (OutputStream out = new FileOutputStream(fileName)) {
            write(doc, out);
        } catch (Exception ex) {
            throw new BuildException("Cannot write XML document to file [" + fileName + "]: " + ex.getMessage(), ex);
        }
    }

    private static String toXml(Document doc) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            write(doc, out);
            // UTF-8 matches the encoding that write sets on the output.
            return out.toString("UTF-8");
        } catch (Exception ex) {
            throw new BuildException("Cannot serialize XML document: " + ex.getMessage(), ex);
        }
    }

    /**
     * The descriptors are built of elements without a namespace under a root that declares the
     * default namespace as an attribute. They are written as built, without namespace fix-up, so
     * that every element stays in the namespace the root declares.
     */
    private static void write(Document doc, OutputStream out) {
        DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation().getFeature("LS", "3.0");
        LSSerializer serializer = ls.createLSSerializer();
        serializer.getDomConfig().setParameter("namespaces", Boolean.FALSE);
        // Pretty printing is asked for only where the serializer supports it. Otherwise the output
        // stays unindented.
        if (serializer.getDomConfig().canSetParameter("format-pretty-print", Boolean.TRUE)) {
            serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
        }
        LSOutput output = ls.createLSOutput();
        output.setEncoding("UTF-8");
        output.setByteStream(out);
        serializer.write(doc, output);
    }

    private static String getName(Node node) {
        // Nodes from createElement or a parser that is not namespace aware have no local name.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
