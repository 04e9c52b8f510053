/*
 * Parses XML text into a DOM and keeps its root element as the inline instance. The instance stays
 * null until a call to setInstanceContent returns a document.
 */
package oracle.communications.ordermanagement.rule.def.impl;

import java.io.StringReader;

import oracle.communications.ordermanagement.rule.def.InlineInstanceDef;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * <pre>
 *    Rule definition element holding an inline instance document.
 * </pre>
 */
public class BaseInlineInstanceDef extends AbstractInstanceDef implements
        InlineInstanceDef {

    private Element instance;

    public void setInstanceContent(String xmlContent) throws Exception {
        Document doc = XMLHelper.parse(new InputSource(new StringReader(xmlContent)), Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
        // A null document leaves the earlier instance unchanged, and parse failures propagate as
        // Exception.
        if (doc != null) {
            this.instance = doc.getDocumentElement();
        }
    }

    public Element getInstanceContent() {
        return instance;
    }

}
