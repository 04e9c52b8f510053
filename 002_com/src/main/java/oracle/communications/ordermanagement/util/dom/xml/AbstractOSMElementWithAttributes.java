package oracle.communications.ordermanagement.util.dom.xml;

import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * OSM element whose sub-classes bring their own attributes through {@link #getAttributes()}.
 * Unlike {@link AbstractOSMElement}, which only knows its osm namespace declaration, every
 * attribute lookup here reads the map getAttributes() returns. The owner document is given at
 * construction, so it holds whatever the parent is.
 */
@SuppressWarnings("serial")
public abstract class AbstractOSMElementWithAttributes extends AbstractOSMElement {

    private final Document ownerDocument;

    /**
     * The owner document is taken as given and not derived from parentNode, so the two can differ.
     */
    public AbstractOSMElementWithAttributes(String localName, Document ownerDocument, Node parentNode) {
        super(parentNode, localName);
        this.ownerDocument = ownerDocument;
    }

    @Override
    public Document getOwnerDocument() {
        return ownerDocument;
    }

    /**
     * Adds the attributes of source to target under their node names. A name already in target
     * keeps its attribute, so attributes a sub-class put in first win over copied ones.
     */
    protected void copyAttributes(NamedNodeMap source, Map<String, Node> target) {
        if (source != null) {
            for (int index = 0; index < source.getLength(); index++) {
                Node attr = source.item(index);
                // The first attribute stored under a name is kept, and later ones with the same
                // name are dropped.
                if (!target.containsKey(attr.getNodeName())) {
                    target.put(attr.getNodeName(), attr);
                }
            }
        }
    }

    @Override
    public boolean hasAttributes() {
        // These lookups call getAttributes() without a null check, so sub-classes must return a
        // map, possibly empty.
        return getAttributes().getLength() > 0;
    }

    @Override
    public boolean hasAttribute(String name) {
        return getAttributes().getNamedItem(name) != null;
    }

    @Override
    public Attr getAttributeNode(String name) {
        // The cast requires every item in the map to be an Attr.
        return (Attr) getAttributes().getNamedItem(name);
    }

    @Override
    public String getAttribute(String name) {
        Attr attr = getAttributeNode(name);
        // A missing attribute gives "" rather than null, as DOM getAttribute does.
        return attr != null ? attr.getValue() : "";
    }
}
