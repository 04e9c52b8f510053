// Stand-in for the Oracle XML parser's SAX parser factory, which the plug-in registration names as
// the JVM's javax.xml.parsers.SAXParserFactory: it builds the JDK's own SAX parsers with the
// settings made on it.
package oracle.xml.jaxp;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class JXSAXParserFactory extends SAXParserFactory {

  private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

  @Override
  public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
    jdk.setNamespaceAware(isNamespaceAware());
    jdk.setValidating(isValidating());
    return jdk.newSAXParser();
  }

  @Override
  public void setFeature(String name, boolean value)
      throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
    jdk.setFeature(name, value);
  }

  @Override
  public boolean getFeature(String name)
      throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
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
