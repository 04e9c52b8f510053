package com.brivanex.oms.handler.order.visitor.base.dom;

import com.brivanex.oms.handler.order.cache.jboss.JBossOrderCacheManager;
import com.brivanex.oms.handler.order.visitor.VisitorNode;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.jboss.cache.CacheException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Group element whose children are read from the order cache on first access to any child
 * accessor. They are loaded by visiting this node with the building visitor.
 */
public class OrderGroupNodeElement extends AbstractOrderNodeElement {

	private boolean childrenPopulated = false;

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
	public OrderGroupNodeElement(final Node parent, final ViewNode viewNode, final VisitorNode nodeInfo, final JBossDOMOrderVisitor visitor) {
		super(parent, viewNode, nodeInfo, visitor);
	}

	/**
	 * Overridden so it will lookup the values in the cache before returning any
	 * child nodes. For performance reasons, its going to read all nodes under
	 * the parent node and populate the this parent object
	 */
	@Override
	public NodeList getChildNodes() {
		populateChildren();
		return super.getChildNodes();
	}

	private void populateChildren() throws RuntimeException {
		if (!childrenPopulated) {
			// The flag is set before the visit, so a child access made during loading does not
			// start a second load. A load that fails is therefore never retried.
			childrenPopulated = true;
			try {
				JBossOrderCacheManager.visitNode(getNodeInfo(), getViewNode(), getVisitor());
			} catch (CacheException exp) {
				// CacheException is checked and the DOM accessors cannot declare it, so it is
				// rethrown unchecked with the cause kept.
				throw new RuntimeException(exp.getMessage(), exp);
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
