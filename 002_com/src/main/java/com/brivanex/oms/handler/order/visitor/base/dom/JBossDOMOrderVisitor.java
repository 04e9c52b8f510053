/*
 * Builds a DOM tree for an order as the visitor walks it: enterGroupNode, visitValueNode and
 * leaveGroupNode append elements under currentParentElement, which they move down and up the tree.
 * The first root group creates the BaseDocument and its root element. Other groups are added as
 * OrderGroupNodeElement on first sight, and their contents are skipped. Such an element later
 * passes its node and this visitor back to JBossOrderCacheManager.visitNode when its children are
 * first read. A group that already holds its element as user data then becomes the current parent,
 * so the visitor stays bound to the one document it built.
 */
package com.brivanex.oms.handler.order.visitor.base.dom;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.handler.order.visitor.base.AbstractConverterOrderVisitor;
import com.brivanex.oms.handler.order.visitor.base.AbstractDOMOrderVisitor;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;

import java.util.Collection;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;
import oracle.communications.ordermanagement.rule.impl.BaseXMLRuleContext;
import oracle.communications.ordermanagement.util.dom.xml.BaseDocument;
import oracle.communications.ordermanagement.util.dom.xml.NameValuePairNSElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JBossDOMOrderVisitor extends AbstractConverterOrderVisitor {

	private static final Log LOG = LogFactory.getLog(JBossDOMOrderVisitor.class);

	/**
	 * Null until the first root group is entered, so getDocument returns null before that.
	 */
	private BaseDocument orderDocument = null;
	private Element currentParentElement = null;
	/**
	 * This one rule context instance is attached as user data to every group and value element
	 * this visitor creates.
	 */
	private final BaseXMLRuleContext viewRuleContext = new BaseXMLRuleContext();

	public JBossDOMOrderVisitor(final DataFormatFactory formatFactory, final Map<Long, Collection<Long>> filteredNodes,
			final Map<Long, Collection<Long>> pivotNodes) {
		super(formatFactory, filteredNodes, pivotNodes);
	}

	public Document getDocument() {
		return getOrderDocument();
	}

	@Override
	public OrderVisitor.Action enterGroupNode(final ViewNode viewNode, final VisitorGroupNode groupNode) {
		// A root seen again after the document exists falls to the else branch, where its stored
		// element becomes the current parent again.
		if (viewNode.isRootNode() && getOrderDocument() == null) {
			setOrderDocument(new BaseDocument());
			currentParentElement = new OrderDocumentElement(getOrderDocument(), viewNode, groupNode, this);
			addNodeAttributes(viewNode, groupNode, currentParentElement);
			groupNode.setUserData(currentParentElement);
			orderDocument.setDocumentElement(currentParentElement);
		} else {
			// No user data means the group has not been built yet. Its element is created and
			// appended, and SKIP defers its children until the element's children are read.
			if (!groupNode.isSetUserData()) {
				Element element = new OrderGroupNodeElement(currentParentElement, viewNode, groupNode, this);
				groupNode.setUserData(element);
				addNodeAttributes(viewNode, groupNode, element);
				AbstractDOMOrderVisitor.addReferencedAttr(groupNode, element);
				currentParentElement.appendChild(element);
				element.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer", viewNode, null);
				element.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache", viewRuleContext, null);
				return OrderVisitor.Action.SKIP;
			} else {
				currentParentElement = (Element) groupNode.getUserData();
			}
		}

		return OrderVisitor.Action.NEXT;
	}

	@Override
	public OrderVisitor.Action leaveGroupNode(final ViewNode viewNode, final Long nodeIndex) {
		// Moves back up one level. This relies on currentParentElement being the element of the
		// group just left. The root element's parent is the document, so it stays current.
		final Node parentNode = currentParentElement.getParentNode();
		if (parentNode instanceof Element) {
			currentParentElement = (Element) parentNode;
		}
		return OrderVisitor.Action.NEXT;
	}

	@Override
	public OrderVisitor.Action visitValueNode(final ViewNode viewNode, final VisitorValueNode valueNode) {
		Element element = null;
		// Type 12 view nodes become OrderValueNodeElement, whose text is parsed as XML only when
		// its children are first read. All other value nodes become a name-value element holding
		// the formatted value. If the constructor fails, the path and value are logged and the
		// walk halts without appending anything.
		if (viewNode.isType(12)) {
			try {
				element = new OrderValueNodeElement(currentParentElement, viewNode, valueNode, this, valueNode);
				valueNode.setUserData(element);
			} catch (Exception x) {
				final String message = "Error serializing order data to xml. path[" + viewNode.getMnemonicPath().toString() + "] value[" + valueNode.getValue()
						+ "]";
				LOG.error(message, x);
				return OrderVisitor.Action.HALT_ERROR;
			}
		} else {
			final String value = formatValueNode(viewNode, valueNode);
			element = new NameValuePairNSElement(currentParentElement, viewNode.getMnemonic(), "urn:com:metasolv:oms:xmlapi:1", value);
		}

		addNodeAttributes(viewNode, valueNode, element);
		element.setUserData("http://www.metasolv.com/provisioning/viewRuleContainer", viewNode, null);
		element.setUserData("http://www.metasolv.com/provisioning/externalInstanceCache", viewRuleContext, null);
		currentParentElement.appendChild(element);
		return OrderVisitor.Action.NEXT;
	}

	/**
	 * Value nodes are passed in here too, so VisitorValueNode is accepted as a VisitorGroupNode.
	 */
	private void addNodeAttributes(final ViewNode viewNode, final VisitorGroupNode valueNode, final Element element) throws DOMException {
		AbstractDOMOrderVisitor.addIndexAttr(viewNode, element, valueNode.getNodeIndex());
		AbstractDOMOrderVisitor.addTypeAttr(viewNode, element);
		AbstractDOMOrderVisitor.addFalloutAttr(valueNode, element);
		addLockedAttr(viewNode, valueNode, element);
	}

	protected void addLockedAttr(final ViewNode viewNode, final VisitorGroupNode valueNode, final Element element) throws DOMException {
		// The attribute is written only when the instance is locked; unlocked instances carry no
		// instanceLocked attribute at all.
		if (isInstanceLocked(viewNode.getNodeID(), valueNode.getNodeIndex())) {
			element.setAttribute("instanceLocked", Boolean.TRUE.toString());
		}
	}

	protected void setOrderDocument(final BaseDocument orderDocument) {
		this.orderDocument = orderDocument;
	}

	public Document getOrderDocument() {
		return orderDocument;
	}

}
