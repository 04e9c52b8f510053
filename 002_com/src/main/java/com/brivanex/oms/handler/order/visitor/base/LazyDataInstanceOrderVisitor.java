/*
 * Builds a tree of lazily loaded data instances. On a group's first visit, the group gets a
 * LazyDataInstance kept in its user data, and its children are skipped. When that instance later
 * loads its children, the same node is visited again. This time the stored instance is made
 * current and traversal descends to build the children. Value nodes get the superclass's ordinary
 * instance.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.cache.jboss.DataInstanceOrderVisitor;
import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorNode;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;

import java.util.Collection;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.jboss.cache.Fqn;

public class LazyDataInstanceOrderVisitor extends DataInstanceOrderVisitor {


	public LazyDataInstanceOrderVisitor(MetaData metadata, DataFormatFactory formatFactory,
			Fqn rootFqn, Map<Long, Collection<Long>> filteredNodes,
			Map<Long, Collection<Long>> pivotNodes, int orderDataFormat,
			DataPerspective dataPerspective, OrderCacheManager.AccessType accessType) {
		super(metadata, formatFactory, rootFqn, filteredNodes, pivotNodes, orderDataFormat, dataPerspective,
				accessType);
	}

	// the first visit creates the lazy instance and skips the children; later visits reuse it
	@Override
	public OrderVisitor.Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode) {
		if(groupNode.isSetUserData()) {
			setCurrentGroupDataInstance((DataInstance)groupNode.getUserData());
			return OrderVisitor.Action.NEXT;
		} else {
			super.enterGroupNode(viewNode, groupNode);
			// The instance the superclass made current is moved into the group's user data, which
			// is what the next visit checks before descending.
			groupNode.setUserData(popCurrentGroupDataInstance());
			return OrderVisitor.Action.SKIP;
		}
	}

	@Override
	protected DataInstance createDataInstance(ViewNode viewNode,
			VisitorNode nodeInfo, long nodeIndex, long parentNodeIndex,
			boolean instanceIsLocked) {
		
		if(viewNode.isNodeType(MasterOrderTemplateNode.Type.VALUE)) {
			return super.createDataInstance(viewNode, nodeInfo, nodeIndex, parentNodeIndex,
					instanceIsLocked);
		} else {
			// This visitor is handed to the lazy instance, so loading its children later re-runs
			// this same visitor on the node.
			DataInstance result = new LazyDataInstance(viewNode, nodeIndex, parentNodeIndex, instanceIsLocked, nodeInfo, this);
			nodeInfo.setUserData(result);
			return result;
		}
		
	}

}
