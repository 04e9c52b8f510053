// Stand-in for the Oracle XML parser's compiled XML Schema, as built by XSDBuilder and set on a
// DOMParser for validation. It holds a javax.xml.validation.Schema.
package oracle.xml.parser.schema;

import javax.xml.validation.Schema;

public class XMLSchema {

  private final Schema schema;

  XMLSchema(Schema schema) {
    this.schema = schema;
  }

  /** The JDK schema the parser validates with. */
  public Schema getSchema() {
    return schema;
  }
}
