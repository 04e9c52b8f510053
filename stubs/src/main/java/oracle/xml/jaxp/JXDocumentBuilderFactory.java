// Stand-in for the Oracle XML parser's DOM builder factory, which the plug-in registration names
// as the JVM's javax.xml.parsers.DocumentBuilderFactory: Xerces's document builder factory, with
// the settings made on it.
package oracle.xml.jaxp;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;

public class JXDocumentBuilderFactory extends DocumentBuilderFactoryImpl {
}
