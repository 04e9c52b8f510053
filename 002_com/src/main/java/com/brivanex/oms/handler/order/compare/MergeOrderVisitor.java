package com.brivanex.oms.handler.order.compare;

import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * <p>Interface that should be implemented to be notified when performing the 
 * default order comparison on the difference between the existing order 
 * and the target order request.</p>
 */
public interface MergeOrderVisitor extends UpdateOrderComparisonVisitor{

	/**
	 * Should be implemented by sub classes.<br>
	 * 
	 * @param otNode
	 * @param parentNodeIndex
	 * @param updateNodeIndex
	 * @param oldValue
	 * @param updatedValue
	 * @param oldElement
	 * @param newElement
	 * @param parentPath
	 */
	public void nodeUpdated(OrderTemplateNode otNode, long parentNodeIndex,
			long updateNodeIndex, String oldValue, String updatedValue,
			Element oldElement, Element newElement, String parentPath); 

	/**
	 * Should be implemented by sub classes.<br> 
	 * 
	 * @param otNode
	 * @param parentNodeIndex
	 * @param addedElement
	 * @param parentPath
	 * @throws InternalErrorException 
	 */
	public void nodeAdded(OrderTemplateNode otNode, long parentNodeIndex,
			Element addedElement, String parentPath) throws InternalErrorException;

	/**
	 * Called when a change already exists in the current order data unchanged, so no edit is
	 * created for it.
	 */
	public void matchedAddedNode(long nodeIndex, OrderTemplateNode otNode,
			Element addedElement);

	public void matchedUpdatedNode(long nodeIndex, OrderTemplateNode otNode,
			Element updatedElement);

	public void matchedDeletedNode(long nodeIndex, OrderTemplateNode otNode,
			Element deletedElement);

	/**
	 * The matched-index getters report the current data node indexes that each kind of change
	 * resolved to without an edit.
	 */
	public Collection<Long> getMatchedAddedNodes();

	public Collection<Long> getMatchedUpdatedNodes(); 

	public Collection<Long> getMatchedDeletedNodes();

}
