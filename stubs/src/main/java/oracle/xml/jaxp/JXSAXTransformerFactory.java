// Stand-in for the Oracle XML parser's SAX transformer factory, which the plug-in registration
// names as the JVM's javax.xml.transform.TransformerFactory: Saxon-HE's transformer factory does the
// work.
package oracle.xml.jaxp;

import net.sf.saxon.TransformerFactoryImpl;

public class JXSAXTransformerFactory extends TransformerFactoryImpl {
}
