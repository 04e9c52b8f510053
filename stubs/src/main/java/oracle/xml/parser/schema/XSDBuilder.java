// Stand-in for the Oracle XML parser's schema builder: compiles the XML Schema document at a URL.
// It hands on to the JDK's javax.xml.validation.SchemaFactory.
package oracle.xml.parser.schema;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XSDBuilder {

  public XMLSchema build(URL schemaUrl) throws SAXException {
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    return new XMLSchema(factory.newSchema(schemaUrl));
  }
}
