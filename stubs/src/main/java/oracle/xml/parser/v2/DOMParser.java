// Stand-in for the Oracle XML parser's DOM parser. It hands on to the JDK's DocumentBuilder;
// validation mode 3 validates against the XMLSchema set (or, with none set, the schemas the
// document names) through javax.xml.validation. Errors go to the error stream, if one is set,
// and end the parse with an XMLParseException.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import oracle.xml.parser.schema.XMLSchema;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {

  private static final int SCHEMA_VALIDATION = 3;

  private int validationMode;

  private XMLSchema xmlSchema;

  private boolean preserveWhitespace = true;

  private PrintStream errorStream;

  private Document document;

  public void setValidationMode(int validationMode) {
    this.validationMode = validationMode;
  }

  public void setXMLSchema(XMLSchema xmlSchema) {
    this.xmlSchema = xmlSchema;
  }

  /** With false, whitespace between elements of element-only content is dropped when validating. */
  public void setPreserveWhitespace(boolean preserveWhitespace) {
    this.preserveWhitespace = preserveWhitespace;
  }

  public void setErrorStream(OutputStream out) {
    this.errorStream = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
  }

  public void parse(URL url) throws IOException, SAXException {
    InputSource source = new InputSource(url.toExternalForm());
    try (InputStream in = url.openStream()) {
      source.setByteStream(in);
      parse(source);
    }
  }

  public void parse(InputStream in) throws IOException, SAXException {
    parse(new InputSource(in));
  }

  private void parse(InputSource source) throws IOException, SAXException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Only mode 3 validates here. Any other mode, a DTD mode among them, parses without
    // validating, unlike the Oracle parser, which validates against the DTD.
    if (validationMode == SCHEMA_VALIDATION) {
      factory.setSchema(xmlSchema != null ? xmlSchema.getSchema()
          : SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema());
      factory.setIgnoringElementContentWhitespace(!preserveWhitespace);
    }
    DocumentBuilder builder;
    try {
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    builder.setErrorHandler(new ErrorHandler() {
      @Override
      public void warning(SAXParseException e) {
        report("Warning", e);
      }

      @Override
      public void error(SAXParseException e) throws SAXException {
        report("Error", e);
        throw new XMLParseException(e);
      }

      @Override
      public void fatalError(SAXParseException e) throws SAXException {
        report("Fatal error", e);
        throw new XMLParseException(e);
      }
    });
    document = builder.parse(source);
  }

  private void report(String kind, SAXParseException e) {
    if (errorStream != null) {
      errorStream.println(kind + " at " + e.getSystemId() + " line " + e.getLineNumber() + " column "
          + e.getColumnNumber() + ": " + e.getMessage());
    }
  }

  /** The document of the last successful parse. */
  public Document getDocument() {
    return document;
  }
}
