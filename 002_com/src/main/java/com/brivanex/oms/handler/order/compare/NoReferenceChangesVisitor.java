/*
 * Guards an update comparison against changes to reference nodes. Each added, deleted or updated
 * element is first analyzed with this object as the element visitor, and only if that analysis
 * completes is the callback forwarded to the wrapped UpdateOrderComparisonVisitor. visit throws
 * UnsupportedOperationException for a node of type REFERENCE, so a reference met during analysis
 * aborts the callback before the wrapped visitor sees it. Group entry and exit and the final
 * modification list pass straight through.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.request.OrderNodeModification;

import java.util.List;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class NoReferenceChangesVisitor implements UpdateOrderComparisonVisitor, OrderDataElementVisitor{

    private static final Log log = LogFactory.getLog(NoReferenceChangesVisitor.class);
    
    private final UpdateOrderComparisonVisitor decoratedVisitor;
    
	public NoReferenceChangesVisitor(UpdateOrderComparisonVisitor decoratedVisitor) {
		this.decoratedVisitor = decoratedVisitor;
	}
	
	@Override
	public void visit(MasterOrderTemplateNode node, Element dataElement) {
        // Only REFERENCE nodes are rejected, and every other node type returns with no effect, so
        // this visit serves purely as a check.
        if(node.isNodeType(MasterOrderTemplateNode.Type.REFERENCE)){
            throw new UnsupportedOperationException("Modifications of references are not allowed in this context.");
        }
	}

	@Override
	public boolean customCompareElements(OrderTemplateNode node,
			long targetParentIndex, List<Element> sourceElements,
			List<Element> targetElements) {
		// Returns false for every node and, unlike the other callbacks, is not delegated.
		return false;
	}

	@Override
	public void enterGroupNode(OrderTemplateNode groupNode,
			long groupNodeIndex, Element targetGroupElement,
			Element sourceGroupElement) throws OrderComparisonAbortedException,
			InternalErrorException {
		getDecoratedVisitor().enterGroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);
	}

	@Override
	public void leaveGroupNode(OrderTemplateNode groupNode,
			long groupNodeIndex, Element targetGroupElement,
			Element sourceGroupElement) throws OrderComparisonAbortedException,
			InternalErrorException {
		getDecoratedVisitor().leaveGroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);
	}

	@Override
	public void nodeAdded(OrderTemplateNode addedNode, long parentNodeIndex,
			Element addedElement) throws OrderComparisonAbortedException,
			InternalErrorException {
        // The guard avoids serializing the element to XML text when debug logging is off, because
        // asXML runs before log.debug is even called.
        if (log.isDebugEnabled()) {
            log.debug("Adding element:");
            log.debug(XMLHelper.asXML(addedElement));
        }
		// Analysis runs before delegation, so if it throws, the wrapped visitor is never told of
		// the addition.
		OrderComparisonUtil.analyzeElement(addedNode, addedElement, this);
		getDecoratedVisitor().nodeAdded(addedNode, parentNodeIndex, addedElement);
	}

	@Override
	public void nodeDeleted(OrderTemplateNode deletedNode, long parentNodeIndex,
			long deletedNodeIndex, Element deletedElement)
			throws OrderComparisonAbortedException, InternalErrorException {
        if (log.isDebugEnabled()) {
            log.debug("Deleting element:");
            log.debug(XMLHelper.asXML(deletedElement));
        }
		// Deleted elements are checked the same way, so removing a reference is refused as well as
		// adding one.
		OrderComparisonUtil.analyzeElement(deletedNode, deletedElement, this);
		getDecoratedVisitor().nodeDeleted(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement);
	}

	@Override
	public void nodeUpdated(OrderTemplateNode updatedNode, long parentNodeIndex,
			long updateNodeIndex, String oldValue, String newValue,
			Element oldElement, Element newElement)
			throws OrderComparisonAbortedException, InternalErrorException {
        if (log.isDebugEnabled()) {
            log.debug("Updating element:");
            log.debug("from:");
            log.debug(XMLHelper.asXML(oldElement));
            log.debug("to:");
            log.debug(XMLHelper.asXML(newElement));
        }
		// Only the new element is analyzed; the old element is logged but not checked.
		OrderComparisonUtil.analyzeElement(updatedNode, newElement, this);
		getDecoratedVisitor().nodeUpdated(updatedNode, parentNodeIndex, updateNodeIndex, oldValue, newValue, oldElement, newElement);
	}

	@Override
	public List<OrderNodeModification> getOrderDataUpdates() {
		// Modifications come only from the wrapped visitor, because this class records nothing
		// itself.
		return getDecoratedVisitor().getOrderDataUpdates();
	}

	private UpdateOrderComparisonVisitor getDecoratedVisitor() {
		return decoratedVisitor;
	}

}
