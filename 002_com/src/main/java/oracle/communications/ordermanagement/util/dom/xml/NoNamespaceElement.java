/*
 * Wraps a DOM element from a model without namespaces and presents it through this package's
 * element API. Children are wrapped lazily on the first getChildNodes call: text nodes become
 * NoNamespaceText, elements become further NoNamespaceElement wrappers, and other node types are
 * dropped. Attributes are translated lazily and once; only type, index and referencedIndex are
 * exposed, and an xsi:type value is rewritten into a "{namespace}LocalName" type. Each attribute
 * accessor calls translateAttributes first, so the three cached fields are filled before they are
 * read.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.util.ObjectHolder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**********************************************************************************
*
* THIS IS NOT A GOOD PRACTICE APPROACH TO HANDLE MODELS WITHOUT NAMESPACE IN A
* DOM STRUCTURE. MODELS SHOULD CONTAIN NAMESPACE INFORMATION.
* PLEASE, AVOID TO USE THIS CLASS.
*
**********************************************************************************/
public class NoNamespaceElement extends AbstractElement {

    private static final Log LOG = LogFactory.getLog(NoNamespaceElement.class);
    /**
     * Cached wrapped children; null until getChildNodes first runs, after which later changes to
     * the wrapped node are not reflected.
     */
    private transient BaseNodeList children; 
    public static final String XSITYPE_ATTR = "xsi:type";
    /**
     * Built by translateAttributes; null means translation has not run yet.
     */
    private transient NamedNodeMap attributes = null;
    private final transient Node wrappedNode;

    private transient Attr typeAttr = null;
    private transient Attr indexAttr = null;
    private transient Attr refIndexAttr = null;

    public NoNamespaceElement(Node wrappedNode, Node parent) {
        super(parent);
        this.wrappedNode = wrappedNode;
    }

    /**
     * Runs at most once, because the finished map marks completion; the wrapped node must be an
     * Element for the cast.
     */
    private void translateAttributes() {
        if(attributes == null) {
            Map<String, Node> attrMap = new HashMap<>();
            NamedNodeMap orgAttrsMap = ((Element) this.wrappedNode).getAttributes();
            if(orgAttrsMap != null) {
                 for (int i=0; i < orgAttrsMap.getLength(); i++) {
                    this.translateAttribute(orgAttrsMap, orgAttrsMap.item(i));
                 }
            }
            // The map is filled from the fields after the loop, so it holds whatever
            // translateAttribute left in them.
            if (this.typeAttr != null) {
                attrMap.put("type", this.typeAttr);
            }
            if (this.indexAttr != null) {
                attrMap.put("index", this.indexAttr);
            }
            if (this.refIndexAttr != null) {
                attrMap.put("referencedIndex", this.refIndexAttr);
            }
            this.attributes = new BaseNamedNodeMap(attrMap);
        }
    }

    private void translateAttribute(NamedNodeMap orgAttrsMap, Node node) {
        String nodeName = node.getNodeName();
        // An explicit type attribute wins over xsi:type whatever the attribute order: if type
        // comes first, a differing xsi:type is only logged; if xsi:type comes first, the later
        // type overwrites it.
        if (nodeName.equals(XSITYPE_ATTR)) {
            Attr xsiAttr = translateXsiTypeAttribute(orgAttrsMap, node);
            if (xsiAttr != null) {
                if (this.typeAttr == null) {
                    this.typeAttr = xsiAttr;
                } else if (!this.typeAttr.getNodeValue().equals(xsiAttr.getNodeValue())) {
                    LOG.debug("Specified value in xsi:type is conflict with setting from type attribute. Setting from type attribute is used.");
                }
            }
        }
        if (nodeName.equals("type")) {    
            if (this.typeAttr != null) {
                LOG.debug("Value is specified both in xsi:type and type attribute. Setting from type attribute is used.");
            }
            this.typeAttr = this.createBaseAttr("type", node.getNodeValue());
        } 
        if (nodeName.equals("index")) {
            this.indexAttr = this.createBaseAttr("index", node.getNodeValue());
        } 
        if (nodeName.equals("referencedIndex")) {
            this.refIndexAttr = this.createBaseAttr("referencedIndex", node.getNodeValue());
        } 
    }

