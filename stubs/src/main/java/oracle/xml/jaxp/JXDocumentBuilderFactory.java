// Stand-in for the Oracle XML parser's DOM builder factory, which the plug-in registration names
// as the JVM's javax.xml.parsers.DocumentBuilderFactory: it builds the JDK's own document builders
// with the settings made on it.
package oracle.xml.jaxp;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

public class JXDocumentBuilderFactory extends DocumentBuilderFactory {

  private final DocumentBuilderFactory jdk = DocumentBuilderFactory.newDefaultInstance();

  @Override
  public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
    jdk.setNamespaceAware(isNamespaceAware());
    jdk.setValidating(isValidating());
    jdk.setIgnoringElementContentWhitespace(isIgnoringElementContentWhitespace());
    jdk.setExpandEntityReferences(isExpandEntityReferences());
    jdk.setIgnoringComments(isIgnoringComments());
    jdk.setCoalescing(isCoalescing());
    return jdk.newDocumentBuilder();
  }

  @Override
  public void setAttribute(String name, Object value) {
    jdk.setAttribute(name, value);
  }

  @Override
  public Object getAttribute(String name) {
    return jdk.getAttribute(name);
  }

  @Override
  public void setFeature(String name, boolean value) throws ParserConfigurationException {
    jdk.setFeature(name, value);
  }

  @Override
  public boolean getFeature(String name) throws ParserConfigurationException {
    return jdk.getFeature(name);
  }

  @Override
  public void setSchema(Schema schema) {
    jdk.setSchema(schema);
  }

  @Override
  public Schema getSchema() {
    return jdk.getSchema();
  }

  @Override
  public void setXIncludeAware(boolean state) {
    jdk.setXIncludeAware(state);
  }

  @Override
  public boolean isXIncludeAware() {
    return jdk.isXIncludeAware();
  }
}
