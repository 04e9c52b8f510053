/*
 * Turns comparison callbacks into a list of order data modifications: an OrderNodeAdd,
 * OrderNodeUpdate or OrderNodeDelete for each added, updated or deleted node, appended to
 * updateList in the order the callbacks arrive. Each callback reads the current group path from
 * the base class at the moment it is called. An add builds a NodeChangeData tree by recursing
 * through the added element: group, reference and complex-type nodes gain one child change per
 * matching child element, while value nodes take their text or pretty-printed XML content.
 * getOrderDataUpdates hands back the same list that later callbacks keep filling.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.request.NodeChangeData;
import com.brivanex.oms.request.OrderNodeAdd;
import com.brivanex.oms.request.OrderNodeDelete;
import com.brivanex.oms.request.OrderNodeModification;
import com.brivanex.oms.request.OrderNodeUpdate;

import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.NamespaceHelper;
import oracle.communications.ordermanagement.util.dom.xml.NoNamespaceElement;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateOrderComparisonVisitorImpl extends AbstractOrderComparisonVisitor implements UpdateOrderComparisonVisitor 
{
	/**
	 * Used only to report an "index" attribute that cannot be parsed.
	 */
	private static final Log log = LogFactory.getLog(UpdateOrderComparisonVisitorImpl.class);

	/**
	 * Kept for subclasses through getOrderId; none of the change objects built here carry it.
	 */
	private final long orderId;

	/**
	 * Returned as is by getUpdateList and getOrderDataUpdates, so callers share this list and see
	 * any changes appended after they fetched it.
	 */
	private final List<OrderNodeModification> updateList = new ArrayList<OrderNodeModification>();

	public UpdateOrderComparisonVisitorImpl(long orderId) {
		this.orderId = orderId;
	}

	public void nodeAdded(OrderTemplateNode addedNode, long parentNodeIndex, Element addedElement)
			throws OrderComparisonAbortedException, InternalErrorException 
	{
		// The path is the group's own path, without the added node, and is stored as the add's
		// parent path; the node itself is described by the change tree.
		createNodeAdd(addedNode, addedElement, getCurrentGroupPath().getPath());
	}

	public void nodeUpdated(OrderTemplateNode updatedNode, long parentNodeIndex, long updateNodeIndex, String oldValue,
			String updatedValue, Element oldElement, Element newElement) throws OrderComparisonAbortedException, InternalErrorException 
	{
		// Like an add, an update records the group path as its parent path and keeps the node's
		// index inside the NodeChangeData.
		createNodeUpdate(updatedNode, updateNodeIndex, oldValue, updatedValue, getCurrentGroupPath().getPath());
	}

	public void nodeDeleted(OrderTemplateNode deletedNode, long parentNodeIndex, long deletedNodeIndex,
			Element deletedElement) throws OrderComparisonAbortedException, InternalErrorException 
	{
		// A delete, unlike an add or update, gets the full path down to the deleted node and its
		// index and carries no change data.
		getUpdateList().add(new OrderNodeDelete(getCurrentGroupPath().getPath(deletedNode, deletedNodeIndex)));
	}

	public List<OrderNodeModification> getOrderDataUpdates() 
	{
		return getUpdateList();
	}

	/**
	 * Takes mnemonic and type names from the template node, whereas buildAddedNodeChange reads
	 * them from the element itself.
	 */
	protected NodeChangeData buildUpdatedNodeChange(OrderTemplateNode updatedNode, long updatedNodeIndex,
			String oldValue, String updatedValue)
	{
		NodeChangeData nodeChange = new NodeChangeData(updatedNode.getMnemonic(), updatedNode.getComplexTypeName(), updatedNode.getComplexTypeNamespace());
		nodeChange.setIndex(updatedNodeIndex);
		nodeChange.setValue(updatedValue);
		nodeChange.setOldValue(oldValue);
		return nodeChange;
	}

	/**
	 * @param node
	 *            the OrderTemplateNode used to add a new change for the
	 *            addedElement. It is an new or exisinting node that is associate
	 *            to the addedElement
	 * @param element
	 *            the changed added to the new order
	 * @return the NodeChangeData containtng the node updates for the given
	 *         added element and node
	 */
	protected NodeChangeData buildAddedNodeChange(OrderTemplateNode node, Element element) throws InternalErrorException 
	{
		// Mnemonic and complex type come from the element, so a child change is named after the
		// element that was actually added.
		NamespaceHelper nameHelper = new NamespaceHelper(element);
		String mnemonic = nameHelper.getMnemonic();
		String typeName = nameHelper.getComplexTypeName();
		String typeNs = nameHelper.getComplexTypeNamespace();
		NodeChangeData nodeChange = new NodeChangeData(mnemonic, typeName, typeNs);
		// If this returns false the change keeps only its names and any index, with no children
		// and no value.
		if (onAddNodeChange(node, element, nodeChange)) 
		{
			if (node.isNodeType(MasterOrderTemplateNode.Type.GROUP) || node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE) || node.isNodeType(MasterOrderTemplateNode.Type.COMPLEX_TYPE)) 
			{
				// For each template child, the element's child nodes with that mnemonic are
				// fetched and each element among them gets its own change, built by recursing into
				// this method.
				for (OrderTemplateNode childNode : getChildren(node, element)) 
				{
					List<?> childElements = OrderComparisonUtil.getChildNodesByMnemonic(element, childNode.getMnemonic());	
					// A null result means the element has no children with this mnemonic, and that
					// template child is skipped.
					if (childElements != null) 
					{
						for (Object name : childElements) 
						{
							Element child = (Element) name;
							// Only element nodes recurse, so the depth of the change tree follows
							// the nesting of elements under the added element.
							if (child.getNodeType() == Node.ELEMENT_NODE) 
							{
								NodeChangeData childNodeChange = buildAddedNodeChange(childNode, child);
								nodeChange.addChild(childNodeChange);
								// Linking in both directions lets a child change reach its parent
								// as well as the parent reaching its children.
								childNodeChange.setParent(nodeChange);
							}
						}
					}
				}
			} 
			else if (node.isNodeType(MasterOrderTemplateNode.Type.VALUE)) 
			{
				setNodeChangeValueForValueNode(node, element, nodeChange);
			}
		}
		return nodeChange;
	}
	
	/**
	 * DOM getAttribute returns "" for a missing attribute, which leaves the index unset. For
	 * example, "3" sets index 3, while "x3" is logged and also leaves the index unset.
	 */
	boolean onAddNodeChange(MasterOrderTemplateNode node, Element addedNode,
			NodeChangeData nodeChange) 
	{
		String indexAttr = addedNode.getAttribute("index");
		if (!"".equals(indexAttr)) 
		{
			try {
				nodeChange.setIndex(Long.parseLong(indexAttr));
			} catch (NumberFormatException e) 
			{
				log.error("Index for added data instance '" + nodeChange.getMnemonic() 
							+ "' is invalid: " + indexAttr + ".  Index will be automatiicaly set.", e);
			}
		}
		// This is the only return, so every node type check and recursion in buildAddedNodeChange
		// goes ahead.
		return true;
	}

	protected long getOrderId() 
	{
		return this.orderId;
	}

	protected List<OrderNodeModification> getUpdateList() 
	{
		return updateList;
	}
	
	/**
	 * @param addedNode
	 *            the node that is added the in the add list
	 * @param addedElement
	 *            the element that was added
	 * @param parentPath 
	 *            the path of the parent node used for the OrderNodeAdd
	 * @return the OrderNodeAdd that was added to the update list
	 */
	protected OrderNodeAdd createNodeAdd(OrderTemplateNode addedNode, Element addedElement, String parentPath) throws InternalErrorException
	{
		// Only the root change of the add gets its template node set; the child changes built by
		// recursion do not.
		OrderNodeAdd orderNodeAdded = new OrderNodeAdd();
		NodeChangeData nodeChange = buildAddedNodeChange(addedNode, addedElement);
		orderNodeAdded.addNodeChange(nodeChange);
		orderNodeAdded.setNodePath(parentPath);
		nodeChange.setOrderTemplateNode(addedNode);
		getUpdateList().add(orderNodeAdded);
		return orderNodeAdded;
	}

	protected OrderNodeUpdate createNodeUpdate(OrderTemplateNode updatedNode, long updateNodeIndex, String oldValue, String updatedValue, String parentPath)
	{
		// Each update holds exactly one change, made of the template node's names, the index and
		// both values.
		OrderNodeUpdate orderNodeUpdated = new OrderNodeUpdate();
		orderNodeUpdated.addNodeChange(buildUpdatedNodeChange(updatedNode, updateNodeIndex, oldValue, updatedValue));
		orderNodeUpdated.setNodePath(parentPath);
		getUpdateList().add(orderNodeUpdated);
		return orderNodeUpdated;
	}
	
	protected void setNodeChangeValueForValueNode(OrderTemplateNode addedNode,
			Element addedElement, NodeChangeData nodeChange) 
	{
		// For nodes other than type 12, each text child overwrites the value, so the last text
		// child wins. Text "a", then a comment, then text "b" gives "b", and an element with no
		// text children leaves the value unset.
		if (!addedNode.isType(12)) 
		{
			// If not a ComplexTypeWrapper then set value using the node value of text nodes
			NodeList children = addedElement.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) 
			{
				Node child = children.item(i);
				if (child.getNodeType() == Node.TEXT_NODE) 
				{
					nodeChange.setValue(child.getNodeValue());
				}
			}
		} 
		else 
		{
			// get the value, it may be a text node or a XML node. Text nodes are read first so that any XML node value takes precedence
			for (Node child = addedElement.getFirstChild(); child != null; child = child.getNextSibling()) 
			{
				if (child.getNodeType() == Node.TEXT_NODE
						&& StringUtils.isNotBlank(child.getNodeValue())) 
				{
					nodeChange.setValue(child.getNodeValue());
				}
			}
			// Each element child overwrites both the text value and any earlier element, so the
			// last element child gives the final value.
			for (Node child = addedElement.getFirstChild(); child != null; child = child.getNextSibling()) 
			{
				if (child.getNodeType() == Node.ELEMENT_NODE) 
				{
					if (child instanceof NoNamespaceElement) 
					{
						// A NoNamespaceElement is printed through its wrapped node rather than
						// itself.
						NoNamespaceElement ctwElement = (NoNamespaceElement) child;
						Node originalNode = ctwElement.getWrappedNode();
						nodeChange.setValue(XMLHelper.prettyPrintXML(originalNode, true));
					} 
					else 
					{
						nodeChange.setValue(XMLHelper.prettyPrintXML(child, true));
					}
				}
			}
		}
	}
	
	/**
	 * Returns the value instead of storing it, and stops at the first match rather than the last.
	 * Returns null when no suitable child exists.
	 */
	protected String getAddedNodeValueChangeForValueNode(OrderTemplateNode addedNode, Element addedElement) 
	{
		String valueChange = null;

		// Type code 12 is checked here as in setNodeChangeValueForValueNode, so both methods
		// choose their sources by the same rule.
		if (!addedNode.isType(12)) 
		{
			// If not a ComplexTypeWrapper then use the node value of the first text node
			NodeList children = addedElement.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) 
			{
				Node child = children.item(i);
				if (child.getNodeType() == Node.TEXT_NODE) 
				{
					valueChange = child.getNodeValue();
					return valueChange;
				}
			}
		} 
		else 
		{
			// get theTEXT_NODE value first
			for (Node child = addedElement.getFirstChild(); child != null; child = child.getNextSibling()) 
			{
				// Blank text is skipped, so a non-blank text child after some whitespace can still
				// be picked up.
				if (child.getNodeType() == Node.TEXT_NODE
						&& StringUtils.isNotBlank(child.getNodeValue())) 
				{
					valueChange = child.getNodeValue();
					break;
				}
			}
			// get the XML node value second
			for (Node child = addedElement.getFirstChild(); child != null; child = child.getNextSibling()) 
			{
				// A first element child found in this loop replaces any text value taken by the
				// loop above.
				if (child.getNodeType() == Node.ELEMENT_NODE) 
				{
					if (child instanceof NoNamespaceElement) 
					{
						NoNamespaceElement ctwElement = (NoNamespaceElement) child;
						Node originalNode = ctwElement.getWrappedNode();
						valueChange = XMLHelper.prettyPrintXML(originalNode, true);
						break;
					} 
					else 
					{
						valueChange = XMLHelper.prettyPrintXML(child, true);
						break;
					}
				}
			}
		}
		return valueChange;
	}

}
