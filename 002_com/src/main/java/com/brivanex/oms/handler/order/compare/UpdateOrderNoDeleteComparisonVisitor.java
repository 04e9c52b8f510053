/*
 * Runs comparison callbacks through a fixed chain of three visitors: a
 * NoDeleteChangesUpdateOrderVisitor wraps a NoReferenceChangesVisitor, which wraps an
 * UpdateOrderComparisonVisitorImpl for the given order. Every callback except
 * customCompareElements is passed to the outermost visitor unchanged. Results are read back
 * through that same outermost visitor.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.request.OrderNodeModification;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Delegates to an update visitor chain that leaves out delete and reference changes.
 */
public class UpdateOrderNoDeleteComparisonVisitor implements UpdateOrderComparisonVisitor 
{
	private final UpdateOrderComparisonVisitor decoratedVisitor;
	
	public UpdateOrderNoDeleteComparisonVisitor(long orderId) 
	{
		// The outermost visitor receives each call first, so a callback it does not pass on never
		// reaches the inner visitors.
		this.decoratedVisitor = new NoDeleteChangesUpdateOrderVisitor(
				new NoReferenceChangesVisitor(
						new UpdateOrderComparisonVisitorImpl(orderId)));
	}

	/**
	 * No custom comparison is done.
	 */
	public boolean customCompareElements(OrderTemplateNode node,
			long targetParentIndex, List<Element> sourceReferences,
			List<Element> targetReferencesForParent) 
	{
		// This answer is given here and never asks the wrapped chain.
		return false;
	}

	public void enterGroupNode(OrderTemplateNode groupNode,
			long groupNodeIndex, Element targetGroupElement,
			Element sourceGroupElement)
			throws OrderComparisonAbortedException, InternalErrorException {
		// Group entry and exit must reach the chain in step with the node callbacks between them,
		// because the innermost visitor builds its paths from its current group path.
		getDecoratedVisitor().enterGroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);
	}

	public void leaveGroupNode(OrderTemplateNode groupNode,
			long groupNodeIndex, Element targetGroupElement,
			Element sourceGroupElement)
			throws OrderComparisonAbortedException, InternalErrorException {
		getDecoratedVisitor().leaveGroupNode(groupNode, groupNodeIndex, targetGroupElement, sourceGroupElement);
	}

	public void nodeAdded(OrderTemplateNode addedNode, long parentNodeIndex,
			Element addedElement)
			throws OrderComparisonAbortedException, InternalErrorException {
		getDecoratedVisitor().nodeAdded(addedNode, parentNodeIndex, addedElement);
	}

	public void nodeDeleted(OrderTemplateNode deletedNode,
			long parentNodeIndex, long deletedNodeIndex, Element deletedElement)
			throws OrderComparisonAbortedException, InternalErrorException {
		getDecoratedVisitor().nodeDeleted(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement);
	}

	public void nodeUpdated(OrderTemplateNode updatedNode,
			long parentNodeIndex, long updateNodeIndex, String oldValue,
			String newValue, Element oldElement, Element newElement)
			throws OrderComparisonAbortedException, InternalErrorException 
	{
		getDecoratedVisitor().nodeUpdated(updatedNode, parentNodeIndex, updateNodeIndex, oldValue, newValue, oldElement, newElement);
	}

	/**
	 * The result comes from the outermost visitor, so it holds only the changes that made it
	 * through the chain.
	 */
	public List<OrderNodeModification> getOrderDataUpdates()
	{
		return getDecoratedVisitor().getOrderDataUpdates();
	}

	private UpdateOrderComparisonVisitor getDecoratedVisitor() 
	{
		return decoratedVisitor;
	}


}
