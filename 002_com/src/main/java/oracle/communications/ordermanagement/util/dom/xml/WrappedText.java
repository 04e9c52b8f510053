/*
 * Adds the Text interface to a node wrapper by forwarding each character-data operation to the
 * wrapped node cast to Text. Every method checks for a null wrapped node first: reads then return
 * an empty string or false, writes do nothing, and splitText and replaceWholeText return the
 * wrapper itself.
 */
package oracle.communications.ordermanagement.util.dom.xml;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class WrappedText extends WrappedNode implements Text {

    public WrappedText(Document ownerDocument, Node newParent, Node actualNode) {
        super(ownerDocument, newParent, actualNode);
    }

    /**
     * The cast holds for wrappers built by wrapNode, which creates this class only for TEXT_NODE
     * nodes.
     */
    private Text getActualText() {
        return (Text) getActualNode();
    }

    @Override
    public String getData() throws DOMException {
        Text textNode = getActualText();
        return textNode != null ? textNode.getData() : "";
    }

    @Override
    public void setData(String data) throws DOMException {
        Text textNode = getActualText();
        if (textNode != null) {
            textNode.setData(data);
        }
    }

    @Override
    public String substringData(int offset, int count) throws DOMException {
        Node actualNode = getActualNode();
        // StringUtils.substring clamps out-of-range bounds instead of throwing; for example, value
        // "hello", offset 3 and count 10 give substring(3, 13), which returns "lo".
        return actualNode != null ? StringUtils.substring(actualNode.getNodeValue(), offset, offset + count) : "";
    }

    @Override
    public void appendData(String data) throws DOMException {
        Text textNode = getActualText();
        if (textNode != null) {
            textNode.appendData(data);
        }
    }

    @Override
    public void insertData(int offset, String arg) throws DOMException {
        Text textNode = getActualText();
        if (textNode != null) {
            textNode.insertData(offset, arg);
        }
    }

    @Override
    public void deleteData(int offset, int count) throws DOMException {
        Text textNode = getActualText();
        if (textNode != null) {
            textNode.deleteData(offset, count);
        }
    }

    @Override
    public void replaceData(int offset, int count, String data) throws DOMException {
        Text textNode = getActualText();
        if (textNode != null) {
            textNode.replaceData(offset, count, data);
        }
    }

    @Override
    public Text splitText(int offset) throws DOMException {
        Text textNode = getActualText();
        // The new node produced by the split comes back unwrapped, so it reports its real parent.
        return textNode != null ? textNode.splitText(offset) : this;
    }

    @Override
    public boolean isElementContentWhitespace() {
        Text textNode = getActualText();
        return textNode != null ? textNode.isElementContentWhitespace() : false;
    }

    @Override
    public String getWholeText() {
        Text textNode = getActualText();
        return textNode != null ? textNode.getWholeText() : "";
    }

    @Override
    public Text replaceWholeText(String content) throws DOMException {
        Text textNode = getActualText();
        return textNode != null ? textNode.replaceWholeText(content) : this;
    }

}
