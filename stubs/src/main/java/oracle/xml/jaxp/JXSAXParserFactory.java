// Stand-in for the Oracle XML parser's SAX parser factory, which the plug-in registration names as
// the JVM's javax.xml.parsers.SAXParserFactory: Xerces's SAX parser factory, with the settings made
// on it.
package oracle.xml.jaxp;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;

public class JXSAXParserFactory extends SAXParserFactoryImpl {
}
