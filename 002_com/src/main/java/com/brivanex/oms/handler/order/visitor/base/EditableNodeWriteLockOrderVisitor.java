/*
 * Walks an order and marks nodes to acquire write locks. Every value node is marked, and every
 * group node except those of ROOT type is marked, whatever isInstanceLocked reports. Leaving a
 * group does nothing, and every callback returns Action.NEXT.
 */
package com.brivanex.oms.handler.order.visitor.base;

import com.brivanex.oms.handler.order.visitor.OrderVisitor;
import com.brivanex.oms.handler.order.visitor.VisitorGroupNode;
import com.brivanex.oms.handler.order.visitor.VisitorValueNode;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

import java.util.Collection;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

public class EditableNodeWriteLockOrderVisitor extends AbstractConverterOrderVisitor implements OrderVisitor {

	public EditableNodeWriteLockOrderVisitor(DataFormatFactory formatFactory, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes) {		
		super(formatFactory, filteredNodes, pivotNodes);
	}

	@Override
	public Action enterGroupNode(ViewNode viewNode, VisitorGroupNode groupNode) {
		//force write locks on all non root nodes, regardless of their access rights
		isInstanceLocked(viewNode.getNodeID(), groupNode.getNodeIndex()); // result is not used
		// Root-type groups get no write lock request, but a value node directly under the root is
		// still marked.
		if (!viewNode.isNodeType(MasterOrderTemplateNode.Type.ROOT)) {
			groupNode.setAcquireWriteLock(true);
		}		
		
		return Action.NEXT;
	}

	@Override
	public Action visitValueNode(ViewNode viewNode, VisitorValueNode valueNode) {
		isInstanceLocked(viewNode.getNodeID(), valueNode.getNodeIndex());		
		valueNode.setAcquireWriteLock(true);
		return Action.NEXT;
	}

	@Override
	public Action leaveGroupNode(ViewNode viewNode, Long nodeIndex) {
		return Action.NEXT;
	}

}
