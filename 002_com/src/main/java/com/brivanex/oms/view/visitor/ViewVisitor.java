package com.brivanex.oms.view.visitor;

import com.brivanex.oms.model.order.DataInstance;

/**
 * <code>ViewVisitor</code> defines events iterating over data instances master view
 *
 */
public interface ViewVisitor
{
	/**
	* Callback triggered for every group node of the data view
	* @param dataInstance
	*/
	void visitGroupNode(DataInstance dataInstance);
	
	/**
	 * Callback triggered when leaving every group node of the view
	 * @param dataInstance
	 */
	void leaveGroupNode(DataInstance dataInstance);
	
	/**
	 * Callback triggered for every leaf node of the master view
	 * @param dataInstance
	 */
	void visitValueNode(DataInstance dataInstance);
}
