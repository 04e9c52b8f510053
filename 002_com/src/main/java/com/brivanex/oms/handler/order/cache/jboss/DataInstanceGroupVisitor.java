/*
 * Builds data instances for one group subtree of the cache, anchored at a fixed group Fqn rather
 * than at the order root. A child's key is the current group instance's key with the view node's
 * mnemonic and index appended. The base visitor must therefore set the current group before
 * children are keyed. With no current group, the anchor Fqn itself is the key.
 */
package com.brivanex.oms.handler.order.cache.jboss;

import com.brivanex.oms.handler.order.cache.OrderCacheManager;
import com.brivanex.oms.handler.order.visitor.base.AbstractDataInstanceOrderVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.DataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataPerspective;

import java.util.Collection;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.jboss.cache.Fqn;

public class DataInstanceGroupVisitor extends AbstractDataInstanceOrderVisitor {
	private Fqn groupFqn;
	
	public DataInstanceGroupVisitor(MetaData metadata, DataFormatFactory formatFactory,
			Fqn groupFqn, Map<Long, Collection<Long>> filteredNodes, Map<Long, Collection<Long>> pivotNodes,
			int orderDataFormat, DataPerspective dataPerspective, 
			OrderCacheManager.AccessType accessType) {
		super(metadata, formatFactory, filteredNodes,pivotNodes,
				orderDataFormat, dataPerspective, accessType);
		setGroupFqn(groupFqn);
	}
	
	private void setGroupFqn(Fqn groupFqn) {
		this.groupFqn = groupFqn;
	}
	
	protected Fqn getGroupFqn() {
		return this.groupFqn;
	}
	
	@Override
	protected long getParentIndex() {
		// With no current group the parent index is 0; otherwise it is the index of the group
		// instance being visited.
		DataInstance currentGroupDataInstance = getCurrentGroupDataInstance();
		
		if (currentGroupDataInstance == null)
			return 0;
		else
			return currentGroupDataInstance.getIndex();
	}

	@Override
	protected Object makeCacheKey(ViewNode viewNode, long nodeIndex) {
		Fqn fqn = null;
		DataInstance currentGroupDataInstance = getCurrentGroupDataInstance();
		if (currentGroupDataInstance == null)
			fqn = groupFqn;
		else
			fqn = JBossOrderCacheManager.appendFqn((Fqn) currentGroupDataInstance.getCacheKey(), viewNode.getMnemonic(), nodeIndex);
		
		return fqn;
	}

	@Override
	protected Object makeReferenceCacheKey(
			DataPerspective dataPerspective, OrderCacheManager.AccessType accessType,
			ViewNode viewNode, long nodeIndex, ViewNode referenceViewNode) {
		// Reference cache keys are never produced by this visitor; every call yields null.
		return null;
	}

	@Override
	protected Object makeValueNodeCacheKey() {
		// Requires a current group instance; value nodes are keyed by the Fqn of their enclosing
		// group.
		return getCurrentGroupDataInstance().getCacheKey();
	}

}
