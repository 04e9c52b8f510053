/*
 * Serializes the order view as XML text into a single StringBuffer, using XMLProcessorUtil to
 * write each opening and closing tag. Group nodes open a tag on enter and close it on leave. Value
 * nodes write the opening tag, the formatted value and the closing tag in one call. When
 * requested, the output is wrapped in a GetOrder.Response element, which is closed on leaving the
 * root node. Each callback returns NEXT, so the walk never stops early.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.handler.order.visitor.VisitorReferenceNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.jsp.xmlapi.XMLProcessorUtil;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;

import java.util.Collection;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLOrderVisitor extends AbstractConverterOrderVisitor implements
	OrderVisitor {
	private static Log log = LogFactory.getLog(AbstractConverterOrderVisitor.class);
	/**
	 * Accumulates the whole document across callbacks.
	 */
	private final StringBuffer orderDataXML;
	boolean includeGetOrderRootElement = false;


	public XMLOrderVisitor(DataFormatFactory formatFactory,
			Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes,
			boolean includeGetOrderRootElement) {
		super(formatFactory, filteredNodes, pivotNodes);
		this.includeGetOrderRootElement = includeGetOrderRootElement;
		if(includeGetOrderRootElement) {
			// The wrapper's opening tag is written before any node.
			orderDataXML = new StringBuffer("<GetOrder.Response>");
		}
		else
		{
			orderDataXML = new StringBuffer();
		}
	}

	private void startXMLElement(ViewNode viewNode, Long nodeIndex, Long referencedIndex, boolean instanceIsLocked, boolean isFallout) {
		XMLProcessorUtil.startXMLElement(viewNode, nodeIndex, referencedIndex, instanceIsLocked, isFallout, orderDataXML);
	}

	private void endXMLElement(ViewNode viewNode) {
		XMLProcessorUtil.endXMLElement(viewNode, orderDataXML);
	}


	public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode) {
		Long nodeIndex = groupNode.getNodeIndex();
		// The lock state and fallout flag of the instance are passed into the opening tag.
		boolean instanceIsLocked = isInstanceLocked(viewNode.getNodeID(), nodeIndex);
		Long referencedIndex = null;
		// For reference nodes the index of the referenced node is included; it stays null when
		// there is none.
		if (groupNode instanceof VisitorReferenceNode) {
			VisitorNode referencedNode = ((VisitorReferenceNode)groupNode).getReferencedNodeInfo();
			if (referencedNode != null) {
				referencedIndex = referencedNode.getNodeIndex();
			}
		}
		startXMLElement(viewNode, nodeIndex, referencedIndex, instanceIsLocked, groupNode.isFallout());
		return Action.NEXT;
	}

	public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex) {
		// end group node
		endXMLElement(viewNode);
		// The wrapper closes right after the root node's own closing tag.
		if (includeGetOrderRootElement && viewNode.isRootNode()) {
			orderDataXML.append("</GetOrder.Response>");
		}
		return Action.NEXT;
	}

	public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode) {
		Long nodeIndex = valueNode.getNodeIndex();
		Long referencedIndex = null;
		if (valueNode instanceof VisitorReferenceNode) {
			VisitorNode referencedNode = ((VisitorReferenceNode)valueNode).getReferencedNodeInfo();
			if (referencedNode != null) {
				referencedIndex = referencedNode.getNodeIndex();
			}
		}
		boolean instanceIsLocked = isInstanceLocked(viewNode.getNodeID(), nodeIndex);
		// start value node
		startXMLElement(viewNode, nodeIndex, referencedIndex, instanceIsLocked, valueNode.isFallout());
		// add node's value
		formatValueNode(viewNode, valueNode, orderDataXML);
		// end value node
		endXMLElement(viewNode);

		return Action.NEXT;
	}

	public StringBuffer getOrderDataXML() {
		// Returns the buffer itself, so later visits keep appending to what the caller holds.
		return orderDataXML;
	}


}
