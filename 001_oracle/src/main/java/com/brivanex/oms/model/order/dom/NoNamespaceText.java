/*
 * Read-only Text view over a wrapped node: reads delegate to the wrapped node's value, and the
 * CharacterData mutators throw NO_MODIFICATION_ALLOWED_ERR. Text-specific calls cast the wrapped
 * node to Text through getActualText, so it must implement Text. Nodes of type TEXT_NODE, which
 * are what NoNamespaceElement wraps, meet this requirement.
 */
package com.brivanex.oms.model.order.dom;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class NoNamespaceText extends oracle.communications.ordermanagement.util.dom.xml.AbstractNode implements Text {
	private final transient Node wrappedText;

	public NoNamespaceText(Node text, Node parent) {
		super(parent);
		wrappedText = text;
	}

	/**
	 * getData, getNodeValue and getTextContent all return the same wrapped node value.
	 */
	public String getData() throws DOMException {
		return wrappedText.getNodeValue();
	}

	public void setData(String data) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
	}

	/**
	 * Gives 0 for a null or empty value.
	 */
	public int getLength() {
		Integer length = 0; 
		Text textNode = getActualText();
		if (textNode != null) {
			String data = textNode.getNodeValue();
			if (!StringUtils.isEmpty(data)) {
				length = data.length();
			}
		}
		return length;
	}

	/**
	 * The end is clamped to the data length, e.g. "abcdef" with offset 2 and count 10 gives
	 * substring(2, 6) = "cdef". Empty data returns "" for any offset. An offset past the end
	 * throws StringIndexOutOfBoundsException from String.substring rather than a DOMException.
	 */
	public String substringData(int offset, int count) throws DOMException {
		String subString = "";
		Text textNode = getActualText();
		if (textNode != null) {
			String data = textNode.getNodeValue();
			if (!StringUtils.isEmpty(data)) {
				subString = data.substring(offset, Math.min(offset + count, data.length()));
			}

		}
		return subString;
	}

	public void appendData(String arg) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
	}

	public void insertData(int offset, String arg) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
	}

	public void deleteData(int offset, int count) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
	}

	public void replaceData(int offset, int count, String arg) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Operation is not supported");
	}

	public String getNodeValue() throws DOMException {
		return wrappedText.getNodeValue();
	}

	public short getNodeType() {
		return Node.TEXT_NODE;
	}

	/**
	 * Delegates to the wrapped node, so the children are unwrapped nodes.
	 */
	public NodeList getChildNodes() {
		return wrappedText.getChildNodes();
	}
	
	public String getLocalName() {
		return wrappedText.getLocalName();
	}

	public String getTextContent() throws DOMException {
		return wrappedText.getNodeValue();
	}

	/**
	 * Delegates to the wrapped node, so the split happens in the underlying tree and the returned
	 * node is not wrapped. This node is returned only when there is no wrapped node.
	 */
	public Text splitText(int offset) throws DOMException {
		Text text = this;
		Text textNode = getActualText();
		if (textNode != null) {
			text = textNode.splitText(offset);
		}
		return text;
	}

	/**
	 * False when there is no wrapped node.
	 */
	public boolean isElementContentWhitespace() {
		Boolean hasWhitespace = Boolean.FALSE;
		Text textNode = getActualText();
		if (textNode != null) {
			hasWhitespace = textNode.isElementContentWhitespace();
		}
		return hasWhitespace;
	}

	/**
	 * Collects logically adjacent text from the wrapped node's own tree, not from sibling
	 * wrappers.
	 */
	public String getWholeText() {
		String text = "";
		Text textNode = getActualText();
		if (textNode != null) {
			text = textNode.getWholeText();
		}
		return text;
	}

	/**
	 * Like splitText, this changes the underlying tree and returns the wrapped tree's node rather
	 * than a wrapper.
	 */
	public Text replaceWholeText(String content) throws DOMException {
		Text text = this;
		Text textNode = getActualText();
		if (textNode != null) {
			text = textNode.replaceWholeText(content);
		}
		return text;
	}

	private Text getActualText() {
		return (Text) wrappedText;
	}

}
