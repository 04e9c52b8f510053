package com.brivanex.oms.handler.order.visitor.base.dom;

import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.dom.xml.WrappedElementWithUserData;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element for an XML-typed value. On first child access the value text is parsed, and its root
 * element is wrapped and appended as the only child.
 */
public class OrderValueNodeElement extends AbstractOrderNodeElement {

	private boolean childrenPopulated = false;
	final VisitorValueNode valueNode;

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            the parent node.
	 * @param viewNode
	 *            the ViewNode that indicates the metadata definition for the
	 *            node.
	 * @param nodeInfo
	 *            the OrderNode that contains the data for the node.
	 */
	public OrderValueNodeElement(final Node parent, final ViewNode viewNode, final VisitorNode nodeInfo, final JBossDOMOrderVisitor visitor,
			final VisitorValueNode valueNode) {
		super(parent, viewNode, nodeInfo, visitor);

		this.valueNode = valueNode;
	}

	/**
	 * Overridden so the xml value is parsed and appended as a child before
	 * returning any child nodes.
	 */
	@Override
	public NodeList getChildNodes() {
		populateChildren();
		return super.getChildNodes();
	}

	private void populateChildren() throws RuntimeException {
		if (!childrenPopulated) {
			// The flag is set first, so a parse failure throws once. Later calls then see no
			// children.
			childrenPopulated = true;
			try {

				final String value = valueNode.getValue().toString();
				// An empty value adds no child, so the element has no children.
				if (StringUtils.isNotEmpty(value)) {
					final Document xmlDoc = XMLHelper.parseText(valueNode.getValue().toString(), true);
					// The parsed root belongs to another document. Wrapping it gives it this
					// element's owner document and makes this element its parent.
					final Element xmlValueElement = new WrappedElementWithUserData(getOwnerDocument(), this, xmlDoc.getDocumentElement());
					this.appendChild(xmlValueElement);
				}
			} catch (Exception x) {
				final String message = "Error serializing order data to xml. path[" + getViewNode().getMnemonicPath().toString() + "] value["
						+ valueNode.getValue() + "] " + x.getMessage();
				throw new RuntimeException(message, x);
			}
		}
	}

	/**
	 * Retrieves the children nodes for this node and run the handler
	 */
	@Override
	public boolean hasChildNodes() {
		populateChildren();
		return super.hasChildNodes();
	}

	/**
	 * Retrieves the first child node and run the handler
	 */
	@Override
	public Node getFirstChild() {
		populateChildren();
		return super.getFirstChild();
	}

	/**
	 * Retrieves the last child node and run the handler
	 */
	@Override
	public Node getLastChild() {
		populateChildren();
		return super.getLastChild();
	}

}
