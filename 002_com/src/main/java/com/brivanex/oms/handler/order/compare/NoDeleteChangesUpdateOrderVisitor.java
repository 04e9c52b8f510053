/*
 * Wraps another UpdateOrderComparisonVisitor and forwards group entry and exit, additions, updates
 * and the final modification list to it unchanged, while dropping every deletion callback. The
 * wrapper keeps no state of its own, so getOrderDataUpdates returns whatever the wrapped visitor
 * built from the calls it was given, and nodes removed through this wrapper leave no trace there.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.request.OrderNodeModification;

import java.util.List;

import org.w3c.dom.Element;

public class NoDeleteChangesUpdateOrderVisitor implements
		UpdateOrderComparisonVisitor {
	
    /**
     * Receives every forwarded callback. It is set once in the constructor and not checked for
     * null, so a null here fails only on the first forwarded call.
     */
    private final UpdateOrderComparisonVisitor decoratedVisitor;
    
	public NoDeleteChangesUpdateOrderVisitor(UpdateOrderComparisonVisitor decoratedVisitor) {
		this.decoratedVisitor = decoratedVisitor;
	}

	@Override
	public boolean customCompareElements(OrderTemplateNode node,
			long targetParentIndex, List<Element> sourceElements,
			List<Element> targetElements) {
		// Answers false for every node without asking the wrapped visitor.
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
		getDecoratedVisitor().nodeAdded(addedNode, parentNodeIndex, addedElement);
	}

	@Override
	public void nodeDeleted(OrderTemplateNode deletedNode, long parentNodeIndex,
			long deletedNodeIndex, Element deletedElement)
			throws OrderComparisonAbortedException, InternalErrorException {
		// deletions are not passed on to the decorated visitor
	}

	@Override
	public void nodeUpdated(OrderTemplateNode updatedNode, long parentNodeIndex,
			long updateNodeIndex, String oldValue, String newValue,
			Element oldElement, Element newElement)
			throws OrderComparisonAbortedException, InternalErrorException {
		getDecoratedVisitor().nodeUpdated(updatedNode, parentNodeIndex, updateNodeIndex, oldValue, newValue, oldElement, newElement);
	}

	@Override
	public List<OrderNodeModification> getOrderDataUpdates() {
		// The list is the wrapped visitor's own, built from the calls it received, which through
		// this wrapper never include deletions.
		return getDecoratedVisitor().getOrderDataUpdates();
	}

	private UpdateOrderComparisonVisitor getDecoratedVisitor() {
		return decoratedVisitor;
	}

}