    private Attr translateXsiTypeAttribute(NamedNodeMap orgAttrsMap, Node node) {
        // Stays null when xsi:type is empty, so an empty xsi:type sets no type.
        ObjectHolder<Attr> typeAttr = new ObjectHolder<>(null);
        String xsiType = node.getNodeValue();
        if (!StringUtils.isEmpty(xsiType)) {
            // A prefixed value like "p:Name" names its prefix; a value with no colon, like "Name",
            // takes the default namespace.
            String[] parts =  xsiType.split(":");
            String namespaceAttr = parts.length > 1 ? "xmlns:" + parts[0] : "xmlns";
            // Falls back to the wrapped element's own namespace when the prefix is not declared on
            // this element or an ancestor.
            ObjectHolder<String> namespace = new ObjectHolder<>(this.wrappedNode.getNamespaceURI());
            Node namespaceAttrNode = orgAttrsMap.getNamedItem(namespaceAttr);
            // Walks outward through ancestor elements and stops at the first declaration found or
            // at a non-element such as the document.
            for (Node n = this.wrappedNode.getParentNode(); namespaceAttrNode == null && n instanceof Element; n = n.getParentNode()) {
                namespaceAttrNode = ((Element) n).getAttributes().getNamedItem(namespaceAttr);
            }
            if (namespaceAttrNode != null) {
                namespace.setObject(namespaceAttrNode.getNodeValue());
            }

            // For example xsi:type="p:Order" with xmlns:p="urn:x" declared on an ancestor gives
            // "{urn:x}Order".
            String osmComplexType = "{" + namespace.getObject() + "}" + parts[parts.length - 1];
            typeAttr.setObject(this.createBaseAttr("type", osmComplexType));
        }
        return typeAttr.getObject();
    }

    public Node getWrappedNode() {
        return this.wrappedNode;
    }

    @Override
    public String getNodeValue() throws DOMException {
        // The element reports an empty string rather than null as its node value.
        return "";
    }

    @Override
    public short getNodeType() {
        return Node.ELEMENT_NODE;
    }

    @Override
    public NodeList getChildNodes() {
        if (this.children == null) {
            // Built in a local list and assigned to the cache only when complete; the length is
            // read once and children keep document order.
            BaseNodeList tmpChildren = new BaseNodeList();
            if (this.wrappedNode != null) {
                NodeList childNodes = this.wrappedNode.getChildNodes();
                int len = childNodes.getLength();
                for(int index = 0; index < len; index++) {
                    this.wrapChildNode(tmpChildren, childNodes.item(index));
                }
            }
            this.children = tmpChildren;
        }
        return children;
    }

    private void wrapChildNode(BaseNodeList childrenCnt, Node childNode) {
        if (childNode.getNodeType() == Node.TEXT_NODE) {
            childrenCnt.add(wrapTextWithNoNamespaceText(childNode));
        } else if (childNode.getNodeType() == Node.ELEMENT_NODE) {
            childrenCnt.add(wrapElementWithNoNamespaceElement(childNode));
        }
    }

    private BaseAttr createBaseAttr(String name, String value) {
        return new BaseAttr(this, name, value);
    }

    private NoNamespaceText wrapTextWithNoNamespaceText(Node textNode) {
        return new NoNamespaceText(textNode, this);
    }

    private NoNamespaceElement wrapElementWithNoNamespaceElement(Node elementNode) {
        return new NoNamespaceElement(elementNode, this);
    }

    @Override
    public String getLocalName() {
        // Parsers without namespace awareness leave getLocalName null, so the prefix is stripped
        // from the node name instead: "p:order" gives "order", while a name with no colon is kept
        // whole. A null wrapped node gives "".
        String localName = "";
        if (this.wrappedNode != null) {
            localName = this.wrappedNode.getLocalName();
            if (localName == null) {
                localName = this.wrappedNode.getNodeName();
                String[] nameParts = localName.split(":");
                if (nameParts.length == 2) {
                    localName = nameParts[1];
                }
            }
        }
        return localName;
    }

    @Override
    public boolean hasAttributes() {
        // Reported as true even when none of the three attributes exists.
        return true;
    }

    @Override
    public boolean hasAttribute(String name) {
        this.translateAttributes();

        Boolean hasAttr = Boolean.FALSE;
        if ("type".equals(name) && this.typeAttr != null) {
            hasAttr = Boolean.TRUE;
        } else if ("index".equals(name) && this.indexAttr != null) {
            hasAttr = Boolean.TRUE;
        } else if ("referencedIndex".equals(name) && this.refIndexAttr != null) {
            hasAttr = Boolean.TRUE;
        }
        return hasAttr;
    }

    @Override
    public String getAttribute(String name) {
        this.translateAttributes();

        // Absent or unsupported attributes yield an empty string here, whereas getAttributeNode
        // yields null for them.
        String attrValue = "";
        if ("type".equals(name) && this.typeAttr != null) {
            attrValue = this.typeAttr.getNodeValue();
        } else if ("index".equals(name) && this.indexAttr != null) {
            attrValue = this.indexAttr.getNodeValue();
        } else if ("referencedIndex".equals(name) && this.refIndexAttr != null) {
            attrValue = this.refIndexAttr.getNodeValue();
        }
        return attrValue;
    }

    @Override
    public Attr getAttributeNode(String name) {
        this.translateAttributes();

        Attr attr = null;
        if ("type".equals(name) && this.typeAttr != null) {
            attr = this.typeAttr;
        } else if ("index".equals(name) && this.indexAttr != null) {
            attr = this.indexAttr;
        } else if ("referencedIndex".equals(name) && this.refIndexAttr != null) {
            attr = this.refIndexAttr;
        }
        return attr;
    }

    @Override
    public NamedNodeMap getAttributes() {
        this.translateAttributes();

        return this.attributes;
    }
}
