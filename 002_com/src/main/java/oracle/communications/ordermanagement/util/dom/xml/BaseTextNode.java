/*
 * Text node whose character data is not stored locally: getNodeValue returns the parent's node
 * value, so the parent element owns the text. getData, getLength, substringData,
 * isElementContentWhitespace and getTextContent build on that value. Every method that would
 * change the text throws a DOMException with NO_MODIFICATION_ALLOWED_ERR.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Provides a basic implementation of the {@link Text} interface
 */
//TODO: Implement data manipulation methods
public class BaseTextNode extends AbstractNode implements Text {

    /**
     * Constructor initializing attributes from base class immediately, should be primarily used by sub-classes of this
     * class providing more specialized functionality
     *
     * @param parent
     *            parent node
     */
    public BaseTextNode(Node parent) {
        super(parent);
    }

    @Override
    public Text splitText(int offset) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public int getLength() {
        // This is the length of the parent's value, since the node keeps no data of its own.
        return this.getNodeValue().length();
    }

    @Override
    public void deleteData(int offset, int count) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public String getData() throws DOMException {
        return this.getNodeValue();
    }

    @Override
    public String substringData(int offset, int count) throws DOMException {
        // StringUtils.substring clamps out-of-range bounds instead of throwing; with value "abc",
        // offset 1 and count 5 the result is "bc".
        return StringUtils.substring(this.getNodeValue(), offset, offset + count);
    }

    @Override
    public void replaceData(int offset, int count, String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void insertData(int offset, String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void appendData(String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public void setData(String data) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public String getNodeName() {
        return "#text";
    }

    @Override
    public String getLocalName() {
        return null;
    }

    @Override
    public String getNodeValue() throws DOMException {
        // Subclasses can override this to supply the text from elsewhere, and every reading method
        // here picks up the override.
        return this.getParentNode().getNodeValue();
    }

    @Override
    public short getNodeType() {
        return TEXT_NODE;
    }

    @Override
    public NodeList getChildNodes() {
        return EMPTY_LIST;
    }

    @Override
    public boolean isElementContentWhitespace() {
        // StringUtils.isWhitespace is true for an empty string, so an empty value counts as
        // whitespace-only content.
        return StringUtils.isWhitespace(getNodeValue());
    }

    @Override
    public String getWholeText() {
        // Only the immediately adjacent siblings are joined, not longer runs of text; with a
        // previous text "a", this node "b" and a next text "c" the result is "abc". Neighbours
        // that are not text nodes add nothing.
        Node prev = this.getPreviousSibling();
        String prevValue;
        if (prev != null && prev.getNodeType() == TEXT_NODE) {
            prevValue = prev.getNodeValue();
        } else {
            prevValue = "";
        }
        Node next = this.getNextSibling();
        String nextValue;
        if (next != null && next.getNodeType() == TEXT_NODE) {
            nextValue = next.getNodeValue();
        } else {
            nextValue = "";
        }
        return prevValue + this.getNodeValue() + nextValue;
    }

    @Override
    public Text replaceWholeText(String arg0) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation not supported.");
    }

    @Override
    public String getTextContent() throws DOMException {
        return this.getNodeValue();
    }
}
