/*
 * Runs the normal update comparison, but aborts it as soon as an added, updated or deleted node is
 * significant or passes isTopOrderTemplateCDTNode. Each edit callback runs
 * checkCompensationRequired first, then delegates to the superclass. A hit sets the compensation
 * flag and throws OrderComparisonAbortedException, which stops the traversal.
 * customCompareElements applies the same top-node test. Once the flag is set, getOrderDataUpdates
 * returns null instead of the collected modifications.
 */
package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.OrderComparisonAbortedException;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.request.OrderNodeModification;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Implementation of an OrderComparisonVisitor which supports correct initial 
 * comparison strategy for Amendment orders.
 */
public class InitialAmendmentComparisonVisitor extends UpdateOrderComparisonVisitorImpl {
	
	private static final Log log = LogFactory.getLog(InitialAmendmentComparisonVisitor.class);
	
	/**
	 * Starts false and is only ever set to true, by a call that then throws, so a true value means
	 * the comparison was aborted.
	 */
	private boolean compensationRequired = false;

	/**
	 * Constructor.
	 * 
	 */
	public InitialAmendmentComparisonVisitor(long orderId) { 
		super(orderId);
	}

	@Override
	public void nodeAdded(OrderTemplateNode addedNode,
						  long parentNodeIndex, Element addedElement)
			throws OrderComparisonAbortedException, InternalErrorException {
		// The check runs before delegation, so an aborting node never reaches the superclass and
		// its change is never recorded.
		checkCompensationRequired(addedNode);
		super.nodeAdded(addedNode, parentNodeIndex, addedElement);
	}

	@Override
	public void nodeUpdated(OrderTemplateNode updatedNode,
							long parentNodeIndex, long updateNodeIndex, String oldValue, String updatedValue,
							Element oldElement, Element newElement) throws OrderComparisonAbortedException, InternalErrorException {
		checkCompensationRequired(updatedNode);
		super.nodeUpdated(updatedNode, parentNodeIndex, updateNodeIndex, oldValue, updatedValue, oldElement, newElement);
		
	}
	
	@Override
	public void nodeDeleted(OrderTemplateNode deletedNode,
							long parentNodeIndex, long deletedNodeIndex, Element deletedElement) throws OrderComparisonAbortedException, InternalErrorException {
		checkCompensationRequired(deletedNode);
		super.nodeDeleted(deletedNode, parentNodeIndex, deletedNodeIndex, deletedElement);
		
	}

	@Override
	public boolean customCompareElements(OrderTemplateNode node,
                                         long targetParentIndex, List<Element> sourceReferences,
                                         List<Element> targetReferencesForParent) throws OrderComparisonAbortedException {
		
		if (isTopOrderTemplateCDTNode(node)) {
			setCompensationRequired(true);
		}

		// Returning false leaves these elements to the default comparison; the line is reached
		// only when the node does not pass the top-node test.
		return false; // we did not perform a custom comparison
	}


	/*
	 * Overridden to return null when compensation is required. 
	 */
	@Override
	public List<OrderNodeModification> getOrderDataUpdates() {
		 
		// Once compensation was flagged, callers get null rather than a partial list of
		// modifications.
		return isCompensationRequired() ? null : super.getOrderDataUpdates();
		
	}

	/**
	 * @param compensationRequired
	 *            the compensationRequired to set
	 * @throws OrderComparisonAbortedException 
	 */
	private void setCompensationRequired(boolean compensationRequired) throws OrderComparisonAbortedException {
		this.compensationRequired = compensationRequired;
		
		if (compensationRequired) {
			
			// The flag is stored before the throw, so code that catches the exception can still
			// read isCompensationRequired.
			throw new OrderComparisonAbortedException("Found significant node. Compensation required. Abort comparison.");
		}


	}

	/**
	 * @return the compensationRequired
	 */
	public boolean isCompensationRequired() {
		return compensationRequired;
	}

	private void checkCompensationRequired(OrderTemplateNode node) throws OrderComparisonAbortedException {
		// A non-significant node still aborts if it passes the top-node test.
		if (node.isSignificant()) {
			setCompensationRequired(true);
		} else {
			if (isTopOrderTemplateCDTNode(node)) {
				setCompensationRequired(true);
			}
		}
	}
 

}
