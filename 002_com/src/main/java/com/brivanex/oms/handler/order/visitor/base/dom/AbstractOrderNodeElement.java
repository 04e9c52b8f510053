package com.brivanex.oms.handler.order.visitor.base.dom;

import com.brivanex.oms.handler.order.visitor.VisitorNode;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.util.dom.xml.BaseElementNS;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Base for DOM elements that wrap one order node. It keeps the metadata view node, the data node
 * and the visitor that built it, so subclasses can load their children later.
 */
public abstract class AbstractOrderNodeElement extends BaseElementNS {

	private final ViewNode viewNode;
	private final VisitorNode nodeInfo;
	private final JBossDOMOrderVisitor visitor;

	/**
	 * Constructor.
	 *
	 * @param parent the parent node.
	 * @param viewNode the ViewNode that indicates the metadata definition for the node.
	 * @param nodeInfo the OrderNode that contains the data for the node.
	 */
	public AbstractOrderNodeElement(final Node parent, final ViewNode viewNode, final VisitorNode nodeInfo, final JBossDOMOrderVisitor visitor) {
		// The root view node is always named "_root", and every other node uses its mnemonic. All
		// order elements share this one namespace URI.
		super(parent, viewNode.isRootNode() ? "_root" : viewNode.getMnemonic(), "urn:com:metasolv:oms:xmlapi:1");
		this.viewNode = viewNode;
		this.nodeInfo = nodeInfo;
		this.visitor = visitor;
	}

	@Override
	public String getNodeValue() throws DOMException {
		// An element has no node value in DOM, so this is always null. Content comes from child
		// nodes instead.
		return null;
	}

	/**
	 * Gets the view node for the node.
	 *
	 * @return the view node for the node.
	 */
	protected ViewNode getViewNode() {
		return viewNode;
	}

	/**
	 * Gets the order node for the node.
	 *
	 * @return the order node for the node.
	 */
	public VisitorNode getNodeInfo() {
		return nodeInfo;
	}

	/**
	 * Gets the xml visitor.
	 *
	 * @return the xml visitor.
	 */
	protected JBossDOMOrderVisitor getVisitor() {
		return visitor;
	}

}
