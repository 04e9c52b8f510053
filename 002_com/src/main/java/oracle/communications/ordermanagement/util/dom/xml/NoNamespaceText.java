/*
 * Wraps a text node from a namespace-less DOM and answers the Text interface by delegating to it.
 * Data, length and substrings are read from the wrapped node. appendData, insertData, deleteData,
 * replaceData and setData throw a DOMException with NO_MODIFICATION_ALLOWED_ERR. splitText and
 * replaceWholeText are passed on to the wrapped node and so change the underlying DOM.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**********************************************************************************
*
* THIS IS NOT A GOOD PRACTICE APPROACH TO HANDLE MODELS WITHOUT NAMESPACE IN A
* DOM STRUCTURE. MODELS SHOULD CONTAIN NAMESPACE INFORMATION.
* PLEASE, AVOID TO USE THIS CLASS.
*
**********************************************************************************/
public class NoNamespaceText extends AbstractNode implements Text {
    private final transient Node wrappedText;

    public NoNamespaceText(Node text, Node parent) {
        super(parent);
        this.wrappedText = text;
    }

    @Override
    public String getData() throws DOMException {
        return this.wrappedText.getNodeValue();
    }

    @Override
    public void setData(String data) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
    }

    @Override
    public int getLength() {
        // A null wrapped node or empty data gives 0.
        Integer length = 0;
        Text textNode = this.getActualText();
        if (textNode != null) {
            String data = textNode.getNodeValue();
            if (!StringUtils.isEmpty(data)) {
                length = data.length();
            }
        }
        return length;
    }

    @Override
    public String substringData(int offset, int count) throws DOMException {
        String subString = "";
        Text textNode = this.getActualText();
        if (textNode != null) {
            String data = textNode.getNodeValue();
            if (!StringUtils.isEmpty(data)) {
                // StringUtils.substring clamps the bounds, so with data "hello", offset 3 and
                // count 10 the result is "lo".
                subString = StringUtils.substring(data, offset, offset + count);
            }
        }
        return subString;
    }

    @Override
    public void appendData(String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
    }

    @Override
    public void insertData(int offset, String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
    }

    @Override
    public void deleteData(int offset, int count) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
    }

    @Override
    public void replaceData(int offset, int count, String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
    }

    @Override
    public String getNodeValue() throws DOMException {
        return this.wrappedText.getNodeValue();
    }

    @Override
    public short getNodeType() {
        return Node.TEXT_NODE;
    }

    @Override
    public NodeList getChildNodes() {
        // Children come straight from the wrapped node and are not wrapped.
        return this.wrappedText.getChildNodes();
    }

    @Override
    public String getLocalName() {
        return this.wrappedText.getLocalName();
    }

    @Override
    public String getTextContent() throws DOMException {
        return this.wrappedText.getNodeValue();
    }

    @Override
    public Text splitText(int offset) throws DOMException {
        // Returns the Text produced by the wrapped node, which is not wrapped in NoNamespaceText;
        // this instance is returned only when there is no wrapped node.
        Text text = this;
        Text textNode = this.getActualText();
        if (textNode != null) {
            text = textNode.splitText(offset);
        }
        return text;
    }

    @Override
    public boolean isElementContentWhitespace() {
        Boolean hasWhitespace = Boolean.FALSE;
        Text textNode = this.getActualText();
        if (textNode != null) {
            hasWhitespace = textNode.isElementContentWhitespace();
        }
        return hasWhitespace;
    }

    @Override
    public String getWholeText() {
        String text = "";
        Text textNode = this.getActualText();
        if (textNode != null) {
            // Delegated, so adjacent text is gathered from the wrapped DOM's siblings, not from
            // this wrapper's siblings.
            text = textNode.getWholeText();
        }
        return text;
    }

    @Override
    public Text replaceWholeText(String content) throws DOMException {
        // As with splitText, the result comes unwrapped from the underlying DOM, which the call
        // modifies.
        Text text = this;
        Text textNode = this.getActualText();
        if (textNode != null) {
            text = textNode.replaceWholeText(content);
        }
        return text;
    }

    private Text getActualText() {
        // Casting null yields null, which the callers check; a wrapped node that is not a Text
        // would fail here with a ClassCastException.
        return (Text) this.wrappedText;
    }
}
