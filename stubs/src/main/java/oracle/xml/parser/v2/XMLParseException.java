// Stand-in for the Oracle XML parser's parse exception: a document was not well formed or did not
// validate. It carries the position of the SAXParseException it wraps.
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException {

  private static final long serialVersionUID = 1L;

  XMLParseException(SAXParseException cause) {
    super(cause.getMessage(), cause.getPublicId(), cause.getSystemId(), cause.getLineNumber(),
        cause.getColumnNumber(), cause);
  }
}
